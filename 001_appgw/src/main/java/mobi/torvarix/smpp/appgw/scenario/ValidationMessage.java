/*
 * Pairs a scenario validation finding's text with one of four levels, INFO, WARNING, ERROR or
 * FATAL, both fixed at construction.
 */
package mobi.torvarix.smpp.appgw.scenario;

/**
 * One finding of scenario validation.
 */
public class ValidationMessage {

  public static enum Type {
    INFO, WARNING, ERROR, FATAL;
  }

  private Type type;
  private String message;

  public ValidationMessage(Type type, String message) {
    this.type = type;
    this.message = message;
  }

  public Type getType() {
    return type;
  }

  public String getMessage() {
    return message;
  }
}
