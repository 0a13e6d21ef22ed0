/*
 * Replies with the fixed message.text as an SMS, with an optional delivery delay and three
 * optional Torvarix TLVs. init fails on empty text, a non-numeric delay, or a charging value that
 * the lookup rejects. execute reads only the fields that init set.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.util.Date;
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

/**
 * Replies with fixed text as an SMS, with an optional delay and optional Torvarix TLVs.
 */
public class SmsSegmentExecutor implements Executor {
  
  private String message;
  private long deliveryDelay;

  protected boolean send_extra_tlv = false;
  protected String content_type_prefix = null;
  protected Charging sms_message_charging_type = Charging.NO;


  public void init(Properties config) throws ScenarioInitializationException {
    message = config.getProperty("message.text", "");
    if(message.length() == 0)
      throw new ScenarioInitializationException("Property \"message.text\" is missed!");
    try {
      // The delay is in milliseconds and is added to the current time at execution. For example,
      // 60000 schedules delivery one minute later, and 0 or a negative value sets no schedule.
      deliveryDelay = Long.parseLong(config.getProperty("delivery.delay", "0"));
    } catch (NumberFormatException e) {
      throw new ScenarioInitializationException("Property \"delivery.delay\" is invalid: "+e,e);
    }

    send_extra_tlv = PropertyUtils.getBooleanProperty(config, "tlv.send.extra", false);
    // The prefix is trimmed, and an absent prefix becomes "". The content type is therefore
    // "SMSTEXT", or for example "X_SMSTEXT" with the prefix "X_".
    content_type_prefix = config.getProperty("tlv.content.type.prefix");
    if(content_type_prefix == null) {
      content_type_prefix = "";
    } else {
      content_type_prefix = content_type_prefix.trim();
    }
    try {
      // The default is the numeric value of Charging.NO.
      sms_message_charging_type = Charging.valueOf(PropertyUtils.getIntProperty(config, "tlv.sms.message.charging.type", Charging.NO.getValue()));
    } catch (Exception e) {
      throw new ScenarioInitializationException("Optional initParam \"tlv.sms.message.charging.type\" is invalid.",e);
    }
  }

  public ExecutorResponse execute(Session state, Message request) throws ExecutingException {
    Message msg = request.getAnswer(message);
  
    // The three TLVs are added together, and only when tlv.send.extra is true.
    if(send_extra_tlv) {
      msg.setByteTLV(Tag.torvarix_message_transport_type, TransportType.SMS);
      msg.setStringTLV(Tag.torvarix_message_content_type, content_type_prefix+ "SMSTEXT");
      msg.setByteTLV(Tag.torvarix_charging, sms_message_charging_type);
    }

    if(deliveryDelay>0) {
      msg.setScheduleDeliveryTime(new Date(System.currentTimeMillis()+deliveryDelay));
    }
    return new ExecutorResponse(false, new Message[]{msg});
  }
}
