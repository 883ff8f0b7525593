package driven.common.es.client.entity;

import driven.management.entity.Entity;
import driven.management.entity.Relation;
import driven.management.entity.Team;
import driven.management.entity.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.elasticsearch.search.facet.FacetBuilders;
import org.elasticsearch.search.facet.terms.TermsFacet;
import org.elasticsearch.search.facet.terms.strings.InternalStringTermsFacet;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

public class RelationClient extends EntityClient<Relation> {

    public RelationClient(Client client) {
        super(client, "entity_4", "current_entity", Relation.class.getSimpleName());
    }

    //Team membership 'pivot' table info functions
    public List<Relation> forUser(User user) throws IOException {
        return forIdentityId("leftId", user.getId());
    }

    public long teamCount(User user) throws IOException {
        return count("leftId", Arrays.asList(user.getId()));
    }

    public List<Relation> forTeam(Team team) throws IOException {
        return forIdentityId("rightId", team.getId());
    }

    public long userCount(Team team) throws IOException {
        return count("rightId", Arrays.asList(team.getId()));
    }

    public List<Relation> forUserForTeam(User user, Team team) throws IOException {
        List<Relation> relations = forUser(user);
        if (relations.size() == 0) {
            return relations;
        }

        List<Relation> finalList = new ArrayList<Relation>();

        for (Relation rel : relations) {
            if (rel.getRightId().equals(team.getId())) {
                finalList.add(rel);
            }
        }

        return finalList;
    }

    protected List<Relation> forIdentityId(String field, String id)  throws IOException {
        List<Relation> list = new ArrayList<Relation>(0);
        SearchRequestBuilder builder = getClient().prepareSearch(getIndex())
                                                  .setTypes(getType())
                                                  .setQuery(QueryBuilders.termQuery(field, id))
                                                  .setFrom(0);

        SearchResponse search = builder.execute().actionGet();
        long total = search.getHits().getTotalHits();
        int count = 0;
        while (count < total) {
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

    //entity methods
    protected boolean areRelated(Entity left, Entity right) throws IOException {
        TermQueryBuilder leftIdFieldQuery = QueryBuilders.termQuery("leftId", left.getId());
        TermQueryBuilder rightIdFieldQuery = QueryBuilders.termQuery("rightId", right.getId());
        CountResponse count = getClient().prepareCount(getIndex())
                                         .setTypes(getType())
                                         .setQuery(QueryBuilders.filteredQuery(leftIdFieldQuery, FilterBuilders.queryFilter(rightIdFieldQuery)))
                                         .execute()
                                         .actionGet();

        return count.getCount() > 0;
    }
    @Override
    public Relation emptyObject() {
        return Relation.EMPTY;
    }

    public Map teamMembershipCountReport() {
        int count = (int) count();
        SearchResponse response = getClient().prepareSearch(getIndex()).setTypes(getType())
                                                                       .setQuery(QueryBuilders.termQuery("rightType", "team"))
                                                                       .addFacet(FacetBuilders.termsFacet("teamCounts").field("rightId").size(count))
                                                                       .setFrom(0)
                                                                       .setSize(count)
                                                                       .execute()
                                                                       .actionGet();

        TermsFacet facet = response.getFacets().facet(TermsFacet.class, "teamCounts");
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (Iterator iterator = facet.getEntries().iterator(); iterator.hasNext();) {
            InternalStringTermsFacet.TermEntry item = (InternalStringTermsFacet.TermEntry) iterator.next();
            map.put(item.getTerm().string(), item.getCount());
        }

        return map;
    }

    public void deleteFor(Team team) {
        if (team.isEmpty()) {
            return;
        }
        getClient().prepareDeleteByQuery(getIndex())
                   .setConsistencyLevel(WriteConsistencyLevel.ALL)
                   .setTypes(getType())
                   .setQuery(QueryBuilders.termQuery("rightId", team.getId()))
                   .execute()
                   .actionGet();
    }

    public Relation mostRecentUserRelationForTeam(Team team) throws IOException {
        return orderedFirstUserRelationForTeam(team, SortOrder.DESC);
    }

    private Relation orderedFirstUserRelationForTeam(Team team, SortOrder order) throws IOException {

        TermQueryBuilder matchTeamId = QueryBuilders.termQuery("rightId", team.getId());
        TermQueryBuilder filterUserType = QueryBuilders.termQuery("leftType", Entity.Type.user.name());

        SearchResponse response = getClient().prepareSearch(getIndex())
                                             .setTypes(getType())
                                             .setQuery(QueryBuilders.filteredQuery(matchTeamId, FilterBuilders.queryFilter(filterUserType)))
                                             .addSort(SortBuilders.fieldSort("created").order(order))
                                             .execute()
                                             .actionGet();

        if (response.getHits().totalHits() < 1) {
            return Relation.EMPTY;
        }

        return reader.readValue(response.getHits().getAt(0).getSourceAsString());
    }

    public Aggregations teamMaxUserCreatedDate(Collection<String> teamIds) {
        BoolFilterBuilder filterBuilders = FilterBuilders.boolFilter()
                                                           .must(FilterBuilders.termFilter("leftType", Entity.Type.user.name()))
                                                           .must(FilterBuilders.termFilter("rightType", Entity.Type.team.name()))
                                                           .must(FilterBuilders.existsFilter("created"));

        SearchRequestBuilder builder = getClient().prepareSearch(getAlias())
                                                  .setTypes(getType())
                                                  .setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), filterBuilders))
                                                  .setSize(0)
                                                  .addAggregation(AggregationBuilders.terms("teams").size(0).field("rightId").subAggregation(AggregationBuilders.max("max").field("created")));

        if (teamIds != null) {
            builder.setPostFilter(FilterBuilders.inFilter("rightId", teamIds));
        }
        SearchResponse response = builder.execute()
                                         .actionGet();
        return response.getAggregations();
    }

   public List<Relation> getTeamRelationsForUser(User user) throws IOException {
       List<Relation> relations = new ArrayList<Relation>();

       TermQueryBuilder matchUserId = QueryBuilders.termQuery("leftId", user.getId());
       TermQueryBuilder filterTeamType = QueryBuilders.termQuery("rightType", Entity.Type.team.name());

       SearchRequestBuilder builder = getClient().prepareSearch(getIndex())
                                                 .setTypes(getType())
                                                 .setQuery(QueryBuilders.filteredQuery(matchUserId, FilterBuilders.queryFilter(filterTeamType)))
                                                 .setFrom(0);

       SearchResponse search = builder.execute().actionGet();
       long total = search.getHits().getTotalHits();
       int count = 0;
       while (count < total) {
           for (SearchHit hit : search.getHits()) {
               count++;
               String source = hit.getSourceAsString();
               Relation item = reader.readValue(source);
               relations.add(item);
           }
           if (count < total) {
               search = builder.setFrom(count).execute().actionGet();
           }
       }

       return relations;
   }

}
