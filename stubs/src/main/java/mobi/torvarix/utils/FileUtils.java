package mobi.torvarix.utils;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Stands in for the maker's library mobi.torvarix.utils, which can't be had.
 * Expands variables in file names. Relative names stay relative, because several callers load
 * the result as a classpath resource.
 */
public class FileUtils {

  private static Logger logger = Logger.getLogger(FileUtils.class);

  private FileUtils() {
  }

  /**
   * Replaces every ${name} by the system property name, or else by the environment variable name;
   * an unknown variable is left as written (and logged). A leading ~ (alone or followed by a path
   * separator) becomes the user's home directory. Nothing else changes. Null gives null.
   */
  public static String expandPath(String path) {
    if (path == null) return null;
    StringBuilder sb = new StringBuilder(path.length() + 16);
    int i = 0;
    if (path.startsWith("~") && (path.length() == 1 || path.charAt(1) == '/' || path.charAt(1) == File.separatorChar)) {
      sb.append(System.getProperty("user.home"));
      i = 1;
    }
    while (i < path.length()) {
      int open = path.indexOf("${", i);
      int close = open < 0 ? -1 : path.indexOf('}', open + 2);
      if (close < 0) {
        sb.append(path, i, path.length());
        break;
      }
      sb.append(path, i, open);
      String name = path.substring(open + 2, close);
      String value = System.getProperty(name);
      if (value == null) value = System.getenv(name);
      if (value == null) {
        logger.warn("Variable \"" + name + "\" is not defined in " + path);
        sb.append(path, open, close + 1);
      } else {
        sb.append(value);
      }
      i = close + 1;
    }
    return sb.toString();
  }

  /**
   * new File(expandPath(path)); null gives null.
   */
  public static File expandFile(String path) {
    String expanded = expandPath(path);
    return expanded == null ? null : new File(expanded);
  }
}
