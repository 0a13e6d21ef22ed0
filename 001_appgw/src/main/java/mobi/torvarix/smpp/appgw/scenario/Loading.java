/*
 * Remembers the scenario file loaded for an address, together with the modification times of that
 * file and its resource files at the moment each was recorded. needReload compares those stored
 * times with the current ones to tell whether anything changed on disk.
 */
package mobi.torvarix.smpp.appgw.scenario;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Класс, хранящий информацию о файле сценария и его ресурсных файлах.
 */
public class Loading {

  private static Logger logger = Logger.getLogger(Loading.class);

  /** Адрес. */
  private String address;

  /** Файл сценария. */
  private File scenariosFile;
  private long scenariosFileLastModified;

  /** Ресурсные файлы. */
  private Map<File, Long> resourceFiles = new HashMap<File, Long>(5);

  public Loading(String address, File file) {
    this.address = address;
    this.scenariosFile = file;
    // This snapshot is the baseline that needReload compares against for the scenario file.
    scenariosFileLastModified = file.lastModified();
  }

  public String getAddress() {
    return address;
  }

  public File getScenariosFile() {
    return scenariosFile;
  }

  public long getScenariosFileLastModified() {
    return scenariosFileLastModified;
  }

  /**
   * Lets the caller store a time taken earlier, such as when the file was read, instead of the
   * current one.
   */
  public void addResourceFile(File file, long lastModified) {
    resourceFiles.put(file, new Long(lastModified));
  }

  public void addResourceFile(File file) {
    resourceFiles.put(file, new Long(file.lastModified()));
  }

  /**
   * Существует ли файл сценария.
   *
   * @return существует ли файл сценария
   */
  public boolean isExists() {
    return scenariosFile.exists();
  }

  public boolean needReload() {
    // Compares for inequality, not newer-than, so a restored older copy also counts as a change.
    // File.lastModified returns 0 for a missing file, so a deleted file counts too. The scenario
    // file is checked first, then the resources in map order, stopping at the first change.
    if (scenariosFile.lastModified() != scenariosFileLastModified) {
      if(logger.isDebugEnabled()) {
        logger.debug(scenariosFile+" modified.");
      }
      return true;
    } else {
      for (Map.Entry<File, Long> entry : resourceFiles.entrySet()) {
        if(entry.getKey().lastModified() != entry.getValue().longValue()) {
          if(logger.isDebugEnabled()) {
            logger.debug(entry.getKey().getAbsolutePath()+" modified.");
          }
          return true;
        }
      }
      return false;
    }
  }
}
