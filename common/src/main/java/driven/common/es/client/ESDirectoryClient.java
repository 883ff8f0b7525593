/*
 * Finds the ids of the tap children of a set of flows by running one directory search over the
 * cascading index alias.
 */
package driven.common.es.client;

import driven.common.es.DirectoryFilter;
import driven.common.es.index.cascading.CascadingIndex;
import driven.common.es.query.DirectoryQuery;
import driven.management.meta.CascadingFields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.elasticsearch.client.Client;

/** Queries the directory of taps (data sources and sinks) kept in the cascading index. */
public class ESDirectoryClient extends ESClient
  {
  public ESDirectoryClient( Client client )
    {
    super( CascadingIndex.ALIAS, client );
    }

  public Set<String> findTapChildIDsFromFlowIDs( Collection<String> flowIds )
    {
    // No flows means no search is run, and a fresh empty set comes back.
    if( flowIds.isEmpty() )
      return new HashSet<String>();

    // Only the ID field is requested, because only the ids are read from the response.
    DirectoryQuery query = new DirectoryQuery( new ArrayList<String>( flowIds ), new String[]{CascadingFields.ID} );

    return getIDsFromResponse( executeAction( new DirectoryFilter( query ).createSearch( this ) ) );
    }
  }
