/*
 * Holds one unit of a scenario page's output: either literal text or an Executor loaded by class
 * name, plus optional transport type, content type, expected next transport and content type, and
 * charging. getContent turns the text into a fresh SubmitSM and copies every set type into a TLV
 * through setTypes. setExecutor resolves the class by reflection, preferring a static
 * getInstance() over a no-argument constructor, and then calls init with the supplied properties.
 * validate relies on both paths, because it checks whether an executor or text is present and
 * measures the text of the first segment against limits supplied by the reporter.
 */
package mobi.torvarix.smpp.appgw.scenario;

import java.lang.reflect.Method;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.pdu.SubmitSM;
import mobi.torvarix.smpp.api.types.Encoding;
import mobi.torvarix.smpp.api.types.Tag;
import mobi.torvarix.smpp.api.types.torvarix.Charging;
import mobi.torvarix.smpp.api.types.torvarix.TransportType;

import org.apache.log4j.Logger;

public class Segment {

    private static Logger logger = Logger.getLogger(Segment.class);

    // Message content
    private String content = null;
    // Executor instance
    private Executor executor = null;
    // Executor class name
    private String executorName = null;
    // Charging type
    private Charging charging = null;
    // Message transport type
    private TransportType transportType = null;
    // Message content type
    private String contentType = null;
    // Expected transport type
    private TransportType expectedTransportType = null;
    // Expected content type
    private String expectedContetType = null;

    public Segment() {
    }

    /**
     * Names are matched case-insensitively by the parse helpers, and a null, empty or unknown name
     * leaves that field null instead of failing construction. Content types pass through the
     * setters, so blank values are ignored.
     */
    public Segment(String transportType,
                   String contentType,
                   String expectedTransportType,
                   String expectedContetType,
                   String charging) throws IllegalArgumentException {
        this.transportType = parseTransportType(transportType);
        setContentType(contentType);
        this.expectedTransportType = parseTransportType(expectedTransportType);
        setExpectedContetType(expectedContetType);
        this.charging = parseChargingType(charging);
    }

    /**
     * Enum values are stored as given; a null here simply means that tag is left out of the
     * message built by getContent.
     */
    public Segment(TransportType transportType,
                   String contentType,
                   TransportType expectedTransportType,
                   String expectedContetType,
                   Charging chargingType) throws IllegalArgumentException {
        this.transportType = transportType;
        setContentType(contentType);
        this.expectedTransportType = expectedTransportType;
        setExpectedContetType(expectedContetType);
        this.charging = chargingType;
    }

    /**
     * Upper-cases the text before valueOf, so input matches enum constants regardless of case as
     * long as the constant names are upper-case; an unknown name is logged as a warning and mapped
     * to null.
     */
    private static TransportType parseTransportType(String value) {
        if(value == null || value.length() == 0)
            return null;

        try{
            return TransportType.valueOf(value.toUpperCase());
        }
        catch (IllegalArgumentException e) {
            logger.warn("Invalid transportType specified " + value,e);
            return null;
        }
    }

    /**
     * Same warn-and-return-null behaviour as parseTransportType, applied to the Charging enum.
     */
    private static Charging parseChargingType(String value) {
        if(value == null || value.length() == 0)
            return null;

        try{
            return Charging.valueOf(value.toUpperCase());
        }
        catch (IllegalArgumentException e) {
            logger.warn("Invalid chargingType specified " + value,e);
            return null;
        }
    }

    /**
     * Returns null when there is no text, which is how executor-only segments look to validate.
     * Every call builds a new SubmitSM, so changes a caller makes to one result do not show up in
     * the next.
     */
    public Message getContent() {
        if(content == null)
            return null;

        Message msg = new SubmitSM();
        msg.setMessage(content);
        setTypes(msg);
        return msg;
    }

    protected void setContent(String content) {
        this.content = content;
    }

    /**
     * Only fields that are set become TLVs: both transport types and charging go in as byte TLVs,
     * and both content types go in as string TLVs.
     */
    private void setTypes(Message msg){
        if(hasTransportType()) msg.setByteTLV(Tag.torvarix_message_transport_type, transportType);
        if(hasContentType()) msg.setStringTLV(Tag.torvarix_message_content_type, contentType);
        if(hasExpectedTransportType()) msg.setByteTLV(Tag.torvarix_expected_message_transport_type, expectedTransportType);
        if(hasExpectedContentType()) msg.setStringTLV(Tag.torvarix_expected_message_content_type, expectedContetType);
        if(hasChargingType()) msg.setByteTLV(Tag.torvarix_charging, charging);
    }

    public Executor getExecutor() {
        return executor;
    }

    /**
     * A null or blank name is a no-op that keeps any earlier executor. The name is trimmed before
     * loading, but executorName keeps the untrimmed string. If init throws, this.executor has
     * already been assigned while executorName has not.
     */
    protected void setExecutor(String executor, Properties initProperties) throws ScenarioInitializationException {
        if (executor != null && executor.trim().length() != 0) {
            try {
                Class executorClass = Class.forName(executor.trim());
                try {
                    // Singleton executors expose a static getInstance()
                    Method getInstance = executorClass.getMethod("getInstance");
                    // getInstance is static, so the target passed to invoke is ignored; a shared
                    // instance returned this way gets init called again for each segment that
                    // names its class.
                    this.executor = (Executor) getInstance.invoke(executorClass);
                } catch (NoSuchMethodException e) {
                    // Used only when there is no getInstance method; it needs an accessible
                    // no-argument constructor.
                    this.executor = (Executor) executorClass.newInstance();
                }
                this.executor.init(initProperties);
                executorName = executor;
            } catch (Exception e) {
                // A ScenarioInitializationException thrown by init is passed on unchanged, while
                // any other failure (class not found, failed cast, reflective access) is wrapped
                // with the trimmed class name.
                if (e instanceof ScenarioInitializationException) {
                    throw (ScenarioInitializationException) e;
                }
                throw new ScenarioInitializationException("Could not initialize Executor \"" + executor.trim() + "\".", e);
            }
        }
    }

    public boolean hasExecutor() {
        return executor != null;
    }

    public boolean hasTransportType() {
        return transportType != null;
    }

    public TransportType getTransportType() {
        return transportType;
    }

    public void setTransportType(TransportType tt) throws IllegalArgumentException {
        this.transportType = tt;
    }

    public boolean hasContentType() {
        return contentType != null;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        if (contentType == null || contentType.trim().length() == 0) {
            return;
        }
        // Stored trimmed, unlike the expected content type, which setExpectedContetType keeps
        // exactly as given.
        this.contentType = contentType.trim();
    }

    public boolean hasExpectedTransportType() {
        return expectedTransportType != null;
    }

    public TransportType getExpectedTransportType() {
        return expectedTransportType;
    }

    public void setExpectedTransportType(TransportType tt) throws IllegalArgumentException {
        this.expectedTransportType = tt;
    }

    public boolean hasExpectedContentType() {
        return expectedContetType != null;
    }

    public String getExpectedContetType() {
        return expectedContetType;
    }

    /**
     * A blank value is ignored and the previous value kept, so once set this field cannot be
     * cleared through this setter.
     */
    public void setExpectedContetType(String expectedContetType) {
        if (expectedContetType == null || expectedContetType.trim().length() == 0) {
            return;
        }
        this.expectedContetType = expectedContetType;
    }

    public boolean hasChargingType() {
        return charging != null;
    }

    public Charging getChargingType() {
        return charging;
    }

    public void setChargingType(Charging v){
        this.charging = v;
    }

    @Override
    public String toString(){
        String result = "SEGMENT:";
        if(hasChargingType()) result += " chrType="+charging+';';
        if (hasTransportType()) result += " trType="+transportType+';';
        if(hasContentType()) result += " ctType="+contentType+';';
        if(hasExpectedTransportType()) result += " nextTrType="+expectedTransportType+';';
        if(hasExpectedContentType()) result += " nextCtType="+expectedContetType+';';
        if (hasExecutor()) {
            result += " executor=" + executorName + "; END_SEGMENT\r\n";
        } else {
            result += "\r\n" + (content == null ? "" : content) + "\r\nEND_SEGMENT\r\n";
        }

        return result;
    }

    /**
     * Returns the first result that applies: a WARNING when both executor and text exist, an ERROR
     * when neither exists or the text is empty, an ERROR when the first segment is too long, and
     * otherwise INFO.
     */
    public ValidationMessage validate(String smeAddress,String scenario,Page page,ScenarioErrorReporter reporter,int index){
        Message msg = getContent();
        if(hasExecutor()){
           if(msg != null) return new ValidationMessage(ValidationMessage.Type.WARNING,
                smeAddress+" scenarios. Scenario #"+scenario+". Page #"+page.getId()+". Segment #"+index+" contains executor and content. Content will be ignored.");
        }else if(msg == null || msg.getMessage() == null || msg.getMessage().length() == 0){
            return new ValidationMessage(ValidationMessage.Type.ERROR,
                smeAddress+" scenarios. Scenario #"+scenario+". Page #"+page.getId()+". Segment #"+index+" does not contain executor and content.");
        }


        // An executor segment with text has already returned its warning, and an executor-only
        // segment has a null msg, so the length check only runs for text-only segments at index 0
        // whose SME address has checking enabled in the reporter.
        if(index == 0 && msg != null && reporter.isCheckFirstSegment(smeAddress)){
          // Four limits are chosen by two tests: UCS2 or not, and whether the page has a shortcut.
          // For example, if getSegmentFirstUnicodeShortcutLength() returns 60, a UCS2 first
          // segment on a shortcut page whose trimmed text has 61 characters returns ERROR, and one
          // with 60 characters passes.
          if(msg.getEncoding() == Encoding.UCS2){
              if(page.hasShortCut()){
                  if(msg.getMessage().trim().length() > reporter.getSegmentFirstUnicodeShortcutLength()) return new ValidationMessage(ValidationMessage.Type.ERROR,
                          smeAddress+" scenarios. Scenario #"+scenario+". Page #"+page.getId()+". First segment constains USC2 characters and length is > "+
                                  reporter.getSegmentFirstUnicodeShortcutLength()+" and page has a shortcut.");
              }else{
                  if(msg.getMessage().trim().length() > reporter.getSegmentFirstUnicodeLength()) return new ValidationMessage(ValidationMessage.Type.ERROR,
                          smeAddress+" scenarios. Scenario #"+scenario+". Page #"+page.getId()+". First segment constains USC2 characters and length is > "+
                                  reporter.getSegmentFirstUnicodeLength()+'.');
              }
          } else if (page.hasShortCut()) {
              // Non-UCS2 text uses the plain limits, which again depend on whether the page has a
              // shortcut.
              if(msg.getMessage().trim().length() > reporter.getSegmentFirstShortcutLength()) return new ValidationMessage(ValidationMessage.Type.ERROR,
                          smeAddress+" scenarios. Scenario #"+scenario+". Page #"+page.getId()+". First segment length is > "+
                                  reporter.getSegmentFirstShortcutLength()+" and page has a shortcut.");
              }else{
                  if(msg.getMessage().trim().length() > reporter.getSegmentFirstLength()) return new ValidationMessage(ValidationMessage.Type.ERROR,
                          smeAddress+" scenarios. Scenario #"+scenario+". Page #"+page.getId()+". First segment length is > "+
                                  reporter.getSegmentFirstLength()+'.');
          }
        }
        // Reached when no earlier check returned, including first segments whose SME address is
        // not checked.
        return new ValidationMessage(ValidationMessage.Type.INFO,smeAddress+" scenarios. Scenario #"+scenario+". Page #"+page.getId()+". Segment #"+index+" validated.");
    }
}
