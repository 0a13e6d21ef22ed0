/*
 * Holds one subscriber's conversational state for a scenario-driven gateway. This state covers the
 * two addresses, the current and last static page, a page history stack, and two attribute maps:
 * the live one and a snapshot from the previous step. The session key is built from the subscriber
 * address and the unified destination address. Validity combines an explicit flag with an optional
 * idle timeout that isValid() checks only when called, measured from lastUsed. Restore and reuse
 * roll attributes back to the snapshot from saveAttibutes() and jump to the page stored under
 * "lastPage". The custom readObject/writeObject pair uses a fixed field order that both sides must
 * keep in step.
 */
package mobi.torvarix.smpp.appgw.session;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

import mobi.torvarix.smpp.api.pdu.data.Address;
import mobi.torvarix.smpp.api.pdu.data.InvalidAddressFormatException;
import mobi.torvarix.smpp.appgw.scenario.Scenario;
import mobi.torvarix.smpp.appgw.scenario.resources.ScenarioResourceBundle;

/**
 * User session
 */

public class Session {

    /**
     * Cleared by expire() or setValid(false); isValid() reports it once the idle timeout has been
     * checked.
     */
    protected boolean isValid;
    protected transient boolean expiring; //guards expire() against reentrant calls
    public static final String TRANSLIT_LANG_ATTRIBUTE_VALUE = "t";
    public static final String RUS_LANG_ATTRIBUTE_VALUE = "r";
    public static final String CURRENT_LANGUAGE_ATTRIBUTE = "CURR_LANG";

    /**
     * Defaults to PHONE for each new session and is written to the stream as an enum object.
     */
    public static enum Initiator { PHONE, NETWORK }

    public static enum Existent { USE, RECREATE, RESTORE }

    /**
     * Marks the session valid but leaves key, addresses and lastUsed unset, so readObject or the
     * setters must fill them.
     */
    public Session(){
        expiring = false;
        isValid = true;
    }

    /**
     * Setting lastUsed to now makes any idle timeout count from creation. The key is derived
     * before the fields are set, straight from the arguments.
     */
    public Session(Address abonent, Address address) {
        this();
        key = createKey(abonent, address);
        lastUsed = System.currentTimeMillis();
        this.abonent = new Address(abonent);
        this.address = new Address(address);
    }

    public Session(Address abonent, Address address, String op, String connectionName) {
        this(abonent, address);
        operator = op;
        connection_name = connectionName;
    }

    private String key, flag;
    private long lastUsed;
    /**
     * Set on every construction and not written by writeObject, so after readObject it holds the
     * time the receiving instance was built.
     */
    Date creationTime = new Date();

    private Initiator initiator=Initiator.PHONE;
    private Address abonent, address;

    private Scenario scenario;
    private String page = null, lastStaticPage = null;
    private Stack<String> pagesStack = new Stack<String>();
    /**
     * Hashtable rejects null keys and values, which is why setAttribute drops them before calling
     * put.
     */
    private Map<Object,Object> attributes = new Hashtable<Object,Object>(1);
    /**
     * Stays null until saveAttibutes() or setAttributePrevStep() creates it; readers check for
     * null first.
     */
    private Map<Object,Object> attributesPreviousStep;
    private boolean restore, usedOldOne, restoreAfterError;

    private String sessionId = null;

    /**
     * Built on first call and cached, so a later change to abonent does not change it. The result
     * is the abonent address, a '.', then creationTime's Date.toString() text.
     */
    public String getSessionId() {
        if(sessionId == null) {
            StringBuilder sb = new StringBuilder(64);
            sb.append(abonent.getAddress()).append('.').append(creationTime);
            sessionId = sb.toString();
        }
        return sessionId;
    }

    /**
     * The subscriber side uses getAddress() while the destination side uses getUnifiedAddress().
     * For example, subscriber address "123" and unified destination "456" give "123>456".
     */
    public static String createKey(Address abonent, Address address) {
        return abonent.getAddress() + '>' + address.getUnifiedAddress();
    }

    /**
     * Public wrappers so callers outside the class hierarchy can drive the protected stream
     * methods.
     */
    public void readObjectData(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        readObject(ois);
    }

    public void writeObjectData(ObjectOutputStream oos) throws IOException {
        writeObject(oos);
    }

    private String EntryPage = null, EntryMessage = null;
    private boolean isRestoreEntryPoint=false;
    private String operator, connection_name, transactionId = "";

    /**
     * Reads fields in exactly the order writeObject writes them. flag appears twice in the stream
     * and the second read wins. An address format error is rethrown as ClassNotFoundException to
     * fit the declared exceptions.
     */
    protected void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException{
        key = (String)stream.readObject();
        flag = (String)stream.readObject();
        lastUsed = stream.readLong();
        initiator = (Initiator)stream.readObject();
        maxInactiveInterval = stream.readLong();
        try
        {
            abonent = new Address((String)stream.readObject());
            address = new Address((String)stream.readObject());
        }
        catch (InvalidAddressFormatException e)
        {
            throw new ClassNotFoundException("Impossible exception", e);
        }
        operator = (String)stream.readObject();
        connection_name = (String)stream.readObject();
        transactionId = (String)stream.readObject();
        // Goes through setPage, so lastStaticPage is updated only if a scenario is already
        // attached. The value read a few steps later replaces it either way.
        setPage((String)stream.readObject());
        pagesStack = (Stack<String>)stream.readObject();
        restore = stream.readBoolean();
        lastStaticPage = (String)stream.readObject();
        flag = (String)stream.readObject();
        int size =0;
        // Each map is preceded by its entry count; a zero count, written for a null or empty map,
        // skips the loop.
        size = stream.readInt();
        if(size>0){
        for(int i=0;i<size;i++)
        {
            // Key and value are read in that order, matching the writer. A pair with a null key or
            // value is silently dropped by setAttribute.
            setAttribute(stream.readObject(), stream.readObject());
        }
        }
        size = stream.readInt();
        if(size>0){
        for(int i=0;i<size;i++)
        {
            // The previous-step map is created on the first pair. With a count of zero it keeps
            // whatever value it had before, null on a new instance.
            setAttributePrevStep(stream.readObject(), stream.readObject());
        }
        }
    }
    
    /**
     * Scenario, creationTime, sessionId, isEnd, the entry page and message fields, usedOldOne and
     * restoreAfterError are not written. Those fields keep their constructor defaults on the
     * reading side.
     */
    protected void writeObject(ObjectOutputStream stream) throws IOException{
        stream.writeObject(key);
        stream.writeObject(flag);
        stream.writeLong(lastUsed);
        stream.writeObject(initiator);
        stream.writeLong(maxInactiveInterval);
        stream.writeObject(abonent.toString());
        stream.writeObject(address.toString());
        stream.writeObject(operator);
        stream.writeObject(connection_name);
        stream.writeObject(transactionId);
        stream.writeObject(page);
        stream.writeObject(pagesStack);
        stream.writeBoolean(restore);
        stream.writeObject(lastStaticPage);
        stream.writeObject(flag);
        // Writing the size first tells the reader how many key/value pairs follow. Every key and
        // value must be serializable, or writeObject throws.
        if(attributes!=null && !attributes.isEmpty()){
            stream.writeInt(attributes.size());
            for(Map.Entry<Object, Object> entry : attributes.entrySet())
            {
                stream.writeObject(entry.getKey());
                stream.writeObject(entry.getValue());
            }
        }else stream.writeInt(0);
        
        if(attributesPreviousStep!=null && !attributesPreviousStep.isEmpty()){
            stream.writeInt(attributesPreviousStep.size());
            for(Map.Entry<Object, Object> entry : attributesPreviousStep.entrySet())
            {
                stream.writeObject(entry.getKey());
                stream.writeObject(entry.getValue());
            }
        }else stream.writeInt(0);
    }

    private boolean isEnd;

    /**
     * Returns -1 if there is no scenario, the page is unknown, or any other exception occurs
     * during the lookup.
     */
    public int getQuestion(){
         try{
             return scenario.getPageById(page).getQuestion();
          }catch(Exception e){
              return  -1;
          }
    }

    /**
     * A negative value disables the idle timeout. Positive values are compared against differences
     * of System.currentTimeMillis(), so they are in milliseconds.
     */
    protected long maxInactiveInterval=-1;

    public void setMaxInactiveInterval(long interval)
    {
        maxInactiveInterval=interval;
    }

    public long getMaxInactiveInterval()
    {
        return maxInactiveInterval;
    }

    /**
     * Returns true while expire() is running. With maxInactiveInterval 60000, a lastUsed 10000 ms
     * ago stays valid, while one 60000 ms ago triggers expire(). Once false, the result stays
     * false until setValid(true).
     */
    public boolean isValid(){
        if (expiring) return true;
        if (!isValid) return false;
        if (maxInactiveInterval>=0){
            long timeNow=System.currentTimeMillis();
            long timeIdle=timeNow-lastUsed;
            if (timeIdle>=maxInactiveInterval) this.expire();
        }
        return this.isValid;
    }

    /**
     * The lock and the expiring flag stop concurrent or nested calls from re-entering. expiring is
     * raised only while isValid is being cleared.
     */
    public void expire(){
        synchronized (this)
        {
            if (expiring)return;
            expiring=true;
            isValid=false;
            expiring=false;
        }
    }

    public void setValid(boolean newValid)
    {
        isValid=newValid;
    }

    public void setLastUsed(long newTime)
    {
        lastUsed=newTime;
    }

    public String getKey() {
        return key;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void updateLastUsed(){
        lastUsed=System.currentTimeMillis();
    }

    public Initiator getInitiator() {
        return initiator;
    }

    public void setInitiator(Initiator initiator) {
        this.initiator = initiator;
    }

    public void setEntryMessage(String id){
        EntryMessage=id;
    }
    public String getEntryMessage(){
        return EntryMessage;
    }

    public void setEntryPage(String id){
        EntryPage=id;
    }
    public String getEntryPage(){
        return EntryPage;
    }

    public boolean isRestoreEntryPoint() {
        return isRestoreEntryPoint;
    }

    public void setRestoreEntryPoint(boolean restoreEntryPoint) {
        isRestoreEntryPoint = restoreEntryPoint;
    }

    /**
     * Clears the entry page and the restore flag but keeps EntryMessage.
     */
    public void restoreEntryPoint(){
        EntryPage=null;
        isRestoreEntryPoint=false;
    }

    public String getScenarioId() {
        return scenario == null ? null : scenario.getId();
    }

    public Address getAbonent() {
        return abonent;
    }

    protected void setAbonent(Address abonent) {
        this.abonent = abonent;
    }
    
    public String getFlag(){
        return flag;
    }
    public void setFlag(String Flag){
        flag=Flag;
    }

    public Address getAddress() {
        return address;
    }

    protected void setAddress(Address address) {
        this.address = address;
    }

    public Scenario getScenario() {
        return scenario;
    }

    protected void setScenario(Scenario scenario) {
        this.scenario = scenario;
    }

    public String getPage() {
        return page;
    }

    public Stack getPagesStack(){
        return pagesStack;
    }

    void setPagesStack(Stack stack){
        pagesStack=stack;
    }

    /**
     * Takes a copy of the live attributes as the previous-step snapshot. It returns the snapshot's
     * string form, or the exception message if copying fails.
     */
    public String  saveAttibutes(){
        try {
            attributesPreviousStep = new Hashtable<Object,Object>(attributes);
        } catch (Exception e) {
            return e.getMessage();
        }
        return  attributesPreviousStep.toString();
    }

    public String attrToString(){
        return attributes.toString();
    }

    /**
     * Replaces the live map with a copy of the snapshot. The current "lastPage" survives only when
     * the snapshot has none. Without a snapshot nothing changes and the method returns null.
     */
    public String useAttributesFromPreviousStep(){
        if (attributesPreviousStep == null)
            return null;
        Object lastPage = getAttribute("lastPage");
        Object previousLastPage = getAttributePrevStep("lastPage");
        attributes = new Hashtable<Object,Object>(attributesPreviousStep);
        if (lastPage != null && previousLastPage == null)
            setAttribute("lastPage",lastPage);
        return  attributes.toString();
    }

    public Object getAttributePrevStep(Object key){
        if (key == null || this.attributesPreviousStep == null)
            return null;
        return attributesPreviousStep.get(key);
    }
    
    public Object setAttributePrevStep(Object key, Object val){
        if (key == null)
            return null;
        if (this.attributesPreviousStep == null)
            attributesPreviousStep = new Hashtable<Object,Object>(1);
        return attributesPreviousStep.put(key, val);
    }

    public boolean isUsedOldOne() {
        return usedOldOne;
    }

    public void setUsedOldOne(boolean usedOldOne) {
        this.usedOldOne = usedOldOne;
    }

    /**
     * When showDialogFeature is true, only the flag is cleared. Otherwise "lastPage" is read
     * before the rollback, so the jump uses the current value; with no "lastPage" the session goes
     * to "MAIN_PAGE".
     */
    public void useOldOne(boolean showDialogFeature){
        usedOldOne = false;
        if (!showDialogFeature) {
            Object lastPage = getAttribute("lastPage");
            if (lastPage != null){
                useAttributesFromPreviousStep();
                setPage(lastPage.toString());
            }
            else setPage("MAIN_PAGE");
        }
    }

    public boolean isFeatureSupportPage()
    {
        // Needs page and scenario to be set. The two named pages count as feature-support pages
        // without a scenario lookup.
        return (page.equals("CONTINUE_OR_FIRST_PAGE") || page.equals("MEDIA_CONTINUE_OR_FIRST_JUMP_PAGE") || scenario.getPageById(page).isErrorPage());
    }

    public boolean isRestoreAfterError() {
        return restoreAfterError;
    }

    public void setRestoreAfterError(boolean restoreAfterError) {
        this.restoreAfterError = restoreAfterError;
    }

    public void restoreAfterError(){
        restoreAfterError = false;
    }

    public void addPageToStack(String page){
        pagesStack.push(page);
    }

    public int getPagesStackSize(){
        return pagesStack.size();
    }

    /**
     * lastStaticPage follows page only when a scenario is attached, knows the page and marks it
     * static. Otherwise the earlier static page is kept.
     */
    public void setPage(String page) {
        this.page = page;
        if (scenario != null && this.page != null && scenario.getPageById(this.page) != null && scenario.getPageById(this.page).isStatic())
            setLastStaticPage();

    }

    public Object getAttribute(Object key) {
        if (key == null)
            return null;
        return attributes.get(key);
    }

    /**
     * A null key or value is ignored and returns null, the same as a put with no previous mapping,
     * so callers cannot tell the two apart.
     */
    public Object setAttribute(Object key, Object val){
        if (key == null || val == null)
            return null;
        return attributes.put(key, val);
    }

    public Object removeAttribute(Object key) {
        if (key == null)
            return null;
        return attributes.remove(key);
    }

    public String toString()
    {
        return toString(false);
    }

    public boolean isRestore() {
        return restore;
    }

    /**
     * Mirrors useOldOne but clears restore instead of usedOldOne.
     */
    public void restore(boolean showDialogFeature) {
        restore = false;
        if (!showDialogFeature) {
            Object lastPage = getAttribute("lastPage");
            if (lastPage != null){
                useAttributesFromPreviousStep();
                setPage(lastPage.toString());
            }
            else setPage("MAIN_PAGE");
        }
    }

    public void clearRestoreAndUsedOldOne() {
        usedOldOne = false;
        restore = false;
    }

    protected void setRestore(boolean restore) {
        this.restore = restore;
    }

    public String getLastStaticPage() {
        return lastStaticPage;
    }

    private void setLastStaticPage() {
        lastStaticPage = page;
    }

    
    public String getConnectionName(){
        return connection_name;
    }
    public void setConnectionName(String connection_name){
        this.connection_name=connection_name;
    }

    public String getOperatorName(){
        return operator;
    }
    public void setOperatorName(String operator){
        this.operator=operator;
    }

    /**
     * Sets lastStaticPage directly, without the static-page check that setPage applies.
     */
    public void setLastStaticPageSerialized(String staticPage)
    {
        lastStaticPage=staticPage;    
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public boolean isEnd() {
        return isEnd;
    }

    public void setEnd(boolean end) {
        isEnd = end;
    }

    /**
     * Returns null when there is no scenario or the lookup throws.
     */
    public ScenarioResourceBundle getResourceBundle(String id) {
        try {
            return scenario.getResourcesBundle(id);
        }catch (Exception e){
            return null;
        }        
    }

    /**
     * Without a scenario attached, sc is null.
     */
    public String toString(boolean withAttributes){
        StringBuilder sb = new StringBuilder(512);
        sb.append(" sc: ").append(getScenarioId());
        sb.append(" pg: ").append(page);
        sb.append(" lastpg: ").append(lastStaticPage);
        sb.append(" con: ").append(connection_name);
        sb.append(" op: ").append(operator);
        sb.append(" rest: ").append(restore ? "yes":"no");
        sb.append(" pgs: ").append(pagesStack.toString());
        // Entries are appended as key=value followed by a comma. The non-empty check guarantees
        // one trailing comma, which deleteCharAt removes before the closing parenthesis.
        if(withAttributes && attributes != null && !attributes.isEmpty()) {
            sb.append(" attrs: (");
            for(Map.Entry<Object, Object> entry : attributes.entrySet()) {
                sb.append(entry.getKey()).append('=').append(entry.getValue()).append(',');
            }
            sb.deleteCharAt(sb.length()-1);
            sb.append(')');
        }
        return sb.toString();
    }

}
