package mobi.torvarix.smpp.appgw.scenario.resources;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Исходный пакет ресурсов, создаваемый из XML.
 */
public class ScenarioResourceBundle {

  private static Logger logger = Logger.getLogger(ScenarioResourceBundle.class);

  private Map<String, ResourceElement> elements;

  private String name;

  /**
   * Конструктор.
   * @param bundle XML с ресурсами.
   * @throws ScenarioResourceBundleException ошибка создания пакета ресурсов.
   */
  public ScenarioResourceBundle(Element bundle) throws ScenarioResourceBundleException {
    if (bundle.getAttribute("name") == null || bundle.getAttribute("name").trim().length() == 0)
      throw new ScenarioResourceBundleException("Bundle name not specified.");
    // Unlike element names, the bundle name is stored untrimmed.
    name = bundle.getAttribute("name");
    // Keyed by trimmed element name. A later element with the same name replaces the earlier one.
    elements = new HashMap<String, ResourceElement>(10);
    NodeList nl = bundle.getChildNodes();
    if (nl != null && nl.getLength() > 0) {
      ResourceElement res = null;
      for (int i = 0; i < nl.getLength(); i++) {
        try {
          Element element;
          try {
            // Text, whitespace and comment nodes between elements fail this cast and are skipped
            // with a warning.
            element = (Element)nl.item(i);
          } catch (ClassCastException e) {
            logger.warn("Nodelist item should be Element but its class: "
                +nl.item(i).getClass().getName(), e);
            continue;
          }
          if (element.getNodeName().equals("str")) {
            res = new StringResourceElement(element);
          } else if (element.getNodeName().equals("int")) {
            res = new IntResourceElement(element);
          } else if (element.getNodeName().equals("long")) {
            res = new LongResourceElement(element);
          } else if (element.getNodeName().equals("double")) {
            res = new DoubleResourceElement(element);
          } else if (element.getNodeName().equals("date")) {
            res = new DateResourceElement(element);
          } else {
            logger.warn("Unsupported resource element "+element.getNodeName());
          }
          if (res != null) {
            elements.put(res.getName(), res);
            if (logger.isDebugEnabled())
              logger.debug("Resource element "+res.getName()+" parsed");
          }
        } catch (ResourceElementException e) {
          // A malformed element is logged and left out, and the rest of the bundle is still
          // parsed.
          logger.warn("Exception occured during parsing scenario resources bundle:" , e);
        }
      }
    }
  }

  public String getName() {
    return name;
  }

  /**
   * Возвращает значение, приведенное к строке по имени ресурса.
   * @param name имя ресурса.
   * @return значение, приведенное к строке.
   */
  public String getStringSafe(String name) {
    // Returns null for an unknown name instead of throwing, and gives any element type as its
    // string form, e.g. an int 5 gives "5".
    ResourceElement res = elements.get(name);
    if (res == null)
      return null;
    return res.toString();
  }

  /**
   * Возвращает строковое значение по имени ресурса.
   * @param name имя ресурса.
   * @return строковое значение.
   * @throws ScenarioResourceBundleException ошибка разбора ресурса.
   */
  public String getString(String name) throws ScenarioResourceBundleException {
    try {
      // A missing name makes the cast yield null, so getValue throws NullPointerException, which
      // is reported as an invalid name. An element of another type fails the cast. The other typed
      // getters follow the same pattern.
      StringResourceElement res = (StringResourceElement)elements.get(name);
      return res.getValue();
    } catch (NullPointerException e) {
      throw new ScenarioResourceBundleException("Invalid name: "+this.name+'/'+name);
    } catch (ClassCastException e) {
      throw new ScenarioResourceBundleException("Type mismatching string for: "+this.name+'/'+name);
    }
  }

  /**
   * Возвращает целочисленное значение по имени ресурса.
   * @param name имя ресурса.
   * @return целочисленное значение.
   * @throws ScenarioResourceBundleException ошибка разбора ресурса.
   */
  public int getInt(String name) throws ScenarioResourceBundleException {
    try {
      IntResourceElement res = (IntResourceElement)elements.get(name);
      return res.getValue();
    } catch (NullPointerException e) {
      throw new ScenarioResourceBundleException("Invalid name: "+this.name+'/'+name);
    } catch (ClassCastException e) {
      throw new ScenarioResourceBundleException("Type mismatching int for: "+this.name+'/'+name);
    }
  }

  /**
   * Возвращает long-значение по имени ресурса.
   * @param name имя ресурса.
   * @return long-значение.
   * @throws ScenarioResourceBundleException ошибка разбора ресурса.
   */
  public long getLong(String name) throws ScenarioResourceBundleException {
    try {
      LongResourceElement res = (LongResourceElement)elements.get(name);
      return res.getValue();
    } catch (NullPointerException e) {
      throw new ScenarioResourceBundleException("Invalid name: "+this.name+'/'+name);
    } catch (ClassCastException e) {
      throw new ScenarioResourceBundleException("Type mismatching long for "+this.name+'/'+name);
    }
  }

  /**
   * Возвращает double-значение по имени ресурса.
   * @param name имя ресурса.
   * @return double-значение.
   * @throws ScenarioResourceBundleException ошибка разбора ресурса.
   */
  public double getDouble(String name) throws ScenarioResourceBundleException {
    try {
      DoubleResourceElement res = (DoubleResourceElement)elements.get(name);
      return res.getValue();
    } catch (NullPointerException e) {
      throw new ScenarioResourceBundleException("Invalid name: "+this.name+'/'+name);
    } catch (ClassCastException e) {
      throw new ScenarioResourceBundleException("Type mismatching double for "+this.name+'/'+name);
    }
  }

  /**
   * Возвращает дату по имени ресурса.
   * @param name имя ресурса.
   * @return дата.
   * @throws ScenarioResourceBundleException ошибка разбора ресурса.
   */
  public Date getDate(String name) throws ScenarioResourceBundleException {
    try {
      DateResourceElement res = (DateResourceElement)elements.get(name);
      return res.getValue();
    } catch (NullPointerException e) {
      throw new ScenarioResourceBundleException("Invalid name: "+this.name+'/'+name);
    } catch (ClassCastException e) {
      throw new ScenarioResourceBundleException("Type mismatching date for "+this.name+'/'+name);
    }
  }

  /**
   * Создание строкового представления пакета ресурсов для отображения в логе.
   * @return строковое представление пакета ресурсов.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(256);
    sb.append("\r\nBUNDLE: name=").append(name).append("\r\n");
    sb.append("\tELEMENTS:\r\n");
    // Elements come out in HashMap order, not in document order.
    for (ResourceElement res : elements.values()) {
      sb.append("\t\tELEMENT:");
      res.dump(sb);
      sb.append("\r\n");
    }
    sb.append("\tEND_ELEMENTS\r\n");
    sb.append("END_BUNDLE\r\n");
    return sb.toString();
  }
}
