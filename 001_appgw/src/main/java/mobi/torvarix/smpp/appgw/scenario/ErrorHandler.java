package mobi.torvarix.smpp.appgw.scenario;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;

/**
 * ErrorHandler обрабатывает ошибки, которые пытаеся вернуть пользователю скрипты
 * Необходим для реализации определённой логики по анализу таких ошибок
 */
public interface ErrorHandler {
  /**
   * Configuration failures are reported as ScenarioInitializationException. getError returns
   * nothing, so a handler can only observe the request and error code.
   */
  public void init(Properties p) throws ScenarioInitializationException;
  /**
   * ErrorHandler анализирует ошибку
   * @param request входящее сообщение пользователя
   * @param error код ошибки
   */
  public void getError(Message request, int error);
}
