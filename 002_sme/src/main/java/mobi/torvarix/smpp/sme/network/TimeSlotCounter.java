package mobi.torvarix.smpp.sme.network;

/**
 *  Классс для подсчета нагрузки на СМПП канал
 * @todo  переделать статистику (non-blocking counter)
 */
public class TimeSlotCounter {

    /**
     * Ring of per-slot counts. The count field is the sum from first to last, and older slots drop
     * out as last wraps onto first.
     */
    private int slot[];
    private int count;
    private int first;
    private int last;
    private int slotRes;
    private long lastTime;


    public TimeSlotCounter(int nsec,
                           int resolution) { // milliseconds per slot
        // nsec=1 and resolution=100 give 10 slots. Fewer than one slot fails at slot[0].
        int slots = nsec*1000/resolution;
        slotRes = resolution;
        slot = new int [slots];
        lastTime = System.currentTimeMillis();
        first = 0;
        last = 0;
        slot[0] = 0;
        count = 0;
    }


    public void inc() {
        inc(1);
    }


    public void inc(int inc) {
        long now = System.currentTimeMillis();
        long hrdif = now - lastTime;
        // Rounded to whole slots: 149 ms at 100 ms per slot is one slot. lastTime advances by
        // whole slots, so the remainder carries over to the next call.
        long diff = (hrdif+slotRes/2)/slotRes;  //round
        if ( diff==0 ) {
            slot[last] += inc;
            count += inc;
            return;
        }

        lastTime += diff*slotRes;
        if ( diff <= slot.length ) { // fill with zeroes entry time-span between last & now
            while ( diff-- != 0 ) { // last should be recalc here
                last++;
                if ( last >= slot.length ) last = 0;
                if ( first == last ) {
                    count -= slot[first]; // drop the oldest slot from the count on rotation
                    first++;
                    if ( first >= slot.length ) first = 0;
                }
                slot[last] = 0;
            }
            count += inc;
            slot[last] += inc;
            return;
        }
        // The gap is longer than the whole ring, so all history has expired.
        first = 0;   // reset entire counter on diff > slot.length
        last = 0;
        slot[0] = inc;
        count = inc;
    }



    public void incDistr(int inc, int maxperslot) {
        inc(0);
        int l = last;
        count += inc;
        // Example: ten slots capped at 100 hold 1000, so a count of 1200 raises the cap to 120.
        if ( count > maxperslot*slot.length ) {
            maxperslot += (count-maxperslot*slot.length)/slot.length;
        }
        // Fills slots backward from last up to the cap, stopping before first; whatever remains
        // goes to last.
        if ( first != last ) do {
            if (inc <= 0) break;
            int v = Math.min(maxperslot-slot[l],inc);
            if ( v > 0 ) {
                slot[l] += v;
                inc -= v;
            }
            if (--l<0) l=slot.length-1;
        } while( l != first );
        slot[last]+=inc;
    }


    public void incEven(int inc) {
        int mps = inc/slot.length;
        if ( mps == 0 ) mps=1;
        incDistr(inc,mps);
    }


    public int get() {
        inc(0);
        return count;
    }


    // return average per _time_ counter for subcounter usage
    public int avg(int timeDiff) {
        inc(0);
        int used = (last-first+slot.length)%slot.length;
        if ( used == 0 ) return 0;
        // Rescales the count from the covered span to timeDiff milliseconds.
        return count*timeDiff/(used*slotRes);
    }


    public int getSlotRes() {
        return slotRes;
    }
}
