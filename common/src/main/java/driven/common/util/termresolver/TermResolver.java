/*
 * Converts a term string into a comparable value and lists the values it can produce, or an empty
 * collection when they are open-ended.
 */
package driven.common.util.termresolver;

import java.util.Collection;

public interface TermResolver {
    Comparable apply(String term);
    Collection<Comparable> values();
}
