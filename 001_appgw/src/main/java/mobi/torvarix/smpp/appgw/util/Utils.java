/*
 * Static helpers for DOM documents and command strings. They cover a recursive pretty-printer for
 * logging a document, extraction of an element's direct text, typed attribute readers that report
 * problems as ParseException, and a regex check that accepts or rejects a whole command string.
 */
package mobi.torvarix.smpp.appgw.util;

import java.util.regex.Pattern;

import mobi.torvarix.smpp.appgw.util.xml.ParseException;
import mobi.torvarix.utils.StringUtils;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Utils {

  private static Logger logger = Logger.getLogger(Utils.class);

  public static String getDocumentAsString (Document document) {
    StringBuffer sb = new StringBuffer("\r\n");
    sb.append("-------------------------------------------------------\r\n");
    printNode(sb, 0, document.getDocumentElement());
    sb.append("-------------------------------------------------------\r\n");
    return sb.toString();
  }

  /**
   * "." does not match line terminators by default, so a string containing a newline returns null
   * here.
   */
  public static String parseCommand(String s) {
    return parseCommand(s, Pattern.compile(".*"));
  }

  /**
   * Returns the input unchanged only if the whole string matches; null input, no match, or an
   * exception during matching gives null.
   */
  public static String parseCommand (String s, Pattern p) {
    if (s == null) return null;
    try {
      if (!p.matcher(s).matches()) return null;
      return s;
    } catch (Exception e) {
      logger.warn("Could not parce command.", e);
      return null;
    }
  }

  /**
   * Writes one node per line, indented two spaces per level. Elements become tags with their
   * attributes, self-closed when childless; text nodes pass through StringUtils.trim; any other
   * node type is shown in braces with name, value, numeric type and child count. Children are
   * printed one level deeper, followed by a closing tag for elements that had children.
   */
  private static void printNode(StringBuffer sb, int pref, Node node) {
    if (node.getNodeType() == Node.ELEMENT_NODE) {
      for (int j = 0; j < pref; j++) sb.append("  ");
      sb.append('<').append(node.getNodeName());
      NamedNodeMap map = node.getAttributes();
      if (map != null && map.getLength() > 0) {
        for (int i = 0; i < map.getLength(); i++) {
          Node a = map.item(i);
          sb.append(' ').append(a.getNodeName()).append("=\"").append(a.getNodeValue()).append('\"');
        }
      }
      if (node.getChildNodes() != null && node.getChildNodes().getLength() > 0) {
        sb.append(">\r\n");
      } else {
        sb.append("/>\r\n");
      }
    } else if  (node.getNodeType() == Node.TEXT_NODE) {
      for (int j = 0; j < pref;j++) sb.append("  ");
      sb.append(StringUtils.trim(node.getNodeValue())).append("\r\n");
    } else {
      for (int j = 0; j < pref;j++) sb.append("  ");
      sb.append('{');
      sb.append(node.getNodeName()).append(" = '").append(StringUtils.trim(node.getNodeValue())).append("' (").append(node.getNodeType()).append(") [")
          .append(node.getChildNodes ().getLength ()).
          append("]}\r\n");
    }
    NodeList nodeList = node.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node n = nodeList.item(i);
      printNode(sb, pref+1, n);
    }

    if (node.getNodeType() == Node.ELEMENT_NODE && (node.getChildNodes() != null) && (node.getChildNodes().getLength() > 0)) {
      for (int j = 0; j < pref; j++) sb.append("  ");
      sb.append("</").append(node.getNodeName()).append(">\r\n");
    }

  }

  /**
   * Only direct text children are joined, so for <a>x<b>y</b>z</a> the result is "xz"; CDATA
   * sections and text inside nested elements are left out.
   */
  public static String getNodeText(Node node) {
    NodeList list = node.getChildNodes();
    if (list.getLength() == 0) return "";
    StringBuilder result = new StringBuilder(128);
    for (int i=0; i<list.getLength(); i++) {
      if (list.item(i).getNodeType() == Node.TEXT_NODE) {
        result.append(list.item(i).getNodeValue());
      }
    }
    return result.toString();
  }

  /**
   * Any exception, such as a null element or a missing or non-numeric attribute, yields
   * defaultValue.
   */
  public static int getIntegerAttributeValue(Element element, String attributeName, int defaultValue) {
    try {
      return getIntegerAttributeValue(element, attributeName);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public static int getIntegerAttributeValue(Element element, String attributeName) throws ParseException {
    if (element == null) throw new ParseException("Element is null.");
    if (attributeName == null) throw new ParseException("Attribute name is null.");
    String s = element.getAttribute(attributeName);
    if (s == null)
      throw new ParseException("Attribute " + attributeName + " not found in element " + element.getNodeName());
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      throw new ParseException("Invalid attribute " + attributeName + " value (" + s + ") in element " + element.getNodeName());
    }
  }

  /**
   * Only "1", or "yes"/"true" in any case, count as true; an absent attribute comes back from DOM
   * getAttribute as an empty string and so reads as false.
   */
  public static boolean getBooleanAttributeValue(Element element, String attributeName) throws ParseException {
    if (element == null) throw new ParseException("Element is null.");
    if (attributeName == null) throw new ParseException("Attribute name is null.");
    String s = element.getAttribute(attributeName);
    if (s == null)
      throw new ParseException("Attribute " + attributeName + " not found in element " + element.getNodeName());
    return s.equals("1") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true");
  }



}
