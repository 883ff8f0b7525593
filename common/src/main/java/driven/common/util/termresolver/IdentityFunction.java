/*
 * A term resolver that returns the term text itself, so terms compare as strings, with no fixed
 * value set.
 */
package driven.common.util.termresolver;

import java.util.Collection;
import java.util.Collections;

public class IdentityFunction  implements TermResolver{
    @Override
    public java.lang.Comparable apply(String input) {
        return input;
    }
    public Collection<Comparable> values() {
        return Collections.EMPTY_SET;
    }
}
