package mobi.torvarix.smpp.appgw.scenario;

/**
 * A page's short cut: the code that opens the page directly at the start of a dialog.
 */
public class ShortCut {

  private String name;
  private Page page;

  public ShortCut(String name, Page page) {
    this.name = name;
    this.page = page;
  }

  public String getName() {
    return name;
  }

  public Page getPage() {
    return page;
  }
}
