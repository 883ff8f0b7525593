/*
 * Finds and deletes Key documents that belong to an entity, matched on the entityId field.
 * forIdentity pages through the search that findKeysForIdentity builds and keeps every hit.
 * deleteFor removes all keys of an entity in one delete-by-query. Searches go to the alias, while
 * the delete goes to the index name.
 */
package driven.common.es.client.entity;

import driven.management.entity.Entity;
import driven.management.entity.Key;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.elasticsearch.action.WriteConsistencyLevel;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

public class KeyClient extends EntityClient<Key> {
  public KeyClient(Client client) {
    super( client, "entity_4", "current_entity", Key.class.getSimpleName() );
  }

  /**
   * Pages the same way as the invitation lookup but keeps every hit. It stops when the first
   * response's total is reached or a page is empty, and returns an empty list when nothing
   * matches.
   */
  public List<Key> forIdentity(Entity identity) throws IOException {
    List<Key> list = new ArrayList<>( 0 );
    SearchRequestBuilder builder = findKeysForIdentity( identity );
    SearchResponse search = builder.execute()
      .actionGet();
    long total = search.getHits()
      .getTotalHits();
    int count = 0;

    while(count < total && search.getHits().getHits().length > 0) {
      for(Iterator<SearchHit> itr = search.getHits()
        .iterator(); itr.hasNext();) {
        count++;
        String source = itr.next()
          .getSourceAsString();
        Key item = reader.readValue( source );
        list.add( item );
      }
      if(count < total) {
        search = builder.setFrom( count )
          .execute()
          .actionGet();
      }
    }

    return list;
  }

  /**
   * forIdentity runs the returned builder as its first page before it ever sets an offset, so any
   * override must also start at offset zero.
   */
  protected SearchRequestBuilder findKeysForIdentity(Entity identity) throws IOException {
    return getClient().prepareSearch( getAlias() )
      .setTypes( getType() )
      .setQuery( QueryBuilders.termQuery( "entityId", identity.getId() ) )
      .setFrom( 0 );
  }


  @Override
  public Key emptyObject() {
    return Key.EMPTY;
  }

  public void deleteFor(Entity entity) {
    // An empty entity is skipped, so no delete by its id is sent.
    if(entity.isEmpty()) {
      return;
    }

    getClient().prepareDeleteByQuery( getIndex() )
      .setConsistencyLevel( WriteConsistencyLevel.ALL )
      .setTypes( getType() )
      .setQuery( QueryBuilders.termQuery( "entityId", entity.getId() ) )
      .execute()
      .actionGet();
  }

}
