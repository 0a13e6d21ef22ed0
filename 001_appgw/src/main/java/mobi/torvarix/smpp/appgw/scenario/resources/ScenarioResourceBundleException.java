/*
 * Checked exception that ScenarioResourceBundle throws when the bundle has no name, or when a
 * typed getter finds no element or one of another type.
 */
package mobi.torvarix.smpp.appgw.scenario.resources;

/**
 * Ошибки создания/получения данных пакета ресурсов.
 */
public class ScenarioResourceBundleException extends Exception {

  public ScenarioResourceBundleException(String message) {
    super(message);
  }

  public ScenarioResourceBundleException(String message, Throwable th) {
    super(message, th);
  }

  public ScenarioResourceBundleException(Throwable th) {
    super(th);
  }
}
