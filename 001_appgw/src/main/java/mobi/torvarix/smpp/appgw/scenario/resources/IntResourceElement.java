/*
 * Holds an int parsed from an XML element's value attribute. The base constructor calls init, so
 * bad text fails construction with ResourceElementException.
 */
package mobi.torvarix.smpp.appgw.scenario.resources;

import org.w3c.dom.Element;

public class IntResourceElement extends ResourceElement {

  private int value;

  public IntResourceElement(Element element) throws ResourceElementException {
    super(element);
  }

  @Override
  protected void init(Element element) throws ResourceElementException {
    try {
      // Text such as 12.5 throws and is wrapped, as does 3000000000, which exceeds int. An absent
      // attribute reads as empty text and fails the same way.
      value = Integer.parseInt(element.getAttribute("value"));
    } catch (Exception e) {
      throw new ResourceElementException("Could not prepare int resource element "+getName()+':', e);
    }
  }

  public int getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

  @Override
  protected void dump(StringBuilder sb) {
    super.dump(sb);
    sb.append(" type=str;").append("; value=").append(value);
  }
}
