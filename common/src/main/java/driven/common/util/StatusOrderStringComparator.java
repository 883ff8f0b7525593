/*
 * Orders status names by the declaration order of ExpStatus, ignoring case.
 */
package driven.common.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class StatusOrderStringComparator implements Comparator<String> {
    final Map<String, Long> ordinalMap = new HashMap<String, Long>();
    public StatusOrderStringComparator() {
        ExpStatus[] exp = ExpStatus.values();
        long nextOrdinal = 0;

        // Ranks run from 0 for pending through 7 for failed, then 8 to 10 for engaged, finished
        // and all.
        for (ExpStatus e : exp)
            ordinalMap.put(e.toString().toUpperCase(),nextOrdinal++);
    }

    public int compare(String val1, String val2) {
        // "running" (4) against "FAILED" (7) gives a negative result; a name not in ExpStatus
        // gives a null rank and throws NullPointerException.
        return ordinalMap.get(val1.toUpperCase()).compareTo(ordinalMap.get(val2.toUpperCase()));
    }
}
