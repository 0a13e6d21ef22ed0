/*
 * Reports SAX parse problems to a log4j category, each message marked with its severity and giving
 * the line and column from the exception. Warnings are only logged, so parsing goes on; errors and
 * fatal errors are logged and then rethrown as SAXException, which ends the parse.
 */
package mobi.torvarix.smpp.appgw.util.xml;

public class Log4jErrorHandler implements org.xml.sax.ErrorHandler
{
  private org.apache.log4j.Category Logger = null;

  /**
   * Creates a new {@link Log4jErrorHandler} instance.
   * @param category XML parse errors logger.
   */
  public Log4jErrorHandler(org.apache.log4j.Category category)
  {
    this.Logger = category;
  }

  /**
   * XML parser : Warning
   */
  public void warning(org.xml.sax.SAXParseException exception)
          throws org.xml.sax.SAXException
  {
    // With a null category nothing is logged, but error and fatalError still throw.
    if (this.Logger != null)
      this.Logger.warn("[Warning] Line #" + exception.getLineNumber() + ", column #" +
              exception.getColumnNumber() + ": " + exception.getMessage(), exception);
  }

  /**
   * XML parser : Error
   */
  public void error(org.xml.sax.SAXParseException exception)
          throws org.xml.sax.SAXException
  {
    if (this.Logger != null)
      this.Logger.error("[Error] Line #" + exception.getLineNumber() + ", column #" +
              exception.getColumnNumber() + ": " + exception.getMessage(), exception);
    // Throwing here makes even recoverable errors, such as validity errors, stop the parse; the
    // SAXParseException is kept as the cause.
    throw new org.xml.sax.SAXException("[Error] Line #" + exception.getLineNumber() + ", column #" +
            exception.getColumnNumber() + ": " + exception.getMessage(), exception);
  }

  /**
   * XML parser : Fatal error
   */
  public void fatalError(org.xml.sax.SAXParseException exception)
          throws org.xml.sax.SAXException
  {
    if (this.Logger != null)
      this.Logger.fatal("[Fatal error] Line #" + exception.getLineNumber() + ", column #" +
              exception.getColumnNumber() + ": " + exception.getMessage(), exception);
    throw new org.xml.sax.SAXException("[Fatal error] Line #" + exception.getLineNumber() + ", column #" +
            exception.getColumnNumber() + ": " + exception.getMessage(), exception);
  }
}
