/*
 * Runs as a periodic task that reads CSV lines from a FileQueue and submits each as a SubmitSM
 * message, but only inside a daily time window. init() must run first: it loads a properties file,
 * reads the window bounds, validity period, queue directories and file pattern, and sets up a
 * SpeedShaper. Each execute() call handles at most one line. It parses the source, destination and
 * text, lets haveToSkip filter the message, calls the shaper and sends; if sending fails it copies
 * the line to the queue's rollback file. The day's window bounds are held in two fields, and
 * isActivityEnabled moves them forward a day once the window has ended.
 */
package mobi.torvarix.smpp.sme.informer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import mobi.torvarix.smpp.api.SmppException;
import mobi.torvarix.smpp.api.SpeedShaper;
import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.pdu.Response;
import mobi.torvarix.smpp.api.pdu.SubmitSM;
import mobi.torvarix.smpp.api.pdu.data.InvalidAddressFormatException;
import mobi.torvarix.smpp.api.processing.IncomingQueue;
import mobi.torvarix.smpp.sme.InitializationException;
import mobi.torvarix.smpp.sme.OutgoingQueue;
import mobi.torvarix.smpp.sme.ReiterationTask;
import mobi.torvarix.smpp.sme.ReiterationTaskException;
import mobi.torvarix.utils.CSVTokenizer;
import mobi.torvarix.utils.FileUtils;
import mobi.torvarix.utils.StringUtils;

import org.apache.log4j.Logger;

public class Informer implements ReiterationTask {

  private static Logger logger = Logger.getLogger(Informer.class);
  /**
   * Lines dropped by haveToSkip are written unchanged to this logger.
   */
  private static Logger skipped = Logger.getLogger("informer.skipped");

  /**
   * Key under which parseLine stores the raw CSV line in the message's app info.
   */
  public static String SOURCE_LINE_APPINFO = "SOURCE_LINE";

  protected Properties config;

  long reiterationPeriod;
  Calendar startActivity = Calendar.getInstance();
  Calendar endActivity = Calendar.getInstance();
  protected long validityPeriod;

  /**
   * Absolute millis of the current day's start and end of activity; they stay -1 until init sets
   * them.
   */
  long startInCurrentDay = -1;
  long endInCurrentDay = -1;

  FileQueue queue;


  protected CSVTokenizer tokenizer;

  SpeedShaper shaper;

  public void init(String propertiesFile)
    throws InitializationException
  {
    config = new Properties();
    File f = FileUtils.expandFile(propertiesFile);
    try (FileReader reader = new FileReader(f)) {
      config.load(reader);
    }
    catch (IOException e) {
      throw new InitializationException("Could not load informer config from file " + f.getAbsolutePath(),
                                        e);
    }
    // Returned by getReiterationPeriod; 300000 when the key is unset.
    this.reiterationPeriod = Long.parseLong(config.getProperty("reiteration.period", "300000"));

    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    try {
      // Both bounds are required, because the empty default fails to parse and becomes an
      // InitializationException. Only the time of day is used later, through calculateTime.
      startActivity.setTime(sdf.parse(config.getProperty("start.activity", "")));
      endActivity.setTime(sdf.parse(config.getProperty("end.activity", "")));
    } catch (ParseException e) {
      throw new InitializationException("Start/end day activity period invalid or unspecified in informer config file",e);
    }

    String vp = config.getProperty("validity.period", "1h");
    this.validityPeriod = StringUtils.parseTime(vp);
    // Seeds today's window: for example, start 09:00:00 and end 18:00:00 give today at 09:00 and
    // 18:00 in the default time zone.
    startInCurrentDay = calculateTime(System.currentTimeMillis(), startActivity);
    endInCurrentDay = calculateTime(System.currentTimeMillis(), endActivity);

    // Lines come from files in queue.dir that match file.pattern, and finished files are moved to
    // archive.dir.
    queue = new FileQueue(FileUtils.expandFile(config.getProperty("queue.dir")),
                          FileUtils.expandFile(config.getProperty("archive.dir")),
                          config.getProperty("file.pattern"),
                          config.getProperty("rollback.format"));


    tokenizer = new CSVTokenizer();
    shaper = new SpeedShaper();
    try{
      shaper.init(config, "", "informer");
    }catch (SmppException e){
      throw new InitializationException("Could not init speed shaper",e);
    }
  }

  public String getName()
  {
    return "informer";
  }

  public long getReiterationPeriod() {
    return reiterationPeriod;
  }

  public long getSendInterval() {
    return 0;
  }

  /**
   * Closes the queue's streams; the next execute reopens a file through getNext.
   */
  public void clearResources() {
    queue.close();
  }

  /**
   * Every message carries the configured validity period.
   */
  protected Message createMessage(){
    Message msg = new SubmitSM();
    msg.setValidityPeriod(validityPeriod);
    return msg;
  }

  /**
   * Expects at least three CSV fields: source address, destination address and message text, with
   * any further fields ignored. A missing or invalid address or missing text throws
   * ReiterationTaskException, and execute then logs the line and drops it. The original line is
   * stored on the message under SOURCE_LINE_APPINFO.
   */
  protected void parseLine(Message msg, String line) throws ReiterationTaskException {
    tokenizer.tokenize(line);
    if (!tokenizer.hasMoreTokens())
      throw new ReiterationTaskException("No source address in csv line: " + line);
    try{
      msg.setSourceAddress(tokenizer.nextToken());
    }catch (InvalidAddressFormatException e){
      throw new ReiterationTaskException("Invalid source address in csv line: "+line, e);
    }
    if (!tokenizer.hasMoreTokens())
      throw new ReiterationTaskException("No destination address in csv line: " + line);
    try {
      msg.setDestinationAddress(tokenizer.nextToken());
    } catch (InvalidAddressFormatException e) {
      throw new ReiterationTaskException("Invalid destination address in csv line: " + line, e);
    }
    if (!tokenizer.hasMoreTokens())
      throw new ReiterationTaskException("No message text in csv line: " + line);
    msg.setMessage(tokenizer.nextToken());

    msg.setAppInfo(SOURCE_LINE_APPINFO, line);
  }

  /**
   * Returns false here, so every parsed message is sent; when it returns true, execute logs the
   * line to informer.skipped and does not send it.
   */
  protected boolean haveToSkip(Message msg) {
    return false;
  }

  /**
   * Appends the line unchanged to the queue's rollback file.
   */
  protected void rollback(String line) {
    queue.rollback(line);
  }

  /**
   * Appends the line with a status suffix built from the response's command status and status
   * name. Any text from the last ",status=" onward is replaced, so a line rolled back twice
   * carries only the newest status.
   */
  protected void rollback(String line, Response resp) {
    int idx = line.lastIndexOf(",status=");
    if (idx != -1)
      queue.rollback(line.substring(0, idx) + ",status=" + resp.getCommandStatus() + '/' + resp.getStatus().name());
    else
      queue.rollback(line + ",status=" + resp.getCommandStatus() + '/' + resp.getStatus().name());
  }

  private boolean firstTime = true;

  /**
   * Returns true when a line was consumed (sent, skipped, unparsable, or the end of a file) and
   * false when nothing was done or the send failed.
   */
  public boolean execute(IncomingQueue inQueue, OutgoingQueue outQueue)
    throws ReiterationTaskException
  {
    // The first call after construction only clears the flag and returns false, so reading starts
    // on the second call.
    if(firstTime){
      firstTime = false;
      return false;
    }


    long tm = System.currentTimeMillis();
    if (!isActivityEnabled(tm)) {
      return false;
    }
    String line = queue.getNext();
    // null means no queue file could be opened.
    if (line == null) {
      return false;
    }
    if (line.length() > 0) {
      try{
        Message msg = createMessage();
        parseLine(msg, line);
        if (haveToSkip(msg)){
          skipped.info(line);
          return true;
        }
        try{
          shaper.request();
          outQueue.send(msg);
          return true;
        }catch (SmppException e){
          logger.error("Could not send message "+msg.toInfoString(), e);
          // The line is already counted in the transaction log and will not be read again, so it
          // is kept by copying it to the rollback file.
          rollback(line);
        }
        return false;
      }catch (ReiterationTaskException e){
        logger.error(e);
        return true;
      }
    }
    // An empty string means the previous file was just archived or a blank line was read; nothing
    // is sent.
    return true;
  }

  /**
   * Returns false before today's start and true before today's end. At or after the end, it moves
   * both bounds to the next day and returns false. For example, with 09:00 to 18:00, a call at
   * 18:30 sets the bounds to tomorrow at 09:00 and 18:00, so calls return false until 09:00.
   */
  protected boolean isActivityEnabled(long tm) {
    if (tm < startInCurrentDay)
      return false;
    if (tm < endInCurrentDay)
      return true;
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(tm);
    cal.add(Calendar.DAY_OF_MONTH, 1);
    startInCurrentDay = calculateTime(cal.getTimeInMillis(), this.startActivity);
    endInCurrentDay = calculateTime(cal.getTimeInMillis(), this.endActivity);
    return false;
  }

  /**
   * Combines the date of tm with the hour, minute, second and millisecond of border, in the
   * default time zone. For example, tm on some day at 14:05 with border 09:00:00 yields that same
   * day at 09:00:00.000.
   */
  protected static long calculateTime(long tm, Calendar border) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(tm);
    cal.set(Calendar.HOUR_OF_DAY, border.get(Calendar.HOUR_OF_DAY));
    cal.set(Calendar.MINUTE, border.get(Calendar.MINUTE));
    cal.set(Calendar.SECOND, border.get(Calendar.SECOND));
    cal.set(Calendar.MILLISECOND, border.get(Calendar.MILLISECOND));
    return cal.getTimeInMillis();
  }
}
