package mobi.torvarix.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Stands in for the maker's library mobi.torvarix.utils, which can't be had.
 * Splits one CSV line into fields. Fields are separated by commas; a field that starts with a
 * double quote (blanks before it are skipped) runs to the matching closing quote and may hold
 * commas, and "" inside it stands for one quote. Anything between the closing quote and the next
 * comma is kept. Unquoted fields are taken as written. An unclosed quote runs to the end of the
 * line. One instance can be reused: tokenize() starts over.
 * For example: 7912,"Hello, ""world""" gives the fields 7912 and Hello, "world".
 */
public class CSVTokenizer {

  private final List<String> tokens = new ArrayList<String>();
  private int next = 0;

  public CSVTokenizer() {
  }

  /**
   * Splits the line; an empty or null line gives no fields. A trailing CR or LF is ignored.
   */
  public void tokenize(String line) {
    tokens.clear();
    next = 0;
    if (line == null) return;
    int len = line.length();
    while (len > 0 && (line.charAt(len - 1) == '\n' || line.charAt(len - 1) == '\r')) len--;
    if (len == 0) return;

    StringBuilder field = new StringBuilder();
    int i = 0;
    while (true) {
      field.setLength(0);
      int start = i;
      while (i < len && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) i++;
      if (i < len && line.charAt(i) == '"') {
        i++;
        while (i < len) {
          char c = line.charAt(i);
          if (c == '"') {
            if (i + 1 < len && line.charAt(i + 1) == '"') {
              field.append('"');
              i += 2;
            } else {
              i++;
              break;
            }
          } else {
            field.append(c);
            i++;
          }
        }
        while (i < len && line.charAt(i) != ',') field.append(line.charAt(i++));
      } else {
        i = start;
        while (i < len && line.charAt(i) != ',') field.append(line.charAt(i++));
      }
      tokens.add(field.toString());
      if (i >= len) break;
      // Skip the comma; a comma at the very end gives one more, empty field.
      i++;
      if (i == len) {
        tokens.add("");
        break;
      }
    }
  }

  public boolean hasMoreTokens() {
    return next < tokens.size();
  }

  /**
   * The next field; NoSuchElementException when there is none.
   */
  public String nextToken() {
    if (next >= tokens.size()) throw new NoSuchElementException("No more tokens");
    return tokens.get(next++);
  }
}
