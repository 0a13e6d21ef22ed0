/*
 * Parses one space-separated schedule line: connector name, day, hour, inactivity minutes, repeat
 * limit and a comma-separated address list. Any parse or range error becomes an
 * IllegalArgumentException quoting the line.
 */
package mobi.torvarix.smpp.sme.reporter;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.internet.InternetAddress;

public class AlertScheduleRow {

  private String name = null;
  private int day = -1;
  private int hour = -1;
  private long time = -1;
  private int repeats = -1;
  
  private List<InternetAddress> list = new LinkedList<InternetAddress>();  

  public AlertScheduleRow(String row) throws IllegalArgumentException {
    StringTokenizer st = new StringTokenizer(row, " ");
    try {
      name = st.nextToken();
      String tmp = st.nextToken();
      day = Integer.parseInt(tmp);
      if (day < 0 || day > 7) throw new Exception("Illegal day of week.");
      tmp = st.nextToken();
      hour = Integer.parseInt(tmp);
      if (hour < 0 || hour > 24) throw new Exception("Illegal hour of day.");
      tmp = st.nextToken();
      time = Integer.parseInt(tmp);
      // Minutes become milliseconds, so 5 gives 300000; -1 stays as the marker for a
      // connect-notification row.
      if (time != -1) time = (time * 60 * 1000);
      if (time != -1 && time < 60 * 1000) throw new Exception("Illegal inactive time.");
      // The repeats token must still be present for a -1 row, even though its value is then
      // replaced by 1.
      tmp = st.nextToken();
      if (time == -1) repeats = 1;
      else {
        // 0 is accepted here, and sendAlert treats it as no repeat limit.
        repeats = Integer.parseInt(tmp);
        if (repeats < 0 || repeats > 99) throw new Exception("Illegal repeats.");
      }
      // Only the sixth token is read; anything after it is ignored.
      tmp = st.nextToken();
      StringTokenizer st2 = new StringTokenizer(tmp, ",");
      while (st2.hasMoreTokens()) {
        list.add(new InternetAddress(st2.nextToken()));
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("Could not parse data from \"" + row + "\". The reason is: " + e.getMessage());
    }
  }

  public String getName() { return name; }
  public int getDay() { return day; }
  public int getHour() { return hour; }
  public long getTime() { return time; }
  public int getRepeats() { return repeats; }
  public List<InternetAddress> getList() {return list;}

  
}
