/*
 * Builds session identifiers from six base-36 random characters, three base-36 characters for the
 * current two-second tick, and a per-tick counter.
 */
package mobi.torvarix.smpp.appgw.util;

import java.security.SecureRandom;
import java.util.Random;

public class UniqueSessionId {
  private static int session_count = 0;
  private static long lastTimeVal = 0L;
  private static Random randomSource = new SecureRandom ();

  public static final long maxRandomLen = 2176782336L;
  public static final long maxSessionLifespanTics = 46656L;
  public static final long ticDifference = 2000L;

  public synchronized static String getIdentifier () {
    StringBuffer sessionId = new StringBuffer ();
    long n = randomSource.nextLong ();
    if (n <0L) {
      n = -n;
    }
    // Adding 36^6 (maxRandomLen) to a value below it gives a seven-digit base-36 number starting
    // with 1; dropping that digit leaves exactly six zero-padded characters.
    n = n % maxRandomLen;
    n += maxRandomLen;
    sessionId.append (Long.toString (n, 36).substring (1));
    long timeVal = System.currentTimeMillis () / ticDifference;
    // Same padding with 36^3: the time part is three characters and repeats every 46656 ticks,
    // about 26 hours.
    timeVal = timeVal % maxSessionLifespanTics;
    timeVal += maxSessionLifespanTics;
    sessionId.append (Long.toString (timeVal, 36).substring (1));
    // The counter restarts when the tick changes, and synchronized keeps counters within one tick
    // distinct in this JVM.
    if (lastTimeVal != timeVal) {
      lastTimeVal = timeVal;
      session_count = 0;
    }
    sessionId.append (Long.toString (++session_count, 36));
    return sessionId.toString ();
  }

  public synchronized String getIdentifier (String jsIdent) {
    if(jsIdent!=null&&jsIdent.length()>0) {
      return getIdentifier()+"."+jsIdent;
    }
    return getIdentifier();
  }

  public static void main(String[] args){
      System.out.println(getIdentifier());
      System.out.println(getIdentifier());
      System.out.println(getIdentifier());
      System.out.println(getIdentifier());
  }
}
