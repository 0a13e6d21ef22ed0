// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: an incoming deliver_sm or data_sm.
package mobi.torvarix.smpp.api.pdu;

/**
 * An incoming short message: deliver_sm, or data_sm (see {@link #getType()}). Built by the SMPP client through the
 * wire hooks of {@link Message}.
 */
public class DeliverSM extends Message {

  /** @param dataSm true for a data_sm, false for a deliver_sm */
  public DeliverSM(boolean dataSm) {
    super(dataSm ? "data_sm" : "deliver_sm");
  }
}
