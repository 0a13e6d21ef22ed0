/*
 * Checked exception thrown by scenario pre- and post-processor init methods, carrying a message
 * and an optional cause.
 */
package mobi.torvarix.smpp.appgw.scenario;

public class ScenarioInitializationException extends Exception {

  public ScenarioInitializationException(String message) {
    super(message);
  }

  public ScenarioInitializationException(String message, Throwable th) {
    super(message, th);
  }
}
