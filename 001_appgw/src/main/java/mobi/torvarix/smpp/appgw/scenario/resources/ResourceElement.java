package mobi.torvarix.smpp.appgw.scenario.resources;

import org.w3c.dom.Element;

/**
 * Элемент пакета ресурсов.
 */
public abstract class ResourceElement {

  private String name;

  /**
   * Конструктор.
   * @param element узел XML.
   * @throws ResourceElementException ошибка создания ресурса.
   */
  public ResourceElement(Element element) throws ResourceElementException {
    if (element == null)
      throw new ResourceElementException("Could not prepare scenario resource element from NULL.");
    // A missing or whitespace-only name is rejected, and the stored name is trimmed.
    if (element.getAttribute("name") == null || element.getAttribute("name").trim().length() == 0)
      throw new ResourceElementException("Could not prepare scenario resource element with empty name.");
    name = element.getAttribute("name").trim();
    // Runs after name is set, so init may use getName, but before subclass field initializers. A
    // subclass value field must not have an initializer, or it would overwrite what init set.
    init(element);
  }

  /**
   * Возвращает имя ресурса.
   * @return имя ресурса.
   */
  public String getName() {
    return name;
  }

  /**
   * Инициализация ресурса.
   * @param element узел XML.
   * @throws ResourceElementException ошибка инициализации.
   */
  protected abstract void init(Element element) throws ResourceElementException;

  /**
   * Формирует информацию об этом ресурсе в StringBuilder.
   * @param sb StringBuilder.
   */
  protected void dump(StringBuilder sb) {
    sb.append(" name=").append(name);
  }
}
