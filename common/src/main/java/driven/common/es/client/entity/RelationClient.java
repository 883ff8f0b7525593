package driven.common.es.client.entity;

import driven.management.entity.Entity;
import driven.management.entity.Relation;
import driven.management.entity.Team;
import driven.management.entity.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.WriteConsistencyLevel;
import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.facet.FacetBuilders;
import org.elasticsearch.search.facet.terms.TermsFacet;
import org.elasticsearch.search.facet.terms.strings.InternalStringTermsFacet;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import java.util.Arrays;

/**
 * Relations link a left entity to a right one; users are matched on the left side and teams on the
 * right.
 */
public class RelationClient
extends EntityClient<Relation>
{
    
    public RelationClient( Client client )
    {
        super( client , "entity_4" , "current_entity" , Relation.class.getSimpleName() );
    }
    
    /**
     * Find all the relations where the user is the left side.
     * 
     * @param user The search object.
     * 
     * @return A list of relations. A empty relation list will be returned if not matches are found.
     * @throws IOException 
     */
    public List<Relation> forUser( User user ) throws IOException
    {
        return forIdentityIds( "leftId", user.getId() );
    }
    
    /**
     * Find all the relations(user) for a specific team.
     * 
     * @param team a search object.
     * @return A list of relations. A empty relation list will be returned if not matches are found.
     * @throws IOException 
     */
    public List<Relation> forTeam( Team team ) throws IOException
    {
        return forIdentityIds( "rightId", team.getId() );
    }
    
    /**
     * Count the users related to the team.
     * 
     * @param team the team
     * @return the number of user relations of the team
     * @throws IOException
     */
    public long userCount( Team team ) throws IOException
    {
        // Both clauses must hold, so relations of other left types on the same team are not
        // counted.
        return count( QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("rightId", team.getId()))
                .must(QueryBuilders.termQuery("leftType", Entity.Type.user.name())) );
    }
    
    /**
     * Search for relationships that meet the following 
     * criteria:
     * <ol>
     *  <li>The left side is the specified {@link User}
     *  <li>The right side is the specified {@link Team} 
     * </ol>
     * 
     * @param user a user identity object.
     * @param team a team identity object.
     * 
     * @return A list of relations. Empty list will be returned if there are no matching results found.
     * @throws IOException 
     */
    public List<Relation> forUserForTeam( User user, Team team ) throws IOException
    {
        // Loads every relation of the user and filters by team in memory, so the cost grows with
        // the user's relation count.
        List<Relation> relations = forUser( user );
        if ( relations.size() == 0 )
        {
            // The empty list from forUser is returned as is.
            return relations;
        }
        
        List<Relation> finalList = new ArrayList<Relation>();
        for ( Relation rel : relations )
        {
            if ( rel.getRightId().equals( team.getId() ) )
            {
                finalList.add( rel );
            }
        }
        
        return finalList;
    }
    
    /**
     * Search in 'field' for the identity ids.
     * 
     * @param field the name of the index field to search.
     * @param ids the identity ids
     * @return The list of {@link Relation} objects
     * @throws IOException 
     */
    protected List<Relation> forIdentityIds( String field , String... ids ) throws IOException
    {
        List<Relation> list = new ArrayList<Relation>( 0 );
        
        // termsQuery matches documents whose field equals any of the ids.
        SearchRequestBuilder builder = getClient().prepareSearch( getIndex() )
                .setTypes( getType() )
                .setQuery(QueryBuilders.termsQuery( field , ids )).setFrom( 0 );
        
        SearchResponse search = builder.execute().actionGet();
        long total = search.getHits().getTotalHits();
        int count = 0;
        // An empty page ends the loop even if documents disappear and total is never reached.
        while ( count < total && search.getHits().getHits().length > 0 )
        {
            Iterator<SearchHit> itr = search.getHits().iterator();
            while ( itr.hasNext() )
            {
                // count includes every hit read, so it is the offset of the next page; with 25
                // hits in pages of 10, requests start at 0, 10 and 20.
                count++;
                String source = itr.next().getSourceAsString();
                Relation item = reader.readValue( source );
                list.add( item );
            }
            if ( count < total )
            {
                // setFrom changes the shared builder, so the same query continues after the hits
                // already read.
                search = builder.setFrom( count ).execute().actionGet();
            }
        }
        return list;
    }
    
    /**
     * Search for a relationship that meets the following 
     * criteria:
     * <ol>
     *  <li>The left side is the specified left entity
     *  <li>The right side is the specified right entity 
     * </ol>
     * 
     * @param left a identity object.
     * @param right a identity object.
     * 
     * @return true if at least one such relation exists
     * @throws IOException 
     */
    protected boolean areRelated( Entity left, Entity right )
            throws IOException
    {
        TermQueryBuilder leftIdFieldQuery = QueryBuilders.termQuery( "leftId" , left.getId() );
        TermQueryBuilder rightIdFieldQuery = QueryBuilders.termQuery( "rightId" , right.getId() );
        // The term query on leftId is filtered by rightId, so both must match; only a count is
        // fetched, no documents.
        CountResponse count = getClient().prepareCount( getIndex() ).setTypes( getType() ).setQuery( 
                    QueryBuilders.filteredQuery( leftIdFieldQuery, FilterBuilders.queryFilter( rightIdFieldQuery ) ) )
                .execute().actionGet();
        return count.getCount() > 0;
    }
    
    @Override
    public Relation emptyObject()
    {
        return Relation.EMPTY;
    }
   
    /**
     * Count the users of each team.
     * 
     * @return The key is the team identifier and the value is a count of users
     */
    public Map teamMembershipCountReport()
    {
        // Search for all user to team associations
        int count = (int)count();
        // The long from count() is narrowed to int and sizes both the facet and the page, so no
        // team bucket is cut off by a smaller facet size.
        SearchResponse response = getClient().prepareSearch( getIndex() ).setTypes( getType() )
                .setQuery(
                         QueryBuilders.boolQuery()
                                 .must(QueryBuilders.termQuery("rightType", Entity.Type.team.name()))
                                 .must(QueryBuilders.termQuery("leftType", Entity.Type.user.name())) )
                .addFacet( FacetBuilders.termsFacet( "teamCounts" )
                .field( "rightId" ).size( count ) )
                .setFrom( 0 )
                .setSize(count)
                .execute().actionGet();
        
        TermsFacet facet = response.getFacets().facet( TermsFacet.class , "teamCounts" );
        
        Map<String,Integer> map = new HashMap<String,Integer>();
        Iterator iterator = facet.getEntries().iterator();
        while ( iterator.hasNext() )
        {
            // The cast requires string terms; a facet of another term kind would throw
            // ClassCastException here.
            InternalStringTermsFacet.TermEntry item = (InternalStringTermsFacet.TermEntry) iterator.next();
            // Keys are team ids, values the number of user relations of that team.
            map.put( item.getTerm().string(), item.getCount() );
        }
        
        return map;
    }
    
    /**
     * Delete all related relations entries.
     * 
     * @param team the team to delete relations for.
     */
    public void deleteFor( Team team )
    {
        // An empty team returns early; otherwise every relation with the team on the right is
        // deleted, not only user ones.
        if ( team.isEmpty() )
        {
            return;
        }
        // Delete the team user associations
        getClient().prepareDeleteByQuery( getIndex() ).setConsistencyLevel( WriteConsistencyLevel.ALL ).setTypes( getType() )
                .setQuery( QueryBuilders.termQuery( "rightId" , team.getId() ) ).execute().actionGet();
    }
    
    /**
     * Find the most recently created user relation of the team.
     */
    public Relation mostRecentUserRelationForTeam( Team team ) throws IOException
    {
        // DESC puts the newest relation first.
        return orderedFirstUserRelationForTeam(team, SortOrder.DESC);
    }

    /**
     * Find the first user relation of the team, sorted by creation date.
     *
     * @param team  the team with the related user to return
     * @param order ASC or DESC
     * @return the first relation between passed team and some user in the given order
     */
    private Relation orderedFirstUserRelationForTeam(Team team, SortOrder order) throws IOException {
        TermQueryBuilder matchTeamId = QueryBuilders.termQuery("rightId", team.getId());
        TermQueryBuilder filterUserType = QueryBuilders.termQuery("leftType", Entity.Type.user.name());

        SearchResponse response = getClient().prepareSearch(getIndex()).setTypes(getType())
                .setQuery(
               QueryBuilders.filteredQuery(matchTeamId, FilterBuilders.queryFilter(filterUserType)))
                .addSort( SortBuilders.fieldSort("created").order(order))
                .execute().actionGet();

        // No hit yields Relation.EMPTY rather than null.
        if (response.getHits().totalHits() < 1) {
            return Relation.EMPTY;
        }

        // Only the first hit of the sorted result is read.
        return reader.readValue(response.getHits().getAt(0).getSourceAsString());
    }

    /**
     * Aggregate the latest user relation creation date for each team.
     *
     * @param teamIds the team ids to restrict the hits to, or null for all teams.
     * @return the aggregations with the maximum creation date per team
     */
    public Aggregations teamMaxUserCreatedDate(Collection<String> teamIds) {
        // The query holds this filter object by reference, so clauses added later still reach the
        // request.
        BoolFilterBuilder filterBuilders = FilterBuilders.boolFilter();
        filterBuilders.must(FilterBuilders.termFilter("leftType", Entity.Type.user.name())
        ).must(FilterBuilders.termFilter("rightType", Entity.Type.team.name()));
        // Relations without created are left out, so a team whose user relations all lack it gets
        // no bucket.
        filterBuilders.must(FilterBuilders.existsFilter("created"));

        // We want the aggregation results only
        SearchRequestBuilder builder = getClient().prepareSearch(getAlias()).setTypes(getType())
                .setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), filterBuilders)).setSize(0)
                .addAggregation(AggregationBuilders.terms("teams").size(0).field("rightId")
                        .subAggregation(AggregationBuilders.max("max").field("created"))
                );

        // Restrict the hits to the given team ids
        if (teamIds != null) {
            // Added after the builder is built; this works only because it runs before execute.
            filterBuilders.must(FilterBuilders.inFilter("rightId", teamIds));
        }

        // Size 0 returns no hits, only aggregations; terms size 0 asks for all team buckets, each
        // with the maximum created value under "max".
        SearchResponse response = builder.execute().actionGet();

        return response.getAggregations();
    }

    /**
     * Find all the team relations of the user.
     */
    public List<Relation> getTeamRelationsForUser(User user) throws IOException
    {
        // Pages through every team relation of the user, using the hit count as the next offset.
        List<Relation> relations = new ArrayList<Relation>();
        TermQueryBuilder matchUserId = QueryBuilders.termQuery( "leftId", user.getId() );
        TermQueryBuilder filterTeamType = QueryBuilders.termQuery( "rightType", Entity.Type.team.name() );

        SearchRequestBuilder builder = getClient().prepareSearch( getIndex() ).setTypes( getType() )
                .setQuery( QueryBuilders.filteredQuery( matchUserId, FilterBuilders.queryFilter(filterTeamType) ) )
                .setFrom( 0 );

        SearchResponse search = builder.execute().actionGet();
        long total = search.getHits().getTotalHits();

        int count = 0;

        // An empty page ends the loop even if total is never reached.
        while( count < total && search.getHits().getHits().length > 0 )
        {
            for( SearchHit hit : search.getHits() )
            {
                count++;
                String source = hit.getSourceAsString();
                Relation item = reader.readValue( source );
                relations.add( item );
            }

            if( count < total )
            {
                search = builder.setFrom( count ).execute().actionGet();
            }
        }

        return relations;
    }

    /**
     * Find the relations of the given teams, limited to the given left side type if one is given.
     */
    public List<Relation> getRelationsForTeams( Entity.Type type, String... teamId ) throws IOException
    {
        List<Relation>             relations = new ArrayList<Relation>();
        // rightId must be one of the given team ids and rightType must be team.
        BoolFilterBuilder          fb = FilterBuilders.boolFilter().must( FilterBuilders.termsFilter("rightId", teamId) )
                .must( FilterBuilders.termFilter("rightType", Entity.Type.team.name()) );

        // A null type keeps relations of every left type.
        if( type != null )
        {
            fb.must( FilterBuilders.termFilter("leftType", type.name()) );
        }

        SearchRequestBuilder builder = getClient().prepareSearch( getIndex() ).setTypes( getType() )
                .setQuery( QueryBuilders.filteredQuery( QueryBuilders.matchAllQuery(), fb ) ).setFrom( 0 );


        SearchResponse search = builder.execute().actionGet();
        long total = search.getHits().getTotalHits();
        int count = 0;

        // Pages with the hit count as the next offset; an empty page ends the loop.
        while( count < total && search.getHits().getHits().length > 0 )
        {
            for( SearchHit hit : search.getHits() )
            {
                count++;
                String source = hit.getSourceAsString();
                Relation item = reader.readValue( source );
                relations.add( item );
            }

            if( count < total )
            {
                search = builder.setFrom( count ).execute().actionGet();
            }
        }

        return relations;
    }

    /**
     * Counts relations with the user on the left side, whatever the right type.
     */
    public long teamCount(User user) throws IOException {
        return count("leftId", Arrays.asList(user.getId()));
    }

    /**
     * Single-id form of forIdentityIds using a term query; paging works the same way.
     */
    protected List<Relation> forIdentityId(String field, String id)  throws IOException {
        List<Relation> list = new ArrayList<Relation>(0);
        SearchRequestBuilder builder = getClient().prepareSearch(getIndex())
                                                  .setTypes(getType())
                                                  .setQuery(QueryBuilders.termQuery(field, id))
                                                  .setFrom(0);

        SearchResponse search = builder.execute().actionGet();
        long total = search.getHits().getTotalHits();
        int count = 0;
        while (count < total && search.getHits().getHits().length > 0) {
            Iterator<SearchHit> itr = search.getHits().iterator();
            while (itr.hasNext()) {
                count++;
                String source = itr.next().getSourceAsString();
                Relation item = reader.readValue(source);
                list.add(item);
            }
            if (count < total) {
                search = builder.setFrom(count).execute().actionGet();
            }
        }
        return list;
    }
}
