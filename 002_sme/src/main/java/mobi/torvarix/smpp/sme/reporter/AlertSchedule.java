/*
 * Holds parsed schedule rows in file order and picks those that apply to a connector's current
 * state.
 */
package mobi.torvarix.smpp.sme.reporter;

import java.util.LinkedList;
import java.util.List;

public class AlertSchedule {

  private List<AlertScheduleRow> rows = new LinkedList<AlertScheduleRow>();

  public void addRow(AlertScheduleRow row){
    rows.add(row);
  }

  public int getRowsCount() {
    return rows.size();
  }

  public AlertScheduleRow getRow(int index){
    try {
      return rows.get(index);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Returns row positions; "*", day 0 and hour 0 are wildcards. Connected matches only time -1
   * rows; disconnected matches rows whose time is strictly below the inactivity, e.g. a 300000 ms
   * row matches at 360000 ms but not at 300000.
   */
  public List<Integer> getList(String connector, int dayOfWeek, int hourOfDay, long inactiveTime, boolean connected){
    List<Integer> result = new LinkedList<Integer>();
    for (int i=0; i<getRowsCount(); i++){
      AlertScheduleRow row = getRow(i);
      if ((row.getName().equals("*") || row.getName().equals(connector)) &&
          (row.getDay() == 0 || row.getDay() == dayOfWeek) &&
          (row.getHour() == 0 || row.getHour() == hourOfDay) &&
          ((connected && row.getTime() == -1) || (!connected && row.getTime() != -1 && row.getTime() < inactiveTime)))
        result.add(Integer.valueOf(i));
    }
    return result;
  }
}
