/*
 * Pairs a duration definition with optional lower and upper period bounds and converts the bounds
 * to milliseconds.
 */
package driven.common.datamodel.scope;

import driven.common.util.PeriodParser;

import org.joda.time.Period;

/** A range of durations, either end open, measured between the status times of a DurationDef. */
public class DurationInterval
  {
  public static final DurationInterval NULL = new DurationInterval( DurationDef.NULL, null, null );

  private final DurationDef durationDef;
  private final Period begin;
  private final Period end;

  public DurationInterval( DurationDef durationDef, Period begin, Period end )
    {
    this.durationDef = durationDef;
    this.begin = begin;
    this.end = end;
    }

  public DurationDef getDurationDef()
    {
    return durationDef;
    }

  public Period getBegin()
    {
    return begin;
    }

  public Period getEnd()
    {
    return end;
    }

  /**
   * Converts through the period's standard duration, so 2h gives 7200000. An open bound is null
   * and cannot be converted, so check getBegin or getEnd first.
   */
  public long getBeginMillis()
    {
    return PeriodParser.toMillis( begin );
    }

  public long getEndMillis()
    {
    return PeriodParser.toMillis( end );
    }
  }
