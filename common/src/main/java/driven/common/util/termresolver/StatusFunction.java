/*
 * A term resolver that maps a term to a Status constant ignoring case, and offers every Status as
 * its value set.
 */
package driven.common.util.termresolver;

import driven.common.cascading.Status;

import java.util.Arrays;
import java.util.Collection;

public class StatusFunction implements TermResolver{
    @Override
    public java.lang.Comparable apply(String input) {
        // A name not in Status throws IllegalArgumentException from valueOf.
        return Status.valueOf(input.toUpperCase());
    }
    @Override
    public Collection<Comparable> values() {
        return Arrays.asList(Status.values());
    }
}
