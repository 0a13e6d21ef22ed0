package mobi.torvarix.smpp.appgw.scenario;

/**
 * An executor's request to go on to another page. A non-null data replaces the request text
 * before the target page runs.
 */
public class Jump {

  private String target;
  private String data;

  public Jump(String target, String data) {
    this.target = target;
    this.data = data;
  }

  public String getTarget() {
    return target;
  }

  public String getData() {
    return data;
  }
}
