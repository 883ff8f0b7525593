/*
 * Names a duration by its begin and end status times and derives the stats field that stores it.
 * When either end is missing it falls back to the plain duration field. NULL has neither end,
 * which is the case isEmpty reports.
 */
package driven.common.datamodel.scope;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import driven.management.meta.StatsFields;

/** The two status times whose difference is a duration; its field is e.g. pendingTimeFinishedTime. */
public class DurationDef
  {
  public static final DurationDef NULL = new DurationDef( null, null );

  private final StatusTime begin;
  private final StatusTime end;

  @JsonCreator
  public DurationDef( @JsonProperty("begin") StatusTime begin, @JsonProperty("end") StatusTime end )
    {
    this.begin = begin;
    this.end = end;
    }

  public StatusTime getBegin()
    {
    return begin;
    }

  public StatusTime getEnd()
    {
    return end;
    }

  @JsonIgnore
  public boolean isEmpty()
    {
    return begin == null && end == null;
    }

  @JsonIgnore
  public String getDurationField()
    {
    if( begin == null || end == null )
      return StatsFields.DURATION;

    // Joins the two fields in camel case: begin field pendingTime and end field finishedTime give
    // pendingTimeFinishedTime.
    return begin.field + Character.toUpperCase( end.field.charAt( 0 ) ) + end.field.substring( 1 );
    }

  @Override
  public boolean equals( Object object )
    {
    if( this == object )
      return true;
    if( object == null || getClass() != object.getClass() )
      return false;

    DurationDef that = (DurationDef) object;

    // Compares both ends by reference. hashCode agrees with this because it combines the ends' own
    // hash codes.
    return begin == that.begin && end == that.end;
    }

  @Override
  public int hashCode()
    {
    int result = begin != null ? begin.hashCode() : 0;
    result = 31 * result + ( end != null ? end.hashCode() : 0 );
    return result;
    }

  @Override
  public String toString()
    {
    return "DurationDef{begin=" + begin + ", end=" + end + '}';
    }
  }
