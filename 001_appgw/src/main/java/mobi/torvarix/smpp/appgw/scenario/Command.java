/*
 * Holds one page command: the name the user sends, or COMMON_NAME as a catch-all, and the id of
 * the target page.
 */
package mobi.torvarix.smpp.appgw.scenario;

/**
 * Команда.
 */
public class Command {

  public static final String COMMON_NAME = "(**)";

  private String targetPage = null;
  private String name = null;

  public Command(String targetPage, String name) 
  {
    this.targetPage = targetPage;
    this.name = name;
  }

  public String getTargetPage() {
    return targetPage;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return "Command: name="+name+"; target="+targetPage+"\r\n";
  }

}
