/*
 * Stores sessions as files, one per key, in a main directory, with a reserve directory as the
 * fallback. load and keys look in the main directory first, so a key found in both is read from
 * its main copy. remove deletes from both directories.
 */
package mobi.torvarix.smpp.appgw.session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Keeps each session in a file of its own, named after the encoded session key. A session that
 * can't be written to the main directory goes to the reserve directory; without a main directory
 * the reserve one is used alone.
 */
public class FileStore {

  private static Logger logger = Logger.getLogger(FileStore.class);

  private File path;
  private File reservePath;

  public FileStore(String path, String reservePath) {
    this.path = directory(path);
    this.reservePath = directory(reservePath);
  }

  /**
   * A null name gives no directory. A directory that can't be created is only logged and still
   * returned, so the problem shows up on the first write to it.
   */
  private static File directory(String name) {
    if (name == null)
      return null;
    File dir = new File(name);
    if (!dir.isDirectory() && !dir.mkdirs())
      logger.warn("Could not create session directory " + dir.getAbsolutePath());
    return dir;
  }

  /**
   * The key is URL-encoded in UTF-8 to make a file name, so "+7900" becomes "%2B7900"; keys
   * decodes it back.
   */
  private static File file(File dir, String key) throws IOException {
    return new File(dir, URLEncoder.encode(key, "UTF-8"));
  }

  public String[] keys() {
    // The LinkedHashSet drops a key found in both directories and keeps the main directory's keys
    // first.
    Set<String> keys = new LinkedHashSet<String>();
    for (File dir : new File[] {path, reservePath}) {
      // list() returns null for a missing or unreadable directory, and such a directory is
      // skipped.
      String[] names = dir == null ? null : dir.list();
      if (names != null)
        for (String name : names)
          try {
            keys.add(URLDecoder.decode(name, "UTF-8"));
          } catch (IOException e) {
            logger.warn("Skipped session file " + name, e);
          }
    }
    return keys.toArray(new String[keys.size()]);
  }

  /**
   * Returns null when no file holds the key.
   */
  public Session load(String key) throws IOException, ClassNotFoundException {
    for (File dir : new File[] {path, reservePath}) {
      if (dir == null || !file(dir, key).isFile())
        continue;
      ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file(dir, key))));
      try {
        // The object is filled by its own readObjectData rather than by readObject.
        Session session = new Session();
        session.readObjectData(ois);
        return session;
      } finally {
        ois.close();
      }
    }
    return null;
  }

  public void save(Session session) throws IOException {
    try {
      // A missing main directory is handled like a failed write, so the session goes to the
      // reserve directory.
      if (path == null)
        throw new IOException("No session directory.");
      write(path, session);
    } catch (IOException e) {
      if (reservePath == null)
        throw e;
      logger.warn(session.getKey() + " saved to the reserve directory", e);
      write(reservePath, session);
    }
  }

  private void write(File dir, Session session) throws IOException {
    ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file(dir, session.getKey()))));
    try {
      session.writeObjectData(oos);
    } finally {
      oos.close();
    }
  }

  /**
   * Both copies are deleted, because load would otherwise bring back a leftover reserve copy. The
   * result of delete is ignored.
   */
  public void remove(String key) {
    for (File dir : new File[] {path, reservePath})
      try {
        if (dir != null)
          file(dir, key).delete();
      } catch (IOException e) {
        logger.warn(key + " could not be removed", e);
      }
  }
}
