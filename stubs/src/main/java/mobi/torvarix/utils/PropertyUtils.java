package mobi.torvarix.utils;

import java.util.Properties;

/**
 * Stands in for the maker's library mobi.torvarix.utils, which can't be had.
 * Typed getters for Properties with defaults: an absent or blank value gives the default. A value
 * that is not a number throws NumberFormatException (unchecked) naming the key.
 */
public class PropertyUtils {

  private PropertyUtils() {
  }

  public static int getIntProperty(Properties config, String key, int def) {
    String value = getValue(config, key);
    if (value == null) return def;
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new NumberFormatException("Property \"" + key + "\" is not an integer: " + value);
    }
  }

  public static long getLongProperty(Properties config, String key, long def) {
    String value = getValue(config, key);
    if (value == null) return def;
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      throw new NumberFormatException("Property \"" + key + "\" is not a long integer: " + value);
    }
  }

  /**
   * true, yes and 1 (any case) read as true; any other non-blank value reads as false.
   */
  public static boolean getBooleanProperty(Properties config, String key, boolean def) {
    String value = getValue(config, key);
    if (value == null) return def;
    return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1");
  }

  /**
   * The trimmed value, or null when the config, the key or the value is absent or blank.
   */
  private static String getValue(Properties config, String key) {
    if (config == null || key == null) return null;
    String value = config.getProperty(key);
    if (value == null) return null;
    value = value.trim();
    return value.length() == 0 ? null : value;
  }
}
