/*
 * Checked exception that the resource element constructors throw when an XML element cannot be
 * turned into a named value.
 */
package mobi.torvarix.smpp.appgw.scenario.resources;

public class ResourceElementException extends Exception {

  public ResourceElementException(String message) {
    super(message);
  }

  public ResourceElementException(String message, Throwable th) {
    super(message, th);
  }

  public ResourceElementException(Throwable th) {
    super(th);
  }
}
