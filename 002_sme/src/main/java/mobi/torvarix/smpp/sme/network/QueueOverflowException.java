package mobi.torvarix.smpp.sme.network;

/**
 * Исключение переполнения общей входящей очереди.
 */
public class QueueOverflowException extends Exception
{
  /**
   * The reason text becomes the message returned by getMessage.
   */
  public QueueOverflowException(String reason)
  {
    super(reason);
  }
}
