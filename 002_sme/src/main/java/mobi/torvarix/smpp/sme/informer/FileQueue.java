/*
 * Serves lines from text files in a queue directory one at a time, and keeps progress on disk so
 * lines are not served again after a restart. open() picks the first file, in string order, whose
 * whole name matches the pattern, plus a transaction file in the same directory named after it
 * with an underscore appended. getNext() writes one byte to that transaction file for each line it
 * returns, so a later open() skips as many lines as the file has bytes. When a file runs out,
 * getNext() moves it into the completed directory and returns an empty string. rollback() collects
 * lines the caller could not handle into a separate file, and close() releases all three streams.
 */
package mobi.torvarix.smpp.sme.informer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import mobi.torvarix.smpp.sme.InitializationException;

import org.apache.log4j.Logger;

public class FileQueue {

  private static Logger logger = Logger.getLogger(FileQueue.class);

  File queueDirectory;
  File completedDirectory;

  File currentFile;
  File currentTransactionFile;
  MessageFormat rollbackFormat;

  BufferedReader reader;
  OutputStream transactionOutput;
  PrintWriter rollbackWriter;
  Pattern filePattern;


  /**
   * Throws InitializationException if either directory is missing or the name pattern does not
   * compile; the rollback pattern is a MessageFormat whose argument {0} is the current Date.
   */
  public FileQueue(File queueDirectory,
                   File completedDirectory,
                   String pattern,
                   String rollbackPattern)

  {
    this.queueDirectory = queueDirectory;
    if (!queueDirectory.exists())
      throw new InitializationException("Informer file queue directory not exists: "+queueDirectory.getAbsolutePath());
    this.completedDirectory = completedDirectory;
    if (!completedDirectory.exists())
      throw new InitializationException("Informer file completed directory not exists: "+completedDirectory.getAbsolutePath());
    try{
      filePattern = Pattern.compile(pattern);
    }catch (Exception e){
      throw new InitializationException("Invalid file queue file name pattern: "+pattern);
    }
    rollbackFormat = new MessageFormat(rollbackPattern);
  }

  /**
   * Returns null when no matching file could be opened, and the next line when one is available.
   * It returns an empty string when the current file has just run out or a read failed, and also
   * for a blank line in the file; the call after an end-of-file empty string opens the following
   * file.
   */
  public String getNext()
  {
    if (reader == null) {
      open();
    }
    if (reader == null) {
      return null;
    }
    try{
      String line = reader.readLine();
      if (line != null) {
        // one byte per processed line; its length is the number of lines to skip on reopen
        transactionOutput.write(10);
        return line;
      }
    }catch (IOException e) {
      logger.error("Read line io error occured, stop processing, do not know how to recover from this error", e);
    }
    // close() nulls the reader, so the next call reopens. The transaction file is deleted only
    // after a successful move, so if the rename fails the file stays queued with every served line
    // counted, and reopening it serves none of them again. Closing also ends the rollback file, so
    // the next rollback starts a new one.
    close();
    File archiveFile = new File(completedDirectory, currentFile.getName());
    if(!currentFile.renameTo(archiveFile))
      logger.error("Could not rename completed file " + currentFile + " to " + archiveFile);
    else
      if(!currentTransactionFile.delete())
      logger.warn("Could not delete transaction file " + currentTransactionFile);
    return "";
  }

  public void open(){
     // matches() requires the whole file name to fit the pattern.
     String[] files = queueDirectory.list(new FilenameFilter(){
        public boolean accept(File file, String s) {
          return filePattern.matcher(s).matches();
        }

      });
    if (files == null || files.length == 0) {
      return;
    }
    List<String> fileList = new ArrayList<String>(files.length);
    fileList.addAll(Arrays.asList(files));
    // Names are sorted as strings, so for example q10 is taken before q2.
    Collections.sort(fileList);
    currentFile = new File(queueDirectory, fileList.get(0));
    currentTransactionFile = new File(queueDirectory, fileList.get(0) + '_');
    try
    {
      reader = new BufferedReader(new FileReader(currentFile));
    }
    catch (FileNotFoundException e) {
      logger.error("Impossible exception", e);
      return;
    }
    logger.info("Opened file queue: " + currentFile.getAbsolutePath());
    if (currentTransactionFile.exists()) {
      long toSkip = currentTransactionFile.length();
      logger.info("File queue will skip " + toSkip + " lines according to transaction log for " +
              currentFile.getAbsolutePath());
      try {
        for (long i = 0L; i < toSkip; ++i)
          reader.readLine();
      }
      catch (IOException e) {
        logger.error("Could not skip " + toSkip + " lines processed from file " + currentFile, e);
        try {
          reader.close();
        }
        catch (IOException ignored) {
        }
        // With the reader dropped, getNext returns null instead of serving lines already counted.
        reader = null;
        return;
      }
    }
    else {
      try
      {
        // For a file opened for the first time, the transaction log is created empty in append
        // mode and no line is skipped.
        this.transactionOutput = new FileOutputStream(currentTransactionFile, true);
      }
      catch (FileNotFoundException e) {
        logger.error("Could not create transaction file " + currentTransactionFile, e);
        try
        {
          reader.close();
        } catch (IOException ignored) {
        }
        reader = null;
        return;
      }
      return;
    }
    try
    {
      // Append mode keeps the existing byte count, so the tally continues where it stopped.
      transactionOutput = new FileOutputStream(currentTransactionFile, true);
    }
    catch (FileNotFoundException e) {
      logger.error("Could not create transaction file " + currentTransactionFile, e);
      try
      {
        reader.close();
      } catch (IOException ignored) {
      }
      reader = null;
    }
  }

  /**
   * Writes to one rollback file at a time. It is created on the first call after construction or
   * close(), in the queue directory, named by formatting the rollback pattern with the current
   * date, and FileWriter truncates any existing file of that name. If that name matches the file
   * pattern, open() will later serve these lines again.
   */
  public void rollback(String line)
  {
    if (rollbackWriter == null) {
      File rollbackFile = new File(queueDirectory, rollbackFormat.format(new Object[] { new Date() }));
      try {
        rollbackWriter = new PrintWriter(new FileWriter(rollbackFile));
      }
      catch (IOException e) {
        logger.error("Could not create rollback file: " + rollbackFile, e);
        logger.error("rollback failed: " + line);
        return;
      }
    }
    rollbackWriter.println(line);
    // checkError flushes the writer, so the line reaches the file before returning, and it reports
    // write errors, which PrintWriter does not throw.
    if (rollbackWriter.checkError())
      logger.error("rollback failed: " + line);
  }

  /**
   * Errors while closing are ignored. Every stream field is nulled, so the next getNext starts
   * with open() and the next rollback creates a fresh file.
   */
  public void close()
  {
    try {
      if (reader != null)
        reader.close();
    }
    catch (IOException ignored)
    {
    }
    reader = null;
    try
    {
      if (transactionOutput != null)
        transactionOutput.close();
    }
    catch (IOException ignored) {
    }
    transactionOutput = null;
    if (rollbackWriter != null)
      rollbackWriter.close();
    rollbackWriter = null;
  }
}
