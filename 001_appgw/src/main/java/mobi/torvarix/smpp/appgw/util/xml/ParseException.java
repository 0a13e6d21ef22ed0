package mobi.torvarix.smpp.appgw.util.xml;

/**
 * Класс для информирования о недопустимых
 * параметрах при разборе конфигурационных файлов.
 */
public class ParseException extends Exception
{
  /**
   * Holds only a message, with no cause attached.
   */
  public ParseException(String errorMessage)
  {
    super(errorMessage);
  }
}
