/*
 * Pairs a Joda Period with a DurationDef naming the StatusTime at which the span begins and ends.
 * It converts to and from a three-string list, and JSON builds it through the annotated
 * constructor. The JsonIgnore getters are kept out of the JSON form.
 */
package driven.common.datamodel.scope;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Period;

public class DurationPeriod
  {
  /**
   * Shared instance with no period. Whether isEmpty reports true for it depends on
   * DurationDef.NULL reporting itself empty.
   */
  public static DurationPeriod NULL = new DurationPeriod( null, DurationDef.NULL );

  /**
   * Expects the layout toStrings produces: an ISO-8601 period, then the begin and end StatusTime
   * names, e.g. [PT1H, started, finished]. A malformed period, or a name that does not exactly
   * match a constant, makes parsing throw.
   */
  public static DurationPeriod fromStrings( List<String> durationPeriodStrings )
    {
    Period p = Period.parse( durationPeriodStrings.get( 0 ) );
    StatusTime stStart = StatusTime.valueOf( durationPeriodStrings.get( 1 ) );
    StatusTime stEnd = StatusTime.valueOf( durationPeriodStrings.get( 2 ) );

    return new DurationPeriod( p, new DurationDef( stStart, stEnd ) );
    }

  @JsonIgnore
  public List<String> toStrings()
    {
    List<String> ret = new ArrayList<String>();
    ret.add( period.toString() );
    ret.add( durationDef.getBegin().name() );
    ret.add( durationDef.getEnd().name() );

    return ret;
    }

  private final Period period;
  private final DurationDef durationDef;

  @JsonCreator
  public DurationPeriod( @JsonProperty("period") Period period, @JsonProperty("durationDef") DurationDef durationDef )
    {
    this.period = period;
    this.durationDef = durationDef;
    }

  public Period getPeriod()
    {
    return period;
    }

  @JsonIgnore
  public long getPeriodMillis()
    {
    // A missing period counts as zero length.
    if( period == null )
      return 0;

    // Converts using standard field lengths, so PT1H30M gives 5,400,000. A period holding years or
    // months cannot be converted this way, and Joda throws.
    return period.toStandardDuration().getMillis();
    }

  public DurationDef getDurationDef()
    {
    return durationDef;
    }

  @JsonIgnore
  public boolean isEmpty()
    {
    return period == null && durationDef.isEmpty();
    }

  @Override
  public boolean equals( Object object )
    {
    if( this == object )
      return true;
    if( object == null || getClass() != object.getClass() )
      return false;

    DurationPeriod that = (DurationPeriod) object;

    // Period equality compares each field as written, so PT60M and PT1H are not equal even though
    // both last an hour.
    if( durationDef != null ? !durationDef.equals( that.durationDef ) : that.durationDef != null )
      return false;
    if( period != null ? !period.equals( that.period ) : that.period != null )
      return false;

    return true;
    }

  @Override
  public int hashCode()
    {
    int result = period != null ? period.hashCode() : 0;
    result = 31 * result + (durationDef != null ? durationDef.hashCode() : 0);
    return result;
    }

  @Override
  public String toString()
    {
    final StringBuilder sb = new StringBuilder();
    sb.append( "DurationPeriod" );
    sb.append( "{period=" ).append( period );
    sb.append( ", durationDef=" ).append( durationDef );
    sb.append( '}' );
    return sb.toString();
    }
  }
