/*
 * Rewrites the connector choice and source address of SMPP messages using rules read once, at
 * construction, from a classpath resource named after the simple class name plus ".config". Each
 * rule line becomes a pair of ConnectorItem values held in a HashMap. The key is the original
 * side: connector name, source address as Address renders it, and SMS or USSD type. The value is
 * the mapped target. getConnector builds the same kind of key from a message and, on a hit,
 * changes the message in place and returns the target connector name. When no rules load, the map
 * is set to null and every lookup returns the given name unchanged.
 */
package mobi.torvarix.smpp.sme.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.pdu.data.Address;
import mobi.torvarix.smpp.api.pdu.data.InvalidAddressFormatException;
import mobi.torvarix.smpp.api.types.Tag;

import org.apache.log4j.Logger;

/**
 * ConnectorsMapping implements mapping
 * of connectors and source address
 */
public class ConnectorsMapping {

  private static final Logger logger = Logger.getLogger(ConnectorsMapping.class);

  /**
   * Maps original key to mapped target; null when loading produced no rules, which getConnector
   * treats as no mapping without building a key.
   */
  private Map<ConnectorItem, ConnectorItem> mapping = null;

  public ConnectorsMapping() {
    init();
  }

  private void init() {
    // For this class the resource is "ConnectorsMapping.config"; getClass() returns the runtime
    // class, so a subclass would look up its own simple name instead.
    String configFileName = getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1) + ".config";
    if (logger.isInfoEnabled()) {
      logger.info("Loading ConnectorsMapping configuration from \"" + configFileName + "\" file ...");
    }
    mapping = new HashMap<ConnectorItem, ConnectorItem>(1);
    String line = null;
    BufferedReader br = null;
    try {
      // Resolved through the class loader with no package path, so the file must sit at the
      // classpath root.
      InputStream is = getClass().getClassLoader().getResourceAsStream(configFileName);
      if(is != null) {
        br = new BufferedReader(new InputStreamReader(is));

        while ((line = br.readLine()) != null) {
          // Blank lines and lines whose trimmed text starts with '#' are comments; they are only
          // echoed at debug level.
          if (line.trim().length() == 0 || line.trim().startsWith("#")) {
            if (logger.isDebugEnabled()) {
              logger.debug(line);
            }
            continue;
          }
          parseConfigLine(line.trim());
        }
        if (logger.isInfoEnabled()) {
          logger.info("ConnectorsMapping configuration loaded.");
        }
      } else {
        logger.warn("Could not load ConnectorsMapping configuration: \"" + configFileName + "\" file not found");
      }
    } catch (Exception e) {
      // Any failure while reading ends the loop; rules parsed before it stay in the map.
      logger.error("Could not load configuration.", e);
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) {
          logger.warn("Could not close configuration reader.", e);
        }
      }
      // Runs after a failure as well, so a partly filled map is kept while an empty one becomes
      // null.
      if (mapping.isEmpty()) mapping = null;
    }
  }

  /**
   * Splits a rule at the first "->": the text before it is the original connector and the text
   * after it the mapped one. For example, "(A,x,SMS) -> (B,y,sms,yes)" sends connector A with
   * source x on SMS to connector B with source y and removes the transaction id, provided Address
   * accepts x and y. Malformed rules are logged and skipped rather than aborting the load.
   */
  private void parseConfigLine(String line) {
    int index = line.indexOf("->");
    if (index == -1) {
      logger.warn("Wrong rule: " + line);
      return;
    }
    try {
      ConnectorItem original = parseConnectorConfiguration(line.substring(0, index).trim());
      ConnectorItem mapped = parseConnectorConfiguration(line.substring(index + 2).trim());

      // A rule that would turn an SMS key into a USSD target, or the reverse, is rejected.
      if (mapped.getType() != original.getType()) {
        logger.warn("Wrong rule: " + line + " the TYPE of mapped connector not equals to the TYPE of original connector.");
        return;
      }
      // The lookup key in getConnector carries no suppress flag, so the original side is stored
      // without one.
      mapping.put(new ConnectorItem(original.getName(), original.getAddress(), original.getType()), mapped);
      if (logger.isInfoEnabled()) {
        logger.info("Rule parsed: original connector: " + original.toString() + "; mapped connector: " + mapped.toString());
      }
    } catch (IllegalArgumentException e) {
      logger.warn("Wrong rule: " + line, e);
    }

  }

  /**
   * Expects "(name,address,type)" with an optional fourth suppress flag. Nine characters is the
   * shortest possible form, e.g. "(a,b,SMS)": two parentheses, two commas, a one-character name
   * and address and a three-letter type. StringTokenizer drops empty fields, so "(a,,SMS)" yields
   * two tokens and is rejected.
   */
  private static ConnectorItem parseConnectorConfiguration(String configuration) throws IllegalArgumentException {
    if (!configuration.startsWith("(") || !configuration.endsWith(")") || configuration.length() < 9) {
      throw new IllegalArgumentException("Wrong connector configuration: " + configuration);
    }
    StringTokenizer st = new StringTokenizer(configuration.substring(1, configuration.length() - 1), ",");
    if (st.countTokens() != 3 && st.countTokens() != 4) {
      throw new IllegalArgumentException("Wrong connector configuration: " + configuration);
    } else {
      try {
        // The address is stored as Address renders it, the same form getConnector takes from the
        // message's source address, so keys compare on one representation; a string Address
        // refuses fails the rule.
        return new ConnectorItem(
            st.nextToken().trim(),
            new Address(st.nextToken().trim()).toString(),
            st.nextToken().trim(),
            st.hasMoreTokens() ? st.nextToken().trim() : null);
      } catch (Throwable e) {
        // Any error from Address, the type lookup or the ConnectorItem checks is turned into
        // IllegalArgumentException, which parseConfigLine logs as a wrong rule.
        throw new IllegalArgumentException("Wrong connector configuration: " + configuration + " Reason: " + e.getMessage());
      }
    }
  }

  /**
   * Add info about selected connector (and replace source address) into the SMPP message based on original connector name
   * and based on info and source address in message itself.
   * @param originalConnectorName - the name of original (automatically selected by client) SMSC-connection name
   * @param msg - SMPP message
   * @return the name of connection that mapped to original connection or name of original connection if mapping hasn't found.
   */
  public String getConnector(String originalConnectorName, Message msg) {
    // With no rules loaded nothing is looked up and the message is left untouched.
    if (mapping == null) {
      return originalConnectorName;
    }

    ConnectorItem original = null;
    try {
      // The key type is USSD when the message carries a USSD service operation and SMS otherwise;
      // the three-argument constructor leaves the suppress flag false, matching the stored keys.
      original = new ConnectorItem(originalConnectorName, msg.getSourceAddress().toString(), msg.hasUssdServiceOp() ? Type.USSD : Type.SMS);
    } catch (IllegalArgumentException e) {                                
      // A null connector name or null source address text makes the constructor throw; the message
      // then passes through unchanged.
      logger.warn("Could not construct ConnectorItem object.", e);
      return originalConnectorName;
    }

    ConnectorItem result = mapping.get(original);
    if (logger.isDebugEnabled()) {
      logger.debug("For " + original.toString() + (result == null ? " mapping not found" : " selected " + result.toString()));
    }
    if (result != null) {

      // Only the target's flag is used here, because the original side's fourth field is dropped
      // when the rule is stored.
      if (result.isSuppressTransactionId()) {
        msg.removeTLV(Tag.torvarix_transaction_id);
      }

      // The message is changed in place: the TLV removal above and this source address both take
      // effect before the mapped name is returned.
      try {
        msg.setSourceAddress(result.getAddress());
      } catch (InvalidAddressFormatException e) {
        //impossible situation: valid address already checked!
        throw new IllegalArgumentException("Impossible exception", e);
      }
      return result.getName();
    }
    return originalConnectorName;
  }


  /**
   * Traffic kind of a rule; the key's kind comes from the message and must match the target's.
   */
  enum Type {SMS, USSD}

  /**
   * Value used both as map key and as rule target. equals covers type, address, name and suppress
   * flag, while hashCode leaves the flag out, so items that are equal still hash alike.
   */
  static class ConnectorItem {

    private Type type = Type.SMS;
    private String name = null;
    private String address = null;
    private boolean suppressTransactionId = false;

    /**
     * Parses the type case-insensitively, so "sms" and "Sms" both become SMS; Type.valueOf throws
     * IllegalArgumentException for any other word. The suppress flag is set only by "yes" or
     * "true" in any case, or exactly "1"; anything else, or null, leaves it false.
     */
    public ConnectorItem(String name, String address, String type, String suppressTransactionId) throws IllegalArgumentException {

      if (name == null) {
        throw new IllegalArgumentException("Illegal name value: NULL");
      }
      this.name = name;

      if (address == null) {
        throw new IllegalArgumentException("Illegal address value: NULL");
      }
      //address is expected to be valid
      this.address = address;

      if (type == null) {
        throw new IllegalArgumentException("Illegal type value: NULL");
      }
      this.type = Type.valueOf(type.toUpperCase());
      if (this.type == null) {
        throw new IllegalArgumentException("Illegal type value: " + type);
      }

      if (suppressTransactionId != null) {
        if (suppressTransactionId.equalsIgnoreCase("yes") || suppressTransactionId.equalsIgnoreCase("true") || suppressTransactionId.equals("1")) {
          this.suppressTransactionId = true;
        }
      }
    }

    /**
     * Builds a lookup key: type is checked first, then name, then address, and the suppress flag
     * stays false.
     */
    public ConnectorItem(String name, String address, Type type) throws IllegalArgumentException {

      if (type == null) {
        throw new IllegalArgumentException("Illegal type value: NULL");
      }
      this.type = type;

      if (name == null) {
        throw new IllegalArgumentException("Illegal name value: NULL");
      }
      this.name = name;

      if (address == null) {
        throw new IllegalArgumentException("Illegal address value: NULL");
      }
      //address is expected to be valid
      this.address = address;
    }


    public Type getType() {
      return type;
    }

    public String getName() {
      return name;
    }

    public String getAddress() {
      return address;
    }

    public boolean isSuppressTransactionId() {
      return suppressTransactionId;
    }

    public boolean equals(Object o) {

      if (!(o instanceof ConnectorItem)) {
        return false;
      }

      ConnectorItem connectorItem = (ConnectorItem) o;

      // This debug line runs on every comparison the HashMap makes during a lookup.
      if(logger.isDebugEnabled()) logger.debug("Compare " + this.toString() + " with " + connectorItem.toString() + "...");

      if (this.type != connectorItem.type) {
        return false;
      }
      if (!this.address.equals(connectorItem.address)) {
        return false;
      }
      if (!this.name.equals(connectorItem.name)) {
        return false;
      }
      if (this.suppressTransactionId != connectorItem.suppressTransactionId) {
        return false;
      }
      return true;
    }

    public int hashCode() {
      return type.hashCode() +
             29 * address.hashCode() +
             29 * name.hashCode();
    }

    public String toString() {
      // Renders as (name,address,TYPE,flag), e.g. (A,x,SMS,false), the form seen in the rule and
      // lookup logs.
      return '(' + name + ',' + address + ',' + type + ',' + Boolean.toString(suppressTransactionId) + ')';
    }

  }


}
