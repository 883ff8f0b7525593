/*
 * A term resolver that parses a term as a long and throws NumberFormatException on non-numeric
 * text.
 */
package driven.common.util.termresolver;

import java.util.Collection;
import java.util.Collections;

public class LongFunction implements TermResolver {
    public Comparable apply(String input) {
        return Long.parseLong(input);
    }
    public Collection<java.lang.Comparable> values() {
        return Collections.EMPTY_SET;
    }
}
