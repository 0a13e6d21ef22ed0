/*
 * Checked exception thrown by Event constructors for a negative type or a blank abonent.
 */
package mobi.torvarix.smpp.appgw.event;

public class InvalidEventException extends Exception
{  
  public InvalidEventException(String string) {
    super(string);
  }
}
