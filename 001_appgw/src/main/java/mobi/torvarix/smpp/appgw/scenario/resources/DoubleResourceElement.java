/*
 * Holds a double parsed from an XML element's value attribute. The base constructor calls init, so
 * a missing or non-numeric value fails construction with ResourceElementException.
 */
package mobi.torvarix.smpp.appgw.scenario.resources;

import org.w3c.dom.Element;

public class DoubleResourceElement extends ResourceElement {

  /**
   * Has no initializer, because one would run after init and reset the parsed value to 0.
   */
  private double value;

  public DoubleResourceElement(Element element) throws ResourceElementException {
    super(element);
  }

  @Override
  protected void init(Element element) throws ResourceElementException {
    try {
      value = Double.parseDouble(element.getAttribute("value"));
    } catch (Exception e) {
      throw new ResourceElementException("Could not prepare double resource element "+getName()+':', e);
    }
  }

  public double getValue() {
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
