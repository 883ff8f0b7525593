/*
 * Lists the searchable scope fields, each mapped to a key from CascadingFields, InfoFields or
 * StatsFields except COUNTER, whose key is the literal "counter"; toString returns that key.
 */
package driven.management.meta;

/**
 * Defines the searchable fields for the Scope repository.
 */
public enum ScopeTarget
  {
    ID( CascadingFields.ID ),
    TYPE( CascadingFields.TYPE ),
    NAME( CascadingFields.NAME ),
    OWNER( CascadingFields.OWNER ),
    TAGS( InfoFields.TAGS ),
    STATUS( StatsFields.STATUS ),
    DURATION( StatsFields.DURATION ),
    CAUSE( StatsFields.FAILED_CAUSE ),
    COUNTER( "counter" );

  final String value;

  private ScopeTarget( String value )
    {
    this.value = value;
    }

  @Override
  public String toString()
    {
    return value;
    }
  }
