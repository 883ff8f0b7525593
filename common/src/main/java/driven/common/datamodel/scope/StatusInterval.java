/*
 * Holds one StatusTime with an optional start and end timestamp. JSON builds it through the
 * annotated constructor, and it compares by all three values.
 */
package driven.common.datamodel.scope;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class StatusInterval
  {
  private final StatusTime statusTime;
  /**
   * Boxed so that either bound may be absent. equals and hashCode treat two nulls as matching.
   */
  private final Long startTime;
  private final Long endTime;

  @JsonCreator
  public StatusInterval( @JsonProperty("statusTime") StatusTime statusTime, @JsonProperty("startTime") Long startTime, @JsonProperty("endTime")  Long endTime )
    {
    this.statusTime = statusTime;
    this.startTime = startTime;
    this.endTime = endTime;
    }

  public StatusTime getStatusTime()
    {
    return statusTime;
    }

  public Long getStartTime()
    {
    return startTime;
    }

  public Long getEndTime()
    {
    return endTime;
    }

  @Override
  public boolean equals( Object object )
    {
    if( this == object )
      return true;
    // Using instanceof rather than an exact class check lets a subclass instance compare equal on
    // these three fields.
    if( !( object instanceof StatusInterval ) )
      return false;

    StatusInterval that = (StatusInterval) object;

    if( endTime != null ? !endTime.equals( that.endTime ) : that.endTime != null )
      return false;
    if( startTime != null ? !startTime.equals( that.startTime ) : that.startTime != null )
      return false;
    // Enum constants are singletons, so an identity comparison is enough and also handles null.
    if( statusTime != that.statusTime )
      return false;

    return true;
    }

  @Override
  public int hashCode()
    {
    int result = statusTime != null ? statusTime.hashCode() : 0;
    result = 31 * result + ( startTime != null ? startTime.hashCode() : 0 );
    result = 31 * result + ( endTime != null ? endTime.hashCode() : 0 );
    return result;
    }

  @Override
  public String toString()
    {
    return "StatusInterval{" +
      "statusTime=" + statusTime +
      ", startTime=" + startTime +
      ", endTime=" + endTime +
      '}';
    }
  }
