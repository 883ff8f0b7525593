/*
 * Chains comparators so that later ones only break ties left by earlier ones; construction takes
 * two and add appends more at lowest priority.
 */
package driven.common.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GroupingComparator<T> implements Comparator<T> {
    private final List<Comparator<T>> comparators = new ArrayList();


    public GroupingComparator(Comparator<T> first, Comparator<T> second) {
        comparators.add(first);
        comparators.add(second);
    }

    public void add(Comparator<T> comparator) {
        comparators.add(comparator);
    }

    /**
     * Returns the first non-zero result, so a name comparator followed by an age comparator
     * decides by age only when names are equal; returns zero when every comparator ties.
     */
    public int compare(T t1, T t2) {
        int returnVal = 0;
        for (Comparator comparator : comparators) {
            returnVal = comparator.compare(t1, t2);
            if (returnVal != 0)
                break;
        }
        return returnVal;
    }


}
