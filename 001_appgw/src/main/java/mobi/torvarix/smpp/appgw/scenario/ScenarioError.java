/*
 * Enumerates the scenario error codes, grouped by tens (general, request, page, processor,
 * executor, HTTP), and turns one into an outgoing error message. initResources fills each
 * constant's text, content type, charging and transport type from a resource bundle, plus defaults
 * shared by all constants. setErrorMessage then writes these into a message. Before initResources
 * runs, messages carry only the constant's name and no TLVs.
 */
package mobi.torvarix.smpp.appgw.scenario;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.types.Tag;
import mobi.torvarix.smpp.api.types.torvarix.Charging;
import mobi.torvarix.smpp.api.types.torvarix.TransportType;
import mobi.torvarix.smpp.appgw.scenario.resources.ScenarioResourceBundle;

import org.apache.log4j.Logger;

public enum ScenarioError {
  UNEXPECTED_EXCEPTION					(1),
  USER_SPECIFIC_ERROR						(2),
	ASYNC_PROCESSING_REQUESTED			(3),



	INVALID_REQUEST_TYPE 				(10),
	SCENARIO_NOT_FOUND					(11),
  MAX_SESSIONS_QUANTITY_REACHED (12),



  PAGE_NOT_FOUND							(20),
  PAGE_IS_FINAL								(21),
  UNAVAILABLE_COMMAND					(22),
  PAGE_IS_EMPTY								(23),
  SQL_EXCEPTION								(24),
  RESOURCE_ERROR							(25),
	INVALID_JUMP_TARGET					(26),
	JUMP_CYCLE_DETECTED					(27),




  SCENARIO_PRE_PROCESSOR_EXCEPTION	(30),

  SCENARIO_POST_PROCESSOR_EXCEPTION	(35),




  PAGE_PRE_PROCESSOR_EXCEPTION		(40),

  PAGE_POST_PROCESSOR_EXCEPTION		(45),




  PAGE_EXECUTOR_EXCEPTION					(50),
  PAGE_EXECUTOR_EMPTY_RESPONSE		(51),




	SEGMENT_EXECUTOR_EXCEPTION			(60),
	SEGMENT_EXECUTOR_EMPTY_RESPONSE	(61),



	HTTP_REQUEST_EXCEPTION					(71),
	HTTP_BAD_RESPONSE_CODE					(72),
	HTTP_BAD_RESPONSE_TYPE					(73),
	HTTP_BAD_RESPONSE_LENG					(74),
	HTTP_RESPONSE_EXCEPTION 				(75),
  ;

  private static Logger logger = Logger.getLogger(ScenarioError.class);

	/**
	 * Fallbacks shared by every constant, used when a constant has no value of its own.
	 */
	static String defaultContentType = null;
  static Charging defaultCharging = null;
	static TransportType defaultTransportType = null;

  /**
   * code is fixed by the constructor; message is filled by initResources and stays null until
   * then.
   */
  private int code;
  private String message;

	/**
	 * Keys are "default.content.type", "default.charging" and "default.transport.type". Then, per
	 * constant, its name alone gives the text, and the name plus ".content.type", ".charging" or
	 * ".transport.type" gives the others. Values are upper-cased before the enum lookup, so case
	 * in the bundle does not matter. A key that yields null clears the setting, while an invalid
	 * value is only logged and leaves the earlier value in place.
	 */
	public static void initResources(ScenarioResourceBundle sysresources) {
		defaultContentType = sysresources.getStringSafe("default.content.type");
		String s = sysresources.getStringSafe("default.charging");
		if(s!=null){
			try{
				defaultCharging = Charging.valueOf(s.toUpperCase());
			}
			catch(Exception e){
				logger.error("Invalid charging",e);
			}
		}else{
			defaultCharging = null;
		}
		s = sysresources.getStringSafe("default.transport.type");
		if(s!=null){
			try{
				defaultTransportType = TransportType.valueOf(s.toUpperCase());
			}
			catch(Exception e){
				logger.error("Invalid transport type",e);
			}
		}else{
			defaultTransportType = null;
		}
		for(ScenarioError err : values()){
			err.message = sysresources.getStringSafe(err.toString());
			err.contentType = sysresources.getStringSafe(err.toString()+".content.type");
			s = sysresources.getStringSafe(err.toString()+".charging");
			if(s!=null){
				try{
					err.charging = Charging.valueOf(s.toUpperCase());
				}
				catch(Exception e){
					logger.error("Invalid charging",e);
				}
			}else{
				err.charging = null;
			}
			s = sysresources.getStringSafe(err.toString()+".transport.type");
			if(s!=null){
				try{
					err.transportType = TransportType.valueOf(s.toUpperCase());
				}
				catch(Exception e){
					logger.error("Invalid transport type",e);
				}
			}else{
				err.transportType = null;
			}
		}
	}

	private String contentType = null;
	private Charging charging = null;
	private TransportType transportType = null;
  ScenarioError(int code) {
    this.code = code;
  }
  public int getCode() {
    return code;
  }
  public String getMessage() {
    return message;
  }

  /**
   * The text is the configured message or, failing that, the constant's name such as
   * "PAGE_NOT_FOUND". For each of the three tags the constant's own value wins over the default;
   * with neither, the tag is not set.
   */
  public void setErrorMessage(Message msg) {
    msg.setMessage(message==null?this.toString():message);
		if(contentType!=null){
			msg.setStringTLV(Tag.torvarix_message_content_type,contentType);
		}else if(defaultContentType!=null){
			msg.setStringTLV(Tag.torvarix_message_content_type,defaultContentType);
		}
		if(charging!=null){
			msg.setByteTLV(Tag.torvarix_charging,charging);
		}else if(defaultCharging!=null){
			msg.setByteTLV(Tag.torvarix_charging,defaultCharging);
		}
		if(transportType!=null){
			msg.setByteTLV(Tag.torvarix_message_transport_type,transportType);
		}else if(defaultTransportType!=null){
			msg.setByteTLV(Tag.torvarix_message_transport_type,defaultTransportType);
		}
  }
}
