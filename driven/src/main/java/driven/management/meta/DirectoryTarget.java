/*
 * Lists the searchable fields of directory entries; toString returns the stored field name, so URI
 * yields "uri" and a constant can stand in for its key string.
 */
package driven.management.meta;

/**
 * Defines the searchable fields for the Directory repository.
 */
public enum DirectoryTarget
  {
    ID( CascadingFields.ID ),
    URI( "uri" ),
    OWNER( TapFields.OWNER ),
    PROTOCOL( "protocol" ),
    TAP_TYPE( "tapType" ),
    SCHEME_TYPE( "schemeType" ),
    TAG( "tags" );

  final String value;

  private DirectoryTarget( String value )
    {
    this.value = value;
    }

  @Override
  public String toString()
    {
    return value;
    }
  }
