/*
 * Checked exception a scenario pre-processor throws from process. Each constructor stores an
 * integer error code, which ScenarioExecutor puts into the text of the
 * SCENARIO_PRE_PROCESSOR_EXCEPTION it throws in its place.
 */
package mobi.torvarix.smpp.appgw.scenario;

public class ScenarioPreProcessingException extends Exception {

  private int errorCode;

  public ScenarioPreProcessingException(int errorCode) {
    this.errorCode = errorCode;
  }

  public ScenarioPreProcessingException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public ScenarioPreProcessingException(String message, Throwable th, int errorCode) {
    super(message, th);
    this.errorCode = errorCode;
  }

  public ScenarioPreProcessingException(Throwable th, int errorCode) {
    super(th);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
