/*
 * Routes each message to child request processors chosen by destination address and message text.
 * init reads numbered entries "request.processor.N.*" in order, starting at 1. It creates each
 * child from its class name and initializes it with its own config file; an entry that fails is
 * logged and skipped. process transliterates and upper-cases the text, then goes through the
 * children in config order. It calls each child whose address and pattern both match, merges their
 * messages into the first non-null response, and stops at the first final match. When no matching
 * child gives a response, the default processor handles the request.
 */
package mobi.torvarix.smpp.sme;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.util.Translit;
import mobi.torvarix.utils.RegexpUtils;

import org.apache.log4j.Logger;

/**
 * Request processor using different request processors depending on
 *  message text or destination address
 */
public class MessagePatternRequestProcessor implements RequestProcessor {

  static Logger logger = Logger.getLogger(MessagePatternRequestProcessor.class);

  private List<RequestProcessorInfo> processors;

  private RequestProcessor defaultProcessor = null;

  private String name;

  private static final String RP_PREFIX = "request.processor.";
  private static final String RP_PATTERN_SUFFIX = ".pattern";
  private static final String RP_ADDRESS_SUFFIX = ".address";
  private static final String RP_FINAL_SUFFIX   = ".final";
  private static final String RP_CONFIG_SUFFIX = ".config.file";
  private static final String RP_NAME_SUFFIX = ".name";
  private static final String RP_CLASS_SUFFIX = ".class";

  public void init(String name, String configFileName) throws InitializationException {

    // A null name, or one that is only whitespace, is rejected before any lookup.
    if (configFileName == null || configFileName.trim().length() == 0) {
      throw new InitializationException("Could not load config from NULL.");
    }

    Properties config;
    // The file is found on the class loader's classpath, not the filesystem, and the stream is
    // closed by try-with-resources.
    try (InputStream is = this.getClass().getClassLoader().getResourceAsStream(configFileName)) {
      if (is == null) throw new InitializationException("Could not find config " + configFileName);
      config = new Properties();
      config.load(is);
    } catch (IOException e) {
      throw new InitializationException("Could not load config.", e);
    }
    // The resource name is stored under "config.file.name" in the loaded properties before they
    // are handed to the Properties variant of init.
    config.setProperty("config.file.name", configFileName);
    init(name, config);
  }

  public void init(String name, Properties config) throws InitializationException {

    this.name = name;

    // The child list is replaced on each init call.
    processors = new ArrayList<RequestProcessorInfo>(1);

    RequestProcessorInfo requestProcessorInfo;
    RequestProcessor processor;
    String processorName = null;
    int num = 1;
    String key = RP_PREFIX + num;
    // Numbers are scanned while "request.processor.N.name" exists, so a gap ends the scan: with
    // entries 1, 2 and 4, entry 4 is never read.
    while ((processorName = config.getProperty(RP_PREFIX + num + RP_NAME_SUFFIX)) != null) {

      key = RP_PREFIX + num;

      if (logger.isDebugEnabled()) {
        logger.debug("config.getProperty(" + key + RP_NAME_SUFFIX + "): " + config.getProperty(key + RP_NAME_SUFFIX));
      }
      try {
        String pattern = config.getProperty(key + RP_PATTERN_SUFFIX);
        // The address defaults to "*", but the pattern has no default and is required.
        String address = config.getProperty(key + RP_ADDRESS_SUFFIX, "*");
        // Boolean.valueOf is true only for "true" in any case, and the default is "true", so a
        // child is final unless ".final" is set to something else.
        boolean isFinal = Boolean.valueOf(config.getProperty(key + RP_FINAL_SUFFIX, "true"));

        if (pattern == null) {
          throw new InitializationException('"' + key + ".masks\" not specified.");
        }

        // The pattern is transliterated and upper-cased the same way process treats message text,
        // so both sides are compared in the same form.
        pattern = Translit.system.translit(pattern).toUpperCase();

        processor = initRequestProcessor(config, key);

        requestProcessorInfo = new RequestProcessorInfo
            (processor,
             RegexpUtils.aggregateRegexp(address),
             RegexpUtils.aggregateRegexp(pattern),
             isFinal);
        processors.add(requestProcessorInfo);

        // A missing ".default" gives false. If several entries set it, the last one that
        // initializes wins.
        if (Boolean.valueOf(config.getProperty(key + ".default"))) {
          defaultProcessor = processor;
        }
      } catch (Exception e) {
        logger.error(this.name + " could not initialize request processor: " + processorName, e);
      }
      num++;
      key = config.getProperty(RP_PREFIX + num);
    }
    // Thrown when no entry is configured or every entry failed.
    if (processors.isEmpty()) throw new InitializationException("Could not initialize with no processor specificated");

    if (defaultProcessor == null) {
      // Without an explicit default, the first child that initialized becomes the default.
      defaultProcessor = processors.get(0).requestProcessor;
    }

    if (logger.isDebugEnabled()) logger.debug("Default forcessor: " + defaultProcessor.getName());
  }

  /**
   * Builds a child through its no-argument constructor, loaded by the ".class" name, and
   * initializes it with the ".config.file" resource.
   */
  private RequestProcessor initRequestProcessor(Properties config, String key) throws InitializationException {
    String name = null;
    String className = null;
    String rpConfig = null;
    try {
      // Keys built in init always carry this prefix.
      if (!key.startsWith(RP_PREFIX)) throw new InitializationException("Unexpected request processor key: " + key);
      name = config.getProperty(key + RP_NAME_SUFFIX);
      className = config.getProperty(key + RP_CLASS_SUFFIX);
      rpConfig = config.getProperty(key + RP_CONFIG_SUFFIX);
      if (logger.isDebugEnabled()) {
        logger.debug(this.name + " initialize request processor: name=" + name + "; class=" + className + "; config.file=" + rpConfig + " ...");
      }
      RequestProcessor result = (RequestProcessor) Class.forName(className).newInstance();
      // The child's name nests inside the parent's: parent "sms" and child "news" give "sms
      // [news]".
      result.init(this.name +" ["+ name + ']', rpConfig);
      return result;
    } catch (InstantiationException e) {
      throw new InitializationException("Could not instantiate request processor: " + name, e);
    } catch (IllegalAccessException e) {
      throw new InitializationException("Could not instantiate request processor: " + name, e);
    } catch (ClassNotFoundException e) {
      throw new InitializationException("Could not find request processor class: " + className, e);
    }
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Shuts down every child in config order; the default processor is one of them.
   */
  public void shutdwon() {
    for(RequestProcessorInfo rpi : processors) {
      rpi.requestProcessor.shutdwon();  
    }
 }

  public Response process(Message request) throws RequestProcessingException {
    Response response = null;
    RequestProcessorInfo requestProcessorInfo;
    String msg = Translit.system.translit(request.getMessage()).toUpperCase();
    String addr=request.getDestinationAddress().toString();
    if (logger.isDebugEnabled()) logger.debug("message to match with patterns: " + msg);
    if (logger.isDebugEnabled()) logger.debug("destination address: " + addr);
    for (int i = 0; i < processors.size(); i++) {
      requestProcessorInfo = processors.get(i);
      // String.matches needs the whole string to match. The address is tested first, and the text
      // only when the address matches.
      if (addr.matches(requestProcessorInfo.address)) {
        if (logger.isDebugEnabled()) logger.debug("address matches(" + requestProcessorInfo.address + ')');
        if (msg.matches(requestProcessorInfo.regexp)) {
          if (logger.isDebugEnabled()) logger.debug("message matches(" + requestProcessorInfo.regexp + ')');
          // The first non-null response collects the rest. If A (not final) returns one message
          // and then B (final) returns two, three messages are returned at B.
          if (response == null) {
            response = requestProcessorInfo.requestProcessor.process(request);
          }
          else {
            Response addResponse = requestProcessorInfo.requestProcessor.process(request);
            if (addResponse != null) {
              for (int j = 0; j < addResponse.getMessages().length; j++) {
                response.addMessage(addResponse.getMessages()[j]);
              }
            }
          }
          // A final match returns even when response is still null, so the default processor is
          // not consulted in that case.
          if (requestProcessorInfo.isFinal) {
            return response;
          }
          else {
            if (logger.isDebugEnabled()) logger.debug("request processor is not final");
          }
        }
        else {
          if (logger.isDebugEnabled()) logger.debug("message not matches(" + requestProcessorInfo.regexp + ')');
        }
      }
      else {
        if (logger.isDebugEnabled()) logger.debug("address not matches(" + requestProcessorInfo.address + ')');
      }
    }
    // Reached only when no final child matched and every matching child returned null.
    if (response == null) {
      logger.error("Could't find request processor for messge \"" + msg + "\", using default");
      return defaultProcessor.process(request);
    } else {
      return response;
    }
  }

  /**
   * Holds one routing entry: the child, its aggregated address and text patterns, and its final
   * flag. process reads the fields directly.
   */
  static class RequestProcessorInfo{
    RequestProcessor requestProcessor;
    String address, regexp;
    boolean isFinal;

    public RequestProcessorInfo(RequestProcessor requestProcessor, String address, String regexp, boolean aFinal) {
      this.requestProcessor = requestProcessor;
      this.address = address;
      this.regexp = regexp;
      isFinal = aFinal;
    }
  }
}
