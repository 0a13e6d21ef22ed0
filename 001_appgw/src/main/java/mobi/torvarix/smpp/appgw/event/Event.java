/*
 * Carries one event as an integer type code plus the trimmed abonent string it concerns, while the
 * nested Type enum names the built-in codes 0 to 4 and maps a code back to its constant. Both
 * constructors reject a null or blank abonent with InvalidEventException, and the int constructor
 * also accepts positive codes beyond the enum, which toString then reports by number.
 */
package mobi.torvarix.smpp.appgw.event;

public class Event 
{
  private int     type      = 0;
  private String  abonent   = null; /* владелец сессии */

  public enum Type 
  {
    SESSION_CREATED(0, "Session created"),
    SESSION_ENDED(1, "Session ended"),
    SESSION_EXPIRED(2, "Session expired"),
    INVALID_COMMAND(3, "Invalid command"),
    SESSION_EXPIRED_ON_FIRST_PAGE(4, "Session expired on thirst page");

    /**
     * The lookup table below is sized MAX_ID+1, so a constant whose value exceeded the last one's
     * would make the static block fail with an index error.
     */
    private static final int MAX_ID = SESSION_EXPIRED_ON_FIRST_PAGE.value;

    int value;
    String text;

    Type(int value, String text) {
      this.value = value;
      this.text = text;
    }

    public String getText() {
      return text;
    }
    public int getValue() {
      return value;
    }

    private static Type map[] = new Type[MAX_ID+1];
    static {
      for (Type t : Type.values()) {
        map[t.value] = t;
      }
    }

    /**
     * Returns null rather than throwing for codes outside 0..MAX_ID, e.g. valueOf(7); toString
     * relies on that null.
     */
    public static Type valueOf(int val) {
      Type t = null;
      if (val >= 0 && val <= MAX_ID) t = map[val];
      return t;
    }

  }

  public Event(Type type, String abonent) throws InvalidEventException {
    this.type = type.getValue();
    if (abonent == null || abonent.trim().length() == 0) {
      throw new InvalidEventException("Invalid event. Abonent not specified.");
    }
    this.abonent = abonent.trim();
  }

  public Event(int type, String abonent) throws InvalidEventException 
  {
    // Only negative codes are refused here; a code such as 7 is kept even though Type has no
    // constant for it.
    if(type < 0) throw new InvalidEventException("Event type is negative"+type);
    this.type = type;

    if(abonent == null || abonent.trim().length() == 0) {
      throw new InvalidEventException("Invalid event. Abonent not specified.");
    }

    this.abonent = abonent.trim();
  }

  public int getType() {
    return type;
  }

  public String getAbonent() {
    return abonent;
  }

  public String toString() 
  {
    StringBuilder sb = new StringBuilder(128);

    // For a known code the enum name is printed, not its text, e.g. type 1 with abonent "123"
    // gives SESSION_ENDED. Abonent #123.
    Type et = Type.valueOf(type);
    if(et == null) {
      sb.append("Custiom event ").append(type);
    } else {
      sb.append(et);
    }
    sb.append(". Abonent #").append(abonent);    
    return sb.toString();
  }

}
