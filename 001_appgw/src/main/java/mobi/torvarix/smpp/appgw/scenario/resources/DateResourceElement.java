/*
 * Holds a date read from an XML element: the format attribute gives the SimpleDateFormat pattern
 * and the value attribute gives the text to parse. The base constructor calls init, so
 * construction fails with ResourceElementException if either attribute is missing or the text does
 * not parse. A built instance therefore always has a non-null value.
 */
package mobi.torvarix.smpp.appgw.scenario.resources;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

public class DateResourceElement extends ResourceElement {

  /**
   * Has no initializer, because one would run after the base constructor's init call and overwrite
   * the parsed date.
   */
  private Date value;

  public DateResourceElement(Element element) throws ResourceElementException {
    super(element);
  }

  @Override
  protected void init(Element element) throws ResourceElementException {
    // getAttribute returns an empty string for an absent attribute, so the trim check catches both
    // a missing and a blank format.
    if (element.getAttribute("format") == null || element.getAttribute("format").trim().length() == 0)
      throw new ResourceElementException("Could not prepare date resource element. Date format not specified.");
    try {
      SimpleDateFormat sdf = new SimpleDateFormat(element.getAttribute("format"));
      // An unparsable value yields null and is rejected below, and text after a parsed date is
      // ignored. An invalid format pattern throws and is wrapped below.
      value = sdf.parse(element.getAttribute("value"),
          new ParsePosition(0));
    } catch (Exception e) {
      throw new ResourceElementException("Could not prepare date resource element "+getName()+':', e);
    }
    if (value == null)
      throw new ResourceElementException("Could not prepare date resource element "+getName()+": bad value "+element.getAttribute("value"));
  }

  public Date getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value.toString();
  }

  @Override
  protected void dump(StringBuilder sb) {
    super.dump(sb);
    sb.append(" type=str;").append("; value=").append(value);
  }
}
