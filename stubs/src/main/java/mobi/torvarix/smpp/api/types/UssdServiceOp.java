// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: values of the ussd_service_op TLV.
package mobi.torvarix.smpp.api.types;

/**
 * The ussd_service_op values of SMPP 3.4, plus {@link #SMS}, a pseudo-value for "no USSD operation" that is never
 * put on the wire (its value is -1).
 */
public enum UssdServiceOp {
  PSSDInd(0), PSSRInd(1), USSRReq(2), USSNReq(3),
  PSSDResp(16), PSSRResp(17), USSRConf(18), USSNConf(19),
  SMS(-1);

  private final int value;

  UssdServiceOp(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /** The constant for a value, null if there is none. */
  public static UssdServiceOp valueOf(int value) {
    for (UssdServiceOp op : values())
      if (op.value == value)
        return op;
    return null;
  }
}
