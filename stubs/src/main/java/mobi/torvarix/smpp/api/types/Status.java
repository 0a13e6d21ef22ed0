// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: SMPP 3.4 command_status values.
package mobi.torvarix.smpp.api.types;

/**
 * The command_status values of SMPP 3.4 (names without the ESME_R prefix); {@link #Unrecognized} stands for any code
 * not in the table.
 */
public enum Status {
  OK(0x00),
  INVMSGLEN(0x01),
  INVCMDLEN(0x02),
  INVCMDID(0x03),
  INVBNDSTS(0x04),
  ALYBND(0x05),
  INVPRTFLG(0x06),
  INVREGDLVFLG(0x07),
  SYSERR(0x08),
  INVSRCADR(0x0A),
  INVDSTADR(0x0B),
  INVMSGID(0x0C),
  BINDFAIL(0x0D),
  INVPASWD(0x0E),
  INVSYSID(0x0F),
  CANCELFAIL(0x11),
  REPLACEFAIL(0x13),
  MSGQFUL(0x14),
  INVSERTYP(0x15),
  INVNUMDESTS(0x33),
  INVDLNAME(0x34),
  INVDESTFLAG(0x40),
  INVSUBREP(0x42),
  INVESMCLASS(0x43),
  CNTSUBDL(0x44),
  SUBMITFAIL(0x45),
  INVSRCTON(0x48),
  INVSRCNPI(0x49),
  INVDSTTON(0x50),
  INVDSTNPI(0x51),
  INVSYSTYP(0x53),
  INVREPFLAG(0x54),
  INVNUMMSGS(0x55),
  THROTTLED(0x58),
  INVSCHED(0x61),
  INVEXPIRY(0x62),
  INVDFTMSGID(0x63),
  RX_T_APPN(0x64),
  RX_P_APPN(0x65),
  RX_R_APPN(0x66),
  QUERYFAIL(0x67),
  INVOPTPARSTREAM(0xC0),
  OPTPARNOTALLWD(0xC1),
  INVPARLEN(0xC2),
  MISSINGOPTPARAM(0xC3),
  INVOPTPARAMVAL(0xC4),
  DELIVERYFAILURE(0xFE),
  UNKNOWNERR(0xFF),
  /** Any code that is not in the table; its own code is -1. */
  Unrecognized(-1);

  private final int status;

  Status(int status) {
    this.status = status;
  }

  /** The numeric command_status. */
  public int getStatus() {
    return status;
  }

  /** The constant for a command_status code, {@link #Unrecognized} for a code not in the table. */
  public static Status valueOf(int code) {
    for (Status s : values())
      if (s.status == code && s != Unrecognized)
        return s;
    return Unrecognized;
  }
}
