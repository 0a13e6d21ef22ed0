/*
 * Writes one CSV line per tracked request into current.track in a configured directory. A
 * background RollingThread periodically renames that file to a timestamped ses_track_*.csv and
 * opens a fresh one. init must run first: it checks the directory, reads the roll interval, opens
 * the first file and starts the thread. Writing a line and rolling the file both lock the
 * RollingThread object, so a line is never written while the file is being closed and renamed.
 * shutdown interrupts the thread, which makes a final roll and wakes the waiting caller.
 */
package mobi.torvarix.smpp.appgw.session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.InitializationException;
import mobi.torvarix.smpp.appgw.scenario.ExecutingException;
import mobi.torvarix.smpp.appgw.scenario.ExecutorResponse;

import org.apache.log4j.Logger;

public class FileSessionTracker implements SessionTracker
{
    private static Logger logger = Logger.getLogger(FileSessionTracker.class);

    String dirName;
    File dir;
    long rollInterval;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

    RollingThread roll;
    File currentFile;
    Writer currentWriter;

    public void init(Properties config) throws InitializationException {
        dirName = config.getProperty("tracker.dir.name");
        if(dirName==null || dirName.length()==0)
        {
          throw new InitializationException("tracker.dir.name parameter missed for file session tracker");
        }
        dir = new File(dirName);
        if(!dir.exists())
        {
          throw new InitializationException("Directory "+dirName+" doesn't exists");
        }

        try{
          // Long.valueOf throws on a missing (null) or non-numeric value, and any such failure
          // falls back to 5*60*1000 = 300000 ms.
          rollInterval = Long.valueOf(config.getProperty("tracker.roll.interval"));
        }catch(Throwable e)
        {
          logger.error("tracker.roll.interval parameter missed or invalid, using default 5 minutes",e);
          rollInterval = 5*60*1000;
        }
        // Rolled file names use GMT, whatever the host time zone is.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        roll(false);

        roll = new RollingThread();
        roll.start();
    }

    /**
     * The status column gets the scenario error code of the failure here and 0 for a normal
     * response.
     */
    public void track(Message request, Session session, String currentPage, ExecutingException exception) {
        writeRecord(request,session,currentPage,exception.getScenarioError().getCode());
    }

    public void track(Message request, Session session, String currentPage, ExecutorResponse response) {
        writeRecord(request,session,currentPage,0);
    }

    private void writeRecord(Message request, Session session, String currentPage, int status)
    {
        StringBuffer sb = new StringBuffer(1024);
        // timestamp, source address, destination address, scenario name, current page, input text, output text,
        // status, session id, session flag, connection name, operator name

        sb.append(System.currentTimeMillis()).append(',');
        // Each separator comma is written even when its value is absent, so every line has the
        // same number of fields, and a null session leaves its columns empty.
        sb.append(request.getSourceAddress().toString()).append(',');
        sb.append(request.getDestinationAddress().toString()).append(',');
        if(session != null && session.getScenarioId() != null)
          escapeString(session.getScenarioId(),sb);
        sb.append(',');
        if(currentPage!=null)
          escapeString(currentPage,sb);
        sb.append(',');
        escapeString(request.getMessage(),sb);
        sb.append(',');
        if(session != null)
          escapeString(session.getPage(),sb);
        sb.append(',');
        sb.append(status);
        sb.append(',');
        if(session != null)
          escapeString(session.getSessionId(),sb);
        sb.append(',');
        if(session != null)
          escapeString(session.getFlag(),sb);
        sb.append(',');
        escapeString(request.getConnectionName(),sb);
        sb.append(',');
        if(session != null)
          escapeString(session.getOperatorName(),sb);
        sb.append('\n');
        try{
          // This is the lock the rolling thread holds while calling roll, so a write cannot
          // interleave with closing or replacing currentWriter. If no writer could be opened, or
          // the write fails, the record goes to the error log instead.
          synchronized(roll)
          {
            if(currentWriter!=null)
            {
              currentWriter.write(sb.toString());
              currentWriter.flush();
            }else
            {
              logger.error("Stat failed record: "+sb);
            }
          }
        }catch (IOException e)
        {
          logger.error("Stat failed record: "+sb);
        }

    }

    /**
     * Quotes the value, doubles embedded quotes and turns newline, CR and tab into backslash
     * escapes, so each record stays on one line. Example: a"b<newline> becomes "a""b\n". A null
     * source leaves the column empty, as a missing session does.
     */
    protected static void escapeString(String source, StringBuffer sb)
    {
        if(source == null) return;
        sb.append('"');
        int sz = source.length();
        char c[] = new char[sz];
        source.getChars(0,sz,c,0);
        for(int i=0; i<sz; i++)
        {
          if(c[i]=='"')
          {
            sb.append('"').append('"');
          }else if(c[i] == '\n')
          {
            sb.append('\\').append('n');
          }else if(c[i] == '\r')
          {
            sb.append('\\').append('r');
          }else if(c[i] == '\t')
          {
            sb.append('\\').append('t');
          }else
          {
            sb.append(c[i]);
          }
        }
        sb.append('"');
    }

    protected void roll(boolean shutdown)
    {
      // During periodic rolls an empty current file is left open, so idle periods produce no empty
      // ses_track files. On shutdown it is rolled even when empty.
      if(currentFile!=null)
      {
        if(currentFile.length()==0 && !shutdown)
        {
          return;
        }
        File rolledFile = new File(dir, "ses_track_"+sdf.format(new Date())+".csv");
        try{
          currentWriter.close();
        }catch(IOException e)
        {
          logger.warn("Could not close current tracking file",e);
        }
        // If the rename fails, current.track stays on disk, and the append-mode open below keeps
        // adding to it.
        if(!currentFile.renameTo(rolledFile))
        {
          logger.warn("Could not roll file "+currentFile.getAbsolutePath()+" to "+rolledFile.getAbsolutePath());
        }
        currentFile = null;
        currentWriter = null;
      }
      if(!shutdown)
      {
        currentFile = new File(dir,"current.track");
        try{
          // Append mode also keeps lines left in current.track by an earlier run. If opening
          // fails, currentWriter stays null and writeRecord logs records instead.
          currentWriter = new OutputStreamWriter(new FileOutputStream(currentFile,true),"UTF-8");
        }catch(IOException e)
        {
          logger.error("Could not create tracking file",e);
        }
      }
    }

    public void shutdown() {
        logger.info("Shutting down session tracker");
        // While shutdown holds this lock, the thread cannot be inside roll, so the interrupt
        // either ends its wait or stops its loop check. roll.wait() then releases the lock so the
        // thread can make its final roll and call notifyAll.
        synchronized(roll)
        {
          roll.interrupt();
          try{ roll.wait(); }catch(InterruptedException e)
          {
            logger.error("",e);
          }
        }
        logger.info("Shutdown complete");
    }

    class RollingThread extends Thread
    {
      public RollingThread() {
        super("trackroll");
      }
      public void run()
      {
        // The loop runs under the thread's own lock and releases it only inside wait, so
        // writeRecord blocks only while a roll is in progress. An interrupt during wait surfaces
        // as InterruptedException and clears the flag, hence the explicit break.
        synchronized(this)
        {
          while(!isInterrupted()){
            try{
              wait(rollInterval);
            }catch(InterruptedException e)
            {
              break;
            }
            FileSessionTracker.this.roll(false);
          }
          // With shutdown=true, the file is closed and renamed and no new writer is opened, so
          // later records go to the error log.
          FileSessionTracker.this.roll(true);
          logger.info("Roll thread down");
          this.notifyAll();
        }
      }
    }
}
