// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: how a command_status is to be treated.
package mobi.torvarix.smpp.api.types;

/**
 * Classification of an SMPP command_status: success, a failure worth retrying later, or a final failure.
 */
public enum StatusClass {
  OK, Temporary, Permanent
}
