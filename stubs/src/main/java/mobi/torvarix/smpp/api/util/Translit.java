// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: Cyrillic to Latin transliteration.
package mobi.torvarix.smpp.api.util;

/**
 * Transliterates Russian Cyrillic to Latin letters (for example "Данный номер" to "Dannyj nomer"); every other
 * character is kept. The hard and soft signs are dropped.
 */
public final class Translit {

  /** The shared instance. */
  public static final Translit system = new Translit();

  private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
  private static final String[] LATIN = {
    "a", "b", "v", "g", "d", "e", "yo", "zh", "z", "i", "j", "k", "l", "m", "n", "o", "p",
    "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "sch", "", "y", "", "e", "yu", "ya"
  };

  private Translit() {
  }

  /** The text with Cyrillic letters replaced by Latin ones; null stays null. */
  public String translit(String s) {
    if (s == null)
      return null;
    StringBuilder sb = new StringBuilder(s.length() + 8);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      int idx = CYRILLIC.indexOf(Character.toLowerCase(c));
      if (idx < 0) {
        sb.append(c);
        continue;
      }
      String lat = LATIN[idx];
      if (Character.isUpperCase(c) && lat.length() > 0) {
        // A capital in an upper-case word gives an all-capital group (ЖУК -> ZHUK), otherwise only the first letter.
        boolean wordUpper = (i + 1 < s.length() && Character.isUpperCase(s.charAt(i + 1)))
                || (i > 0 && Character.isUpperCase(s.charAt(i - 1)));
        lat = wordUpper ? lat.toUpperCase() : Character.toUpperCase(lat.charAt(0)) + lat.substring(1);
      }
      sb.append(lat);
    }
    return sb.toString();
  }

  /** True if any character of <code>s</code> is above 0x7F. */
  public static boolean hasHighBit(String s) {
    if (s == null)
      return false;
    for (int i = 0; i < s.length(); i++)
      if (s.charAt(i) > 0x7F)
        return true;
    return false;
  }
}
