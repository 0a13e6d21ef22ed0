package mobi.torvarix.utils;

/**
 * Stands in for the maker's library mobi.torvarix.utils, which can't be had.
 * String helpers: a line-wise trim for multi-line XML text, backslash unescaping of attribute
 * values and parsing of time spans such as "1h".
 */
public class StringUtils {

  private StringUtils() {
  }

  /**
   * Trims every line of a multi-line text and keeps the line breaks between the lines as they are
   * (\n, \r\n or \r). Blank lines at the start and at the end are dropped, so the result has no
   * leading or trailing white space; blank lines inside the text stay. Null gives null. For
   * example "\n    Line 1\n    Line 2\n  " gives "Line 1\nLine 2".
   */
  public static String trim(String s) {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    String pendingBreak = null;
    int len = s.length();
    int start = 0;
    while (start <= len) {
      int end = start;
      while (end < len && s.charAt(end) != '\n' && s.charAt(end) != '\r') end++;
      String line = s.substring(start, end).trim();
      String lineBreak = null;
      if (end < len) {
        lineBreak = (s.charAt(end) == '\r' && end + 1 < len && s.charAt(end + 1) == '\n') ? "\r\n" : s.substring(end, end + 1);
      }
      if (line.length() > 0) {
        if (pendingBreak != null) sb.append(pendingBreak);
        sb.append(line);
        pendingBreak = null;
      }
      // Breaks before the first non-blank line are dropped; later ones wait until another
      // non-blank line follows, so trailing blank lines disappear too.
      if (lineBreak != null && sb.length() > 0) {
        pendingBreak = pendingBreak == null ? lineBreak : pendingBreak + lineBreak;
      }
      if (lineBreak == null) break;
      start = end + lineBreak.length();
    }
    return sb.toString();
  }

  /**
   * Undoes backslash escapes: \n, \r, \t, \b, \f, \\ and a backslash, 'u' and four hex digits
   * (a UTF-16 unit); any other escaped character stands for itself (\" gives "). A lone trailing
   * backslash and a malformed unicode escape are kept as written. Null gives null.
   */
  public static String unescape(String s) {
    if (s == null || s.indexOf('\\') < 0) return s;
    StringBuilder sb = new StringBuilder(s.length());
    int len = s.length();
    for (int i = 0; i < len; i++) {
      char c = s.charAt(i);
      if (c != '\\' || i + 1 >= len) {
        sb.append(c);
        continue;
      }
      char n = s.charAt(++i);
      switch (n) {
        case 'n': sb.append('\n'); break;
        case 'r': sb.append('\r'); break;
        case 't': sb.append('\t'); break;
        case 'b': sb.append('\b'); break;
        case 'f': sb.append('\f'); break;
        case 'u':
          if (isHex(s, i + 1, i + 5)) {
            sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
            i += 4;
          } else {
            sb.append('\\').append('u');
          }
          break;
        default: sb.append(n);
      }
    }
    return sb.toString();
  }

  private static boolean isHex(String s, int from, int to) {
    if (to > s.length()) return false;
    for (int i = from; i < to; i++) {
      if (Character.digit(s.charAt(i), 16) < 0) return false;
    }
    return true;
  }

  /**
   * Parses a time span into milliseconds: a whole number with an optional unit suffix ms, s, m,
   * h or d (any case, blanks allowed around). A plain number is milliseconds. For example "1h"
   * gives 3600000, "30s" gives 30000, "250" gives 250. Anything else throws
   * NumberFormatException (unchecked).
   */
  public static long parseTime(String s) {
    if (s == null) throw new NumberFormatException("Time value is null");
    String v = s.trim().toLowerCase();
    int i = 0;
    while (i < v.length() && (Character.isDigit(v.charAt(i)) || (i == 0 && v.charAt(i) == '-'))) i++;
    String number = v.substring(0, i).trim();
    String unit = v.substring(i).trim();
    long factor;
    switch (unit) {
      case "":
      case "ms": factor = 1L; break;
      case "s": factor = 1000L; break;
      case "m": factor = 60L * 1000L; break;
      case "h": factor = 60L * 60L * 1000L; break;
      case "d": factor = 24L * 60L * 60L * 1000L; break;
      default: throw new NumberFormatException("Unknown time unit in \"" + s + "\"");
    }
    try {
      return Long.parseLong(number) * factor;
    } catch (NumberFormatException e) {
      throw new NumberFormatException("Invalid time value \"" + s + "\"");
    }
  }
}
