package mobi.torvarix.smpp.appgw.types;

import mobi.torvarix.smpp.api.types.ValuableEnum;

/**
 * The values are bit flags, so several directives can be combined in one int and tested with
 * isSet.
 */
public enum DialogDirective implements ValuableEnum{
    None(0)/*No one directive*/, Close(1)/*Close current session*/, BackToStart(2)/*Move to the first page*/, JumpToPage(4)/*Page is targeted - that is siteName, pageName set*/;
    int value;
    private static final int MAX_ID = JumpToPage.value;
    /**
     * The array has slots 0 to 4. Slot 3 is never filled, so valueOf(3) returns null rather than
     * None.
     */
    private static DialogDirective[] map = new DialogDirective[MAX_ID+1];
    static {
        for (DialogDirective t:DialogDirective.values()) {
            map[t.value]=t;
        }
    }

    DialogDirective (int v) {
        this.value = v;
    }

    public int getValue() {
        return value;
    }

    public Enum enumOf(int i) {
        return valueOf(i);
    }

    /**
     * None has value 0, so it never reports as set.
     */
    public boolean isSet(int checkVal) {
        return (checkVal & value) != 0;
    }

    /**
     * parses int value into the directive set
     * @param val value to parse info dir-s
     * @return directive constant
     */
    public static DialogDirective valueOf(int val) {
        DialogDirective t = None;
        // Negative or too-large values give None.
        if (val>= 0 && val <= MAX_ID) {
            t = map[val];
        }
        return t;
    }

}
