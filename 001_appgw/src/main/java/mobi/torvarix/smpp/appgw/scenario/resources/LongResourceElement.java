/*
 * Holds a long parsed from an XML element's value attribute. The base constructor calls init, so
 * bad text fails construction with ResourceElementException.
 */
package mobi.torvarix.smpp.appgw.scenario.resources;

import org.w3c.dom.Element;

public class LongResourceElement extends ResourceElement {

  private long value;

  public LongResourceElement(Element element) throws ResourceElementException {
    super(element);
  }

  @Override
  protected void init(Element element) throws ResourceElementException {
    try {
      // Decimal text such as 1.0 throws and is wrapped, while any whole number within the long
      // range is accepted.
      value = Long.parseLong(element.getAttribute("value"));
    } catch (Exception e) {
      throw new ResourceElementException("Could not prepare long resource element "+getName()+':', e);
    }
  }

  public long getValue() {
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
