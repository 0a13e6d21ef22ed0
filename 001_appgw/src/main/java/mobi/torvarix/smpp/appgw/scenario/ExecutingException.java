/*
 * Checked exception for failures while a scenario runs; it carries a ScenarioError category and,
 * for user-specific errors, a numeric code. Constructors that take no category choose one from
 * their argument: a message or int code gives USER_SPECIFIC_ERROR, a Throwable gives
 * UNEXPECTED_EXCEPTION, an SQLException gives SQL_EXCEPTION and a ScenarioResourceBundleException
 * gives RESOURCE_ERROR.
 */
package mobi.torvarix.smpp.appgw.scenario;

import java.sql.SQLException;

import mobi.torvarix.smpp.appgw.scenario.resources.ScenarioResourceBundleException;

/**
 * При выполнении скрипта возникла ошибка.
 */
public class ExecutingException extends Exception {

  private ScenarioError scenarioError;
  /**
   * Set only by the two int constructors; every other constructor leaves it at 0.
   */
  private int specificErrorCode;

  public ExecutingException(ScenarioError err) {
    scenarioError = err;
  }

  public ExecutingException(ScenarioError err, String message) {
    super(message);
    scenarioError = err;
  }

  public ExecutingException(ScenarioError err, Throwable cause) {
    super(cause);
    scenarioError = err;
  }

  public ExecutingException(ScenarioError err, String message,
      Throwable cause) {
    super(message, cause);
    scenarioError = err;
  }

  public ExecutingException(String message) {
    super(message);
    scenarioError = ScenarioError.USER_SPECIFIC_ERROR;
  }

  public ExecutingException(int errorCode) {
    scenarioError = ScenarioError.USER_SPECIFIC_ERROR;
    this.specificErrorCode = errorCode;
  }

  public ExecutingException(int errorCode, Throwable cause) {
    super(cause);
    scenarioError = ScenarioError.USER_SPECIFIC_ERROR;
    this.specificErrorCode = errorCode;
  }

  /**
   * Overloads are chosen by the argument's compile-time type, so an SQLException held in a
   * Throwable variable lands here and is tagged UNEXPECTED_EXCEPTION.
   */
  public ExecutingException(Throwable cause) {
    super(cause);
    scenarioError = ScenarioError.UNEXPECTED_EXCEPTION;
  }

  public ExecutingException(SQLException cause) {
    super(cause);
    scenarioError = ScenarioError.SQL_EXCEPTION;
  }

  public ExecutingException(ScenarioResourceBundleException cause) {
    super(cause);
    scenarioError = ScenarioError.RESOURCE_ERROR;
  }

  public ScenarioError getScenarioError() {
    return scenarioError;
  }

  public int getSpecificErrorCode() {
    return specificErrorCode;
  }
}
