/*
 * Reads, counts and deletes Invitation documents in Elasticsearch, matched on their userId or
 * teamId field. forUser and forTeam both page through a term query in forField and return only
 * invitations that are not yet accepted. count and deleteFor act on every invitation of a team,
 * accepted or not. The client, index, type and JSON reader all come from the EntityClient base.
 */
package driven.common.es.client.entity;

import driven.management.entity.Invitation;
import driven.management.entity.Team;
import driven.management.entity.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.elasticsearch.action.WriteConsistencyLevel;
import org.elasticsearch.action.count.CountRequestBuilder;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

public class InvitationClient extends EntityClient<Invitation> {
  public InvitationClient(Client client) {
    super( client, "entity_4", "current_entity", Invitation.class.getSimpleName() );
  }

  public List<Invitation> forUser(User user) throws IOException {
    return forField( "userId", user.getId() );
  }

  public List<Invitation> forTeam(Team team) throws IOException {
    return forField( "teamId", team.getId() );
  }

  /**
   * Counts all invitations of the team, accepted ones included, so the result can be larger than
   * forTeam(team).size().
   */
  public long count(Team team) throws IOException {
    CountRequestBuilder builder = getClient().prepareCount( getIndex() )
      .setTypes( getType() )
      .setQuery( QueryBuilders.termQuery( "teamId", team.getId() ) );
    return builder.execute()
      .actionGet()
      .getCount();
  }

  /**
   * Runs the query one page at a time and moves the offset with setFrom until the number of hits
   * read reaches the first response's total, or until a page comes back empty, which ends the loop
   * if documents vanish between requests. For example, with 25 hits and pages of ten, the offsets
   * are 0, 10 and 20.
   */
  private List<Invitation> forField(String field, String id) throws IOException {
    List<Invitation> list = new ArrayList<>( 0 );
    SearchRequestBuilder builder = getClient().prepareSearch( getIndex() )
      .setTypes( getType() )
      .setQuery( QueryBuilders.termQuery( field, id ) )
      .setFrom( 0 );
    SearchResponse search = builder.execute()
      .actionGet();
    long total = search.getHits()
      .getTotalHits();
    int count = 0;
    while(count < total && search.getHits().getHits().length > 0) {
      for(Iterator<SearchHit> itr = search.getHits()
        .iterator(); itr.hasNext();) {
        // Every hit counts toward the offset, including the ones filtered out below, so the next
        // page starts after them.
        count++;
        String source = itr.next()
          .getSourceAsString();
        Invitation item = reader.readValue( source );
        // Accepted invitations are skipped here and never returned.
        if(item.getAccepted() == null) {
          list.add( item );
        }
      }
      if(count < total) {
        search = builder.setFrom( count )
          .execute()
          .actionGet();
      }
    }

    return list;
  }

  public void deleteFor(Team team) {
    // An empty team is skipped, so no delete by its id is sent.
    if(team.isEmpty()) {
      return;
    }

    getClient().prepareDeleteByQuery( getIndex() )
      .setConsistencyLevel( WriteConsistencyLevel.ALL )
      .setTypes( getType() )
      .setQuery( QueryBuilders.termQuery( "teamId", team.getId() ) )
      .execute()
      .actionGet();
  }

  @Override
  public Invitation emptyObject() {
    return Invitation.EMPTY;
  }
}
