package driven.management.meta;

/**
 * Defines the searchable fields for the Graph repository.
 */
public enum GraphTarget
  {
    /**
     * The only searchable field, reusing the scope id mapping from CascadingFields.
     */
    ID( CascadingFields.ID );

  final String value;

  private GraphTarget( String value )
    {
    this.value = value;
    }

  @Override
  public String toString()
    {
    return value;
    }
  }
