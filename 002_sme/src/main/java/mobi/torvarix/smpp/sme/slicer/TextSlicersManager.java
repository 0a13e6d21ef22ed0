/*
 * Builds text slicers from configuration properties and picks one for a message by connector name
 * or abonent address. init scans for keys of the form text.slicer.NAME, whose value is a class
 * name, and creates an instance of each. It registers that instance under the comma-separated
 * address masks and connector names given in the companion .masks and .connectors keys. Both
 * lookup methods read the two maps init fills, so init must run first, and a connector assignment
 * beats an address-mask match.
 */
package mobi.torvarix.smpp.sme.slicer;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import mobi.torvarix.smpp.api.MaskMap;
import mobi.torvarix.smpp.api.pdu.data.Address;
import mobi.torvarix.smpp.api.pdu.data.InvalidAddressFormatException;
import mobi.torvarix.smpp.sme.InitializationException;

import org.apache.log4j.Logger;

public class TextSlicersManager {
	
	static Logger logger = Logger.getLogger(TextSlicersManager.class);

    private static final String SLICE_PREFIX = "text.slicer.";
    private static final String SLICE_MASKS_SUFFIX = ".masks";
    private static final String SLICE_CONNECTORS_SUFFIX = ".connectors";

    private MaskMap<ITextSlicer> sliceMasks = new MaskMap<ITextSlicer>();
    private Map<String, ITextSlicer> connector2sliser = new HashMap<String, ITextSlicer>(1); 

    public void init(Properties config) throws InitializationException {
        if (config == null)
            throw new InitializationException("Invalid configuration properties.");
        Set<Map.Entry<Object, Object>> keySet = config.entrySet();
        for (Map.Entry e : keySet) {
            String key = (String) e.getKey();
            // Only keys with no further dot after the prefix define slicers, so text.slicer.x is
            // handled here while text.slicer.x.masks is read only through getProperty.
            if (key.startsWith(SLICE_PREFIX) && (key.substring(SLICE_PREFIX.length()).indexOf('.') == -1)) {
            	String slicerName = key.substring(SLICE_PREFIX.length());
                try {
                	String slicerClass = (String) e.getValue();
                    // The class needs a public no-argument constructor. Any failure here or while
                    // parsing masks is logged at the catch and skips this slicer, but masks
                    // already registered before the failure stay.
                    ITextSlicer slicer = (ITextSlicer) Class.forName(slicerClass).newInstance();
                    slicer.setName(slicerName);
                    // The empty default gives no tokens, so a slicer without masks is reachable
                    // only through its connectors.
                    String masks = config.getProperty(key + SLICE_MASKS_SUFFIX, "");
                    if (masks != null) {
                        StringTokenizer stk = new StringTokenizer(masks, ",");
                        // For example, "a, b" registers two trimmed masks that share the same
                        // slicer instance.
                        while (stk.hasMoreTokens())
                            sliceMasks.put(new Address(stk.nextToken().trim()), slicer);
                    }
                    String connectors = config.getProperty(key + SLICE_CONNECTORS_SUFFIX, "");
                    if (connectors != null) {
                        StringTokenizer stk = new StringTokenizer(connectors, ",");
                        while (stk.hasMoreTokens()) {
                        	String connector = stk.nextToken().trim();
                            // A connector listed under two slicers keeps the last one processed.
                            // Properties iteration follows hash order rather than file order, so
                            // which one wins is not set by the order of the lines.
                            ITextSlicer oldValue = connector2sliser.put(connector, slicer);
                            if (oldValue != null)
                                logger.warn("WARNING! Connector " + connector + " was reassigned from slicer " + oldValue.getName()
                                		+ " to " + slicerName);                                    
                        }
                    }
                    if (logger.isInfoEnabled())
                        logger.info("Initialized TextSlicer:" + slicerName
                        		+ ", class: " + slicerClass
                        		+ ", routeMasks: " + masks
                        		+ ", connectors: " + connectors);
                } catch (Exception ex) {
                	logger.error("Could not initialize TextSlicer: " + slicerName, ex);
                }
            }
        }
    }
    
    public ITextSlicer lookup(String connector, Address abonentAddr) {
        // A connector with an assigned slicer always wins, even when a mask would also match the
        // address. Unassigned or null connectors fall back to the masks.
        if (connector != null && connector2sliser.containsKey(connector))
        	return connector2sliser.get(connector);
    	else if (abonentAddr != null) 
        	return sliceMasks.get(abonentAddr);
    	else
    		return null;
	}
    
    /**
     * The address string is parsed only when no connector matches, so a malformed address throws
     * only on that path.
     */
    public ITextSlicer lookup(String connector, String abonentAddr) throws InvalidAddressFormatException {
        if (connector != null && connector2sliser.containsKey(connector))
        	return connector2sliser.get(connector);
    	else if (abonentAddr != null) 
        	return sliceMasks.get(new Address(abonentAddr));
    	else
    		return null;
	}
}
