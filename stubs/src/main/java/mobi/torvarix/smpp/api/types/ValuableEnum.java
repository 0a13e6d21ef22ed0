// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: an enum with an int wire value.
package mobi.torvarix.smpp.api.types;

/**
 * An enum constant that stands for an int value on the wire (for example the byte of a TLV).
 */
public interface ValuableEnum {

  /** The wire value of this constant. */
  int getValue();

  /** The constant of the same enum type for the wire value <code>i</code> (null if there is none). */
  @SuppressWarnings("rawtypes")
  Enum enumOf(int i);
}
