/*
 * Keeps one TextSlicer per connector name, built by init from configuration keys of the form
 * smpp.connector.<name>.slicer. Each value is a class name, instantiated through its no-argument
 * constructor. lookup then returns the slicer for a connector, or null when none was configured.
 */
package mobi.torvarix.smpp.sme.slicer;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import mobi.torvarix.smpp.sme.InitializationException;

import org.apache.log4j.Logger;

/**
 *
 * Менеджер для объектов Slicer
 *
 * Объекты Slicer задаются параметрами вида
 * <code>smpp.connector.&lt;имя коннектора&gt;.slicer=&lt;имя класса&gt;</code>
 *
 */
public class SlicerManager {

  static Logger logger = Logger.getLogger(SlicerManager.class);

  private static final String SLICE_SUFFIX = ".slicer";

  private Map<String, TextSlicer> connector2slicer = new HashMap<String, TextSlicer>(1);

  /**
   * Инициализировать менеджер
   * @param config параметры конфигурации
   * @throws InitializationException
   */
  public void init(Properties config) throws InitializationException {
    for(Map.Entry e : config.entrySet()) {
      String key = (String) e.getKey();
      if(key.startsWith("smpp.connector.")&&key.endsWith(SLICE_SUFFIX)) {
        // For example, smpp.connector.smsc1.slicer yields the name smsc1.
        String name = key.substring("smpp.connector.".length(), key.length() - SLICE_SUFFIX.length());
        try{
          String className = (String) e.getValue();
          // A class that cannot be loaded, instantiated or cast to TextSlicer is logged below and
          // skipped, while other entries still load.
          TextSlicer slicer = (TextSlicer)Class.forName(className).newInstance();
          connector2slicer.put(name, slicer);
          if(logger.isInfoEnabled()) {
            logger.info("Initialized Slicer: "+className+" for connector "+name);
          }
        }catch (Exception ex) {
          logger.error("Could not initialize Slicer", ex);
        }
      }
    }
  }
  public boolean isEmpty() {
    return connector2slicer.isEmpty();
  }

  public TextSlicer lookup(String connector) {
    return connector2slicer.get(connector);
  }
}
