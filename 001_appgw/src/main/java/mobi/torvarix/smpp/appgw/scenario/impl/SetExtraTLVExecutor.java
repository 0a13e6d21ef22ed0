/*
 * Replies to each request with the message.text set in init and adds up to six Torvarix TLVs. init
 * reads each TLV setting on its own; a missing or rejected value is only logged at debug level and
 * leaves the field at its null or -1 default. execute adds a TLV only for fields that are set. No
 * state changes between requests.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.types.Tag;
import mobi.torvarix.smpp.api.types.torvarix.Charging;
import mobi.torvarix.smpp.api.types.torvarix.TransportType;
import mobi.torvarix.smpp.appgw.scenario.ExecutingException;
import mobi.torvarix.smpp.appgw.scenario.Executor;
import mobi.torvarix.smpp.appgw.scenario.ExecutorResponse;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.session.Session;
import mobi.torvarix.utils.PropertyUtils;

import org.apache.log4j.Logger;

/**
 * Replies with the configured text. It adds only the Torvarix TLVs whose init params were read
 * successfully.
 */
public class SetExtraTLVExecutor implements Executor {
  private static Logger logger = Logger.getLogger(SetExtraTLVExecutor.class);

  private String message;

  /**
   * These fields hold the TLV values, and a null or -1 value means the TLV is not sent.
   */
  protected Charging CHARGING_TAG = null;
  protected String MESSAGE_CONTENT_TYPE_TAG = null;
  protected TransportType MESSAGE_TRANSPORT_TYPE_TAG = null;
  protected String EXPECTED_MESSAGE_CONTENT_TYPE_TAG = null;
  protected TransportType EXPECTED_MESSAGE_TRANSPORT_TYPE_TAG = null;
  protected byte DIALOG_DIRECTIVE = -1;

  public void init(Properties config) throws ScenarioInitializationException {
    // Empty text is allowed and is only logged.
    message = config.getProperty("message.text", "");
    if(message.length() == 0) {
      logger.debug("Property \"message.text\" is missed!");
    }

    try {
      // A missing key passes -1 to valueOf. Any exception from parsing or lookup is logged, and
      // the field stays null.
      CHARGING_TAG = Charging.valueOf(PropertyUtils.getIntProperty(config, "TLV.CHARGING.TAG", -1));
    } catch (Exception e) {
      logger.debug("Optional initParam \"TLV.CHARGING.TAG\" is invalid.",e);
    }

    // String tags are taken as they are, without trimming, and an absent key leaves null.
    MESSAGE_CONTENT_TYPE_TAG = config.getProperty("TLV.MESSAGE.CONTENT.TYPE.TAG");
    if(MESSAGE_CONTENT_TYPE_TAG == null) {
      logger.debug("Optional initParam \"TLV.MESSAGE.CONTENT.TYPE.TAG\" is invalid.");
    }

    try {
      MESSAGE_TRANSPORT_TYPE_TAG = TransportType.valueOf(PropertyUtils.getIntProperty(config, "TLV.MESSAGE.TRANSPORT.TYPE.TAG", -1));
    } catch (Exception e) {
      logger.debug("Optional initParam \"TLV.MESSAGE.TRANSPORT.TYPE.TAG\" is invalid.",e);
    }

    EXPECTED_MESSAGE_CONTENT_TYPE_TAG = config.getProperty("TLV.EXPECTED.MESSAGE.CONTENT.TYPE.TAG");
    if(EXPECTED_MESSAGE_CONTENT_TYPE_TAG == null) {
      logger.debug("Optional initParam \"TLV.EXPECTED.MESSAGE.CONTENT.TYPE.TAG\" is invalid.");
    }

    try {
      EXPECTED_MESSAGE_TRANSPORT_TYPE_TAG = TransportType.valueOf(PropertyUtils.getIntProperty(config, "TLV.EXPECTED.MESSAGE.TRANSPORT.TYPE.TAG", -1));
    } catch (Exception e) {
      logger.debug("Optional initParam \"TLV.EXPECTED.MESSAGE.TRANSPORT.TYPE.TAG\" is invalid.",e);
    }

    try {
      // The cast keeps the low 8 bits, so a configured 255 becomes -1 and is treated as unset,
      // just like a missing key.
      DIALOG_DIRECTIVE = (byte)PropertyUtils.getIntProperty(config, "TLV.DIALOG.DIRECTIVE", -1);
    } catch (Exception e) {
      logger.debug("Optional initParam \"TLV.DIALOG.DIRECTIVE\" is invalid.",e);
    }
  }

  public ExecutorResponse execute(Session data, Message request) throws ExecutingException {
    // The reply is built from the request, and the TLVs are then set on it.
    Message msg = request.getAnswer(message);

    if(CHARGING_TAG != null) {
      msg.setByteTLV(Tag.torvarix_charging, CHARGING_TAG);
    }
    if(MESSAGE_CONTENT_TYPE_TAG != null) {
      msg.setStringTLV(Tag.torvarix_message_content_type, MESSAGE_CONTENT_TYPE_TAG);
    }
    if(MESSAGE_TRANSPORT_TYPE_TAG != null) {
      msg.setByteTLV(Tag.torvarix_message_transport_type, MESSAGE_TRANSPORT_TYPE_TAG);
    }
    // The expected content and transport types go to their own tags, as Segment writes them.
    if(EXPECTED_MESSAGE_CONTENT_TYPE_TAG != null) {
      msg.setStringTLV(Tag.torvarix_expected_message_content_type, EXPECTED_MESSAGE_CONTENT_TYPE_TAG);
    }
    if(EXPECTED_MESSAGE_TRANSPORT_TYPE_TAG != null) {
      msg.setByteTLV(Tag.torvarix_expected_message_transport_type, EXPECTED_MESSAGE_TRANSPORT_TYPE_TAG);
    }
    if(DIALOG_DIRECTIVE != -1) {
      msg.setByteTLV(Tag.torvarix_dialog_directive, DIALOG_DIRECTIVE);
    }

    return new ExecutorResponse(false, new Message[]{msg});
  }
}
