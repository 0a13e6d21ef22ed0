/*
 * Reports failures from repeating tasks, with a message, a cause, or both.
 */
package mobi.torvarix.smpp.sme;

public class ReiterationTaskException extends Exception{

  public ReiterationTaskException(String message) {
    super(message);
  }
  public ReiterationTaskException(String message, Throwable th) {
    super(message, th);
  }
  public ReiterationTaskException(Throwable th) {
    super(th);
  }
}
