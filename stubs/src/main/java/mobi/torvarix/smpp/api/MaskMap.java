// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: a map from address masks to values with best-match lookup.
package mobi.torvarix.smpp.api;

import java.util.ArrayList;
import java.util.List;

import mobi.torvarix.smpp.api.pdu.data.Address;

/**
 * Maps address masks to values. A mask is an {@link Address} whose value may contain <code>?</code> (exactly one
 * character) and <code>*</code> (any rest, also empty); <code>*</code> alone matches every address. Values are
 * compared in their unified form (no leading '+'). TON/NPI are compared only when the mask specifies them.
 * <p>
 * {@link #get(Address)} returns the value of the most specific matching mask: a mask without wildcards first, then
 * the longest literal prefix, then the fewest wildcards, then the longest mask, then a mask with TON/NPI over one
 * without; on a full tie the mask put first wins. Thread-safe.
 */
public class MaskMap<V> {

  private final List<Entry<V>> entries = new ArrayList<Entry<V>>();

  /** Maps <code>mask</code> to <code>value</code>; returns the value the same mask had before, or null. */
  public synchronized V put(Address mask, V value) {
    for (Entry<V> e : entries)
      if (e.mask.equals(mask)) {
        V old = e.value;
        e.value = value;
        return old;
      }
    entries.add(new Entry<V>(mask, value));
    return null;
  }

  /** The value of the most specific mask matching <code>address</code>, null if none matches. */
  public synchronized V get(Address address) {
    if (address == null)
      return null;
    String a = address.getUnifiedAddress();
    Entry<V> best = null;
    for (Entry<V> e : entries) {
      if (e.mask.isTonNpiSpecified() && (e.mask.getTon() != address.getTon() || e.mask.getNpi() != address.getNpi()))
        continue;
      if (!matches(e.pattern, 0, a, 0))
        continue;
      if (best == null || e.moreSpecificThan(best))
        best = e;
    }
    return best == null ? null : best.value;
  }

  /** Glob match of <code>p</code> from <code>pi</code> against <code>s</code> from <code>si</code>. */
  private static boolean matches(String p, int pi, String s, int si) {
    while (pi < p.length()) {
      char c = p.charAt(pi);
      if (c == '*') {
        if (pi == p.length() - 1)
          return true;
        for (int k = si; k <= s.length(); k++)
          if (matches(p, pi + 1, s, k))
            return true;
        return false;
      }
      if (si >= s.length() || (c != '?' && c != s.charAt(si)))
        return false;
      pi++;
      si++;
    }
    return si == s.length();
  }

  private static final class Entry<V> {
    final Address mask;
    final String pattern;
    final int wildcards;
    final int literalPrefix;
    V value;

    Entry(Address mask, V value) {
      this.mask = mask;
      this.value = value;
      this.pattern = mask.getUnifiedAddress();
      int w = 0, prefix = -1;
      for (int i = 0; i < pattern.length(); i++) {
        char c = pattern.charAt(i);
        if (c == '*' || c == '?') {
          w++;
          if (prefix < 0)
            prefix = i;
        }
      }
      this.wildcards = w;
      this.literalPrefix = prefix < 0 ? pattern.length() : prefix;
    }

    boolean moreSpecificThan(Entry<V> o) {
      if ((wildcards == 0) != (o.wildcards == 0))
        return wildcards == 0;
      if (literalPrefix != o.literalPrefix)
        return literalPrefix > o.literalPrefix;
      if (wildcards != o.wildcards)
        return wildcards < o.wildcards;
      if (pattern.length() != o.pattern.length())
        return pattern.length() > o.pattern.length();
      return mask.isTonNpiSpecified() && !o.mask.isTonNpiSpecified();
    }
  }
}
