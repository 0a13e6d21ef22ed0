package mobi.torvarix.smpp.appgw.scenario;

import java.sql.SQLException;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.session.Session;

/**
 * Executor выполняет сценарий, представленный в виде java класса.
 */
public interface Executor {

  /**
   * Инициализация исполнителя.
   *
   * @param p - параметры инициализации
   *
   * @throws ScenarioInitializationException - в случае ошибки инициализации класса
   */
  public void init(Properties p) throws ScenarioInitializationException;

  /**
   *
   * @param session сессия
   * @param request входящее сообщение пользователя
   * @return ответ
   */
  public ExecutorResponse execute(Session session, Message request)
      throws ExecutingException, SQLException;
}
