/*
 * Sends every message to all configured child request processors and merges their replies. init
 * loads children from numbered "request.processor.N.*" entries until a name is missing, creating
 * each from its class name; failures are logged and skipped. process calls the children in config
 * order and appends the messages of later non-null responses to the first one. It returns null
 * when every child returns null.
 */
package mobi.torvarix.smpp.sme;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;

import org.apache.log4j.Logger;

public class MultipleRequestProcessor implements RequestProcessor {

  static Logger logger = Logger.getLogger(MultipleRequestProcessor.class);

  private List<RequestProcessor> processors;

  private String name;

  private static final String RP_PREFIX = "request.processor.";
  private static final String RP_CONFIG_SUFFIX = ".config.file";
  private static final String RP_NAME_SUFFIX = ".name";
  private static final String RP_CLASS_SUFFIX = ".class";


  /**
   * Loads the properties from a classpath resource; a null or blank name, or a missing resource,
   * ends init with an exception.
   */
  public void init(String name, String configFileName) throws InitializationException {
    if (configFileName == null || configFileName.trim().length() == 0) {
      throw new InitializationException("Could not load config from NULL.");
    }

    Properties config;
    try (InputStream is = this.getClass().getClassLoader().getResourceAsStream(configFileName)) {
      if (is == null) throw new InitializationException("Could not find config " + configFileName);
      config = new Properties();
      config.load(is);
    } catch (IOException e) {
      throw new InitializationException("Could not load config.", e);
    }
    // Stores the resource name under "config.file.name" before the properties are passed on.
    config.setProperty("config.file.name", configFileName);
    init(name, config);
  }

  public void init(String name, Properties config) throws InitializationException {
    this.name=name;

    processors = new ArrayList<RequestProcessor>(1);

    String processorName, key;
    RequestProcessor processor;
    int num = 1;
    // A gap in the numbering ends the scan, so entries after it are ignored.
    while ((processorName = config.getProperty(RP_PREFIX + num + RP_NAME_SUFFIX)) != null) {
      key = RP_PREFIX + num;
      if(logger.isDebugEnabled()) logger.debug("config.getProperty("+key+RP_NAME_SUFFIX+"): " + config.getProperty(key + RP_NAME_SUFFIX));
      try {
        processor = initRequestProcessor(config, key);
        processors.add(processor);
      } catch (Exception e) {
        logger.error(this.name + " could not initialize request processor: " + processorName, e);
      }
      num++;
    }
    // At least one child must initialize.
    if (processors.isEmpty()) throw new InitializationException("Could not initialize with no processor specificated");
  }

  private RequestProcessor initRequestProcessor(Properties config, String key) throws InitializationException {
    String name = null;
    try {
      if (!key.startsWith(RP_PREFIX)) throw new InitializationException("Unexpected request processor key: " + key);
      name = config.getProperty(key + RP_NAME_SUFFIX);
      String className = config.getProperty(key + RP_CLASS_SUFFIX);
      String rpConfig = config.getProperty(key + RP_CONFIG_SUFFIX);
      if (logger.isDebugEnabled()) {
        logger.debug(this.name + " initialize request processor: name=" + name + "; class=" + className + "; config.file=" + rpConfig + " ...");
      }
      RequestProcessor result = (RequestProcessor) Class.forName(className).newInstance();
      // The child's name is "parent [child]", for example "fan [a]".
      result.init(this.name + " [" + name + ']', rpConfig);
      return result;
    } catch (InstantiationException e) {
      throw new InitializationException("Could not instantiate request processor: " + name, e);
    } catch (IllegalAccessException e) {
      throw new InitializationException("Could not instantiate request processor: " + name, e);
    } catch (ClassNotFoundException e) {
      throw new InitializationException("Could not find request processor class: " + config.getProperty(key + RP_CLASS_SUFFIX), e);
    }
  }


  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Each child sees the same message. With children returning 1, null and 2 messages, the first
   * response ends up holding 3.
   */
  public Response process(Message aRequest) throws RequestProcessingException {
    List<Response> responses = new ArrayList<Response>(processors.size());
    for (int i = 0; i < processors.size(); i++) {
      RequestProcessor requestProcessor = processors.get(i);
      Response response = requestProcessor.process(aRequest);
      if (response != null){
        responses.add(response);
      }
    }
    if(!responses.isEmpty()){
      Response response=responses.get(0);
      for (int i = 1; i < responses.size(); i++) {
        Message[] msgs= responses.get(i).getMessages();
        for(int j=0;j<msgs.length;j++){
          response.addMessage(msgs[j]);
        }
      }
      return response;
    }
    // Null only when every child returned null.
    return null;
  }
  
  /**
   * Shuts down the children in config order.
   */
  public void shutdwon() {
    for (RequestProcessor rp:processors) {
      rp.shutdwon();
    }
  }

}
