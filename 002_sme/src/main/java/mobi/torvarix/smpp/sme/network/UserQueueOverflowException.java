/*
 * Checked exception that only passes a reason string to its superclass.
 */
package mobi.torvarix.smpp.sme.network;

/**
 * Исключение пополнения пользовательской очереди.
 */
public class UserQueueOverflowException extends Exception
{
  public UserQueueOverflowException(String reason)
  {
    super(reason);
  }
}
