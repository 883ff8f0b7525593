/*
 * A term resolver that divides a millisecond value by a unit size taken from
 * PeriodParser.toTypeMillis of the given period. It then adds the period's own length measured in
 * that unit.
 */
package driven.common.util.termresolver;

import driven.common.util.PeriodParser;

import java.util.Collection;
import java.util.Collections;

import org.joda.time.Period;

public class PeriodFunction implements TermResolver {
    private Period termPeriod;
    private long typeMillis;
    private long termUnit;

    public PeriodFunction(Period period) {
        termPeriod = period;
        typeMillis = PeriodParser.toTypeMillis(termPeriod);
        termUnit = PeriodParser.toMillis(period) / typeMillis;
    }

    public Comparable apply(String input) {
        long value = Long.parseLong(input);
        // With typeMillis 1000 and a 5000 ms period, termUnit is 5, so "12000" gives 12 + 5 = 17;
        // integer division drops any remainder.
        return (value / typeMillis) + termUnit;
    }

    public Collection<Comparable> values() {
        return Collections.EMPTY_SET;
    }
}
