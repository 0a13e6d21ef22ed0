/*
 * Holds a text resource. It takes the trimmed text of the element's first child when there is one,
 * otherwise the unescaped value attribute. Construction fails with ResourceElementException if
 * either conversion throws.
 */
package mobi.torvarix.smpp.appgw.scenario.resources;

import mobi.torvarix.utils.StringUtils;

import org.w3c.dom.Element;

public class StringResourceElement extends ResourceElement {

  /**
   * Has no initializer, because one would run after the base constructor's init call and reset the
   * value.
   */
  private String value;

  public StringResourceElement(Element element) throws ResourceElementException {
    super(element);
  }

  @Override
  protected void init(Element element) throws ResourceElementException {
    try {
      // Text content takes precedence, so the value attribute is ignored whenever the element has
      // text inside it.
      if (element.getFirstChild() != null && element.getFirstChild().getNodeValue() != null)
        value = StringUtils.trim(element.getFirstChild().getNodeValue());
      else
        value = StringUtils.unescape(element.getAttribute("value"));
    } catch (Exception e) {
      throw new ResourceElementException("Could not prepare string resource element "+getName()+':', e);
    }
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }

  @Override
  protected void dump(StringBuilder sb) {
    super.dump(sb);
    sb.append(" type=str;").append("; value=").append(value);
  }
}
