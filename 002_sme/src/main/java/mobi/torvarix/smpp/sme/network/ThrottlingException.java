package mobi.torvarix.smpp.sme.network;

/**
 * Исключение отсутствия доступного лицензионного потока на обработку сообщений.
 */
public class ThrottlingException extends Exception
{
  /**
   * The reason text becomes the message returned by getMessage.
   */
  public ThrottlingException(String reason)
  {
    super(reason);
  }
}
