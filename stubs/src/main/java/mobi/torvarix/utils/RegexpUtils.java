package mobi.torvarix.utils;

/**
 * Stands in for the maker's library mobi.torvarix.utils, which can't be had.
 * Turns a comma-separated list of masks into one regular expression for whole-string matching
 * (String.matches / Pattern.matches).
 *
 * Mask syntax (wildcards, not regex): * matches any run of characters (also none), ? matches
 * exactly one character, a backslash makes the next character literal (\* \? \, \\), and every
 * other character, regex metacharacters included, stands for itself. Blanks around each mask are
 * ignored and empty masks are skipped; a list with no mask matches nothing. Wildcards also match
 * line breaks. For example "7912*, 7913???" gives "(?s:\Q7912\E.*|\Q7913\E...)", and "*"
 * gives a match-all.
 *
 * Why wildcards: the same method builds the destination-address filter and the message-text
 * pattern in MessagePatternRequestProcessor, and the source-address filter in WelcomeSmsSender.
 * The address default is "*", which is not a valid regex; addresses may print with a '+'; and
 * message patterns are transliterated and upper-cased before the call, which would corrupt regex
 * escapes such as \d or \s. Text with USSD codes ("*100#") can escape the star: "\*100#" (in a
 * properties file written "\\*100#").
 */
public class RegexpUtils {

  /** Matches nothing; used when the list holds no mask at all. */
  private static final String MATCH_NOTHING = "(?!)";

  private RegexpUtils() {
  }

  public static String aggregateRegexp(String masks) {
    if (masks == null) return MATCH_NOTHING;
    StringBuilder result = new StringBuilder();
    StringBuilder mask = new StringBuilder();
    int count = 0;
    int len = masks.length();
    for (int i = 0; i <= len; i++) {
      char c = i < len ? masks.charAt(i) : ',';
      if (c == '\\' && i + 1 < len) {
        // Escaped characters are kept with their backslash until the mask is converted.
        mask.append(c).append(masks.charAt(++i));
      } else if (c == ',') {
        String regex = maskToRegexp(mask.toString().trim());
        if (regex != null) {
          if (count++ > 0) result.append('|');
          result.append(regex);
        }
        mask.setLength(0);
      } else {
        mask.append(c);
      }
    }
    if (count == 0) return MATCH_NOTHING;
    // DOTALL, so that * and ? also cover line breaks in multi-line message text.
    return "(?s:" + result + ')';
  }

  /**
   * One mask to a regex, or null for an empty mask.
   */
  private static String maskToRegexp(String mask) {
    if (mask.length() == 0) return null;
    StringBuilder sb = new StringBuilder();
    StringBuilder literal = new StringBuilder();
    for (int i = 0; i < mask.length(); i++) {
      char c = mask.charAt(i);
      if (c == '\\' && i + 1 < mask.length()) {
        literal.append(mask.charAt(++i));
      } else if (c == '*' || c == '?') {
        appendLiteral(sb, literal);
        sb.append(c == '*' ? ".*" : ".");
      } else {
        literal.append(c);
      }
    }
    appendLiteral(sb, literal);
    return sb.toString();
  }

  private static void appendLiteral(StringBuilder sb, StringBuilder literal) {
    if (literal.length() > 0) {
      sb.append(java.util.regex.Pattern.quote(literal.toString()));
      literal.setLength(0);
    }
  }
}
