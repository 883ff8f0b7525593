/*
 * Stores and queries bindings between apps and teams or other entities in an Elasticsearch type,
 * building on the generic entity client for reading, counting, paging and bulk deletes. Most
 * lookups go through the alias, while writes and deletes target the concrete index. Binding
 * documents are indexed as children of their app id, so both create paths set the parent. The
 * aggregation methods hand raw aggregation results back to callers. Deduplication chains a count,
 * a nested terms aggregation and the inherited bulk delete.
 */
package driven.common.es.client.entity;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.common.es.ESUtil;
import driven.management.entity.Binding;
import driven.management.entity.Entity;
import driven.management.entity.Team;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.AndFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogram;
import org.elasticsearch.search.aggregations.bucket.terms.StringTerms;

public class BindingClient extends EntityClient<Binding> {
	
	
	public BindingClient(Client client)  {
		// Writes go to a fixed index name while searches use the shared alias; the type name is
		// the Binding class's simple name.
		super(client, "cascading_4", "current_cascading", Binding.class.getSimpleName());
	}
	
	public BindingClient(String index, Client client)  {
		super(client, index, "current_cascading", Binding.class.getSimpleName());
	}
	
	
	/**
	 * find all bindings for Team or Identity
	 * @param entity
	 * @return
	 * @throws IOException
	 */
	public List<Binding> forIdentity(Entity entity) throws IOException {
		// Starting at 0 matters because the inherited list(builder) re-executes this same builder
		// with setFrom(count) until it has read every hit.
		SearchRequestBuilder builder = this.getClient()
				.prepareSearch(this.getAlias()).setTypes(this.getType())
				.setQuery(QueryBuilders.termQuery("entityId", entity.getId()))
				.setFrom(0);
		
		return list(builder);
	}
	
	
	/**
	 * all for one app
	 * @param key
	 * @return
	 * @throws IOException
	 */
	public List<Binding> forAppId(String key) throws IOException {
		SearchRequestBuilder builder = client.prepareSearch(alias).setTypes(type)
				.setQuery(QueryBuilders.termQuery("appId", key))
				.setFrom(0);
		
		return this.list(builder);
	}
	/**
	 * get all team bindings for 1 or more apps, optionally limited to the given team ids
	 * @param appIds
	 * @param teamIds
	 * @return
	 * @throws IOException
	 */
	public List<Binding> teamsForAppIds(Collection<String> appIds, Collection<String> teamIds) throws IOException {
		
		
		// Every added clause must match: the app id must be in appIds and the binding must be a
		// team binding.
		AndFilterBuilder filterBuilder = FilterBuilders.andFilter()
				.add(FilterBuilders.inFilter("appId", appIds))
				.add(FilterBuilders.termFilter("entityType", "team"));
		
		// A null teamIds leaves the team restriction off, so all team bindings of the apps come
		// back.
		if (teamIds != null) {
			filterBuilder.add(FilterBuilders.inFilter("entityId",	teamIds));
		}
	
		
		SearchRequestBuilder builder = client.prepareSearch(alias).setTypes(type)
				.setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), filterBuilder));

		return list(builder);
	}
	
	public long count(Entity ...entities) throws IOException {
		// The TreeSet collapses repeated ids; the count is of bindings whose entityId equals any
		// of the given ids.
		Set<String> ids = new TreeSet<String>();
		for(Entity entity : entities) {
			ids.add(entity.getId());
		}
		
		return count("entityId" , ids);
	}
	
	/**
	 * checks whether a binding exists between the app and the entity
	 * @param appId
	 * @param identity
	 * @return
	 * @throws IOException
	 */
	public boolean bindingExists(String appId, Entity identity) throws IOException {
		TermQueryBuilder leftIdFieldQuery = 
				QueryBuilders.termQuery("appId", appId);
				
		TermQueryBuilder rightIdFieldQuery = 
				QueryBuilders.termQuery("entityId", identity.getId());

		// The appId term is the query and the entityId term is applied as a filter, so only
		// documents matching both are counted.
		CountResponse count = this.getClient()
				.prepareCount(this.getAlias())
				.setTypes(this.getType())
				.setQuery(QueryBuilders.filteredQuery(leftIdFieldQuery,
						FilterBuilders.queryFilter(rightIdFieldQuery))
				).execute().actionGet();


		return count.getCount() > 0;
	}
	


	

	public Map<String, Aggregation> getMinMaxBindingDatesForTeam(String teamId) throws IOException {
		
		// Size 0 skips the hits, so the response carries only the aggregations; the returned map
		// holds the earliest and latest "created" under the keys "min" and "max".
		SearchResponse search = this.getClient().prepareSearch(this.getIndex())
				.setTypes(this.getType())
				.setQuery(QueryBuilders.filteredQuery(null, FilterBuilders.termFilter("entityId", teamId)))
				.setSize(0)
				  .addAggregation(AggregationBuilders.min("min").field("created"))
				  .addAggregation(AggregationBuilders.max("max").field("created"))
				  .execute().actionGet();

		return search.getAggregations().getAsMap();

	}

	
	/**
	 * indexes the binding as a child of its app
	 * @param binding
	 * @return the binding as read back from its json
	 * @throws IOException
	 */
	@Override
	public Binding create(Binding binding) throws IOException {
		String json = this.writer.writeValueAsString(binding);

		// The parent id routes the binding to its app's document. The response is not inspected,
		// and the returned object is read back from the JSON that was sent rather than from the
		// stored document.
		IndexResponse index = this.getClient().prepareIndex(this.getIndex(), this.getType(), binding.getId())
				.setParent(binding.getAppId())
				.setSource(json)
				.execute().actionGet();
		
		return this.reader.readValue(json);
	}
	
	/**
	 * bulk insert multiple bindings
	 */
	public boolean batchInsert(List<Binding> batch) throws IOException {

		// A fresh untyped mapper serializes each binding here instead of the typed writer used by
		// create.
		final ObjectMapper mapper = new ObjectMapper();
		
		List<IndexRequestBuilder> indexRequestBuilders = new ArrayList<IndexRequestBuilder>(batch.size());
		
		for (final Binding binding : batch)	{
			IndexRequestBuilder request = client
					.prepareIndex(this.getIndex(), this.getType(), binding.getId())
					.setParent(binding.getAppId())
					.setSource(mapper.writeValueAsString(binding));
			
			indexRequestBuilders.add(request);
		}
		
		BulkRequestBuilder bulkRequestBuilder = client.prepareBulk();
		for (IndexRequestBuilder curIndexRequestBuilder : indexRequestBuilders) {
			bulkRequestBuilder.add(curIndexRequestBuilder);
		}
		
		BulkResponse bulkResponse = bulkRequestBuilder.execute().actionGet();
		// One failed item makes the whole call return false; items that succeeded stay indexed and
		// are not undone by this method.
		if (bulkResponse.hasFailures()) {
			return false;
		}
		return true;

	}
	

	@Override
	public Binding emptyObject() {
		// The inherited get returns this value when the id is null or no document exists.
		return Binding.EMPTY;
	}

	
	public StringTerms teamAppCounts(Collection<String> teamIds) {
		// When teamIds is null no filter is passed. A terms size of 0 asks for all buckets, so
		// each team id gets one bucket whose doc count is its number of team bindings.
		SearchRequestBuilder builder = this.getClient()
				.prepareSearch(this.getAlias()).setTypes(this.getType())
				.setQuery(QueryBuilders.filteredQuery(
						QueryBuilders.termQuery("entityType", "team"),
						teamIds != null ? FilterBuilders.inFilter("entityId", teamIds) : null))
				.addAggregation(AggregationBuilders.terms("teamCounts").field("entityId").size(0));

		SearchResponse response = builder.execute().actionGet();
		return response.getAggregations().get("teamCounts");
	}
	
	public DateHistogram dateHistogram(DateHistogram.Interval interval) {
		// Buckets every binding by its "created" date at the caller's interval; the result is
		// looked up by the aggregation name.
		SearchRequestBuilder builder = this.getClient()
				.prepareSearch(this.getAlias()).setTypes(this.getType())
				.setQuery(QueryBuilders.matchAllQuery())
				.addAggregation(AggregationBuilders.dateHistogram("dateHistogram").field("created").interval(interval));
		
		SearchResponse response = builder.execute().actionGet();
		return response.getAggregations().get("dateHistogram");
		
	}
	
	public void deleteFor(Team team) {
		// The empty team returns early, so no delete-by-query is issued for the empty team's id.
		if (team.isEmpty()) {
			return;
		}
		
		this.getClient()
				.prepareDeleteByQuery(this.getIndex())
				.setTypes(this.getType())
				.setQuery(QueryBuilders.termQuery("entityId", team.getId())).execute().actionGet();
	}
	
	public void deleteForAppId(String appId) {
		// A null or empty app id deletes nothing.
		if (appId == null || appId.isEmpty()) {
			return;
		}

		this.getClient().prepareDeleteByQuery(this.getIndex()).setTypes(this.getType())
				.setQuery(QueryBuilders.termQuery("appId", appId)).execute().actionGet();

	}
	
	/**
	 * De-duplicates bindings, leaving one binding per team and application.
	 * @return number of duplicate binding records that were purged
	 */
	@SuppressWarnings("unchecked")
	public int deDupBindings() {
		List<String> bindingIdsToDelete = new ArrayList<String>();
		// The total document count is used as the app bucket size so that no app with duplicates
		// is cut off from the aggregation.
		Long totalRecordsCount = this.getClient().prepareCount(this.getIndex())
				.setTypes(this.getType()).execute().actionGet().getCount();
		
		// Both levels use minDocCount 2, so only apps and app/team pairs holding at least two
		// bindings yield buckets; the innermost level lists the binding ids of each pair.
		SearchRequestBuilder builder = this.getClient()
				.prepareSearch(this.getAlias()).setTypes(this.getType()).setSize(0)
				.addAggregation(AggregationBuilders.terms("app").field("appId")
						.size(totalRecordsCount.intValue())
						.minDocCount(2)
						.subAggregation(AggregationBuilders.terms("team").field("entityId")
								.minDocCount(2)
								.subAggregation(AggregationBuilders.terms("bindingId").field("id"))));
		
		SearchResponse response = builder.execute().actionGet();
		
		// The parsed result is read as nested maps keyed app id, then team id, then binding id;
		// the cast on the next lines depends on that shape.
		Map<String, Map<String, Object>> apps = ESUtil.parseAggregations(response.getAggregations()).get("app");
		for (Map<String, Object> appTeams : apps.values()) {
			for (Object appTeamBindings : appTeams.values()) {
				Map<String, Object> bindings = (Map<String, Object>) appTeamBindings;
				if (bindings.size() > 1) {
					Iterator<String> bindingIdItr = bindings.keySet().iterator();
					// Which id survives depends on the key order of the parsed map. For example, a
					// team with bindings a, b and c keeps a and marks b and c, adding 2 to the
					// count.
					bindingIdItr.next(); //first element will be left untouched.. rest will be marked for deletion
					while(bindingIdItr.hasNext()) {
						String bindingId = bindingIdItr.next();
						bindingIdsToDelete.add(bindingId);
					}
				}
			}
		}

		// The inherited bulk delete removes repeated ids and runs without a refresh.
		deleteBulk(bindingIdsToDelete.toArray(new String[]{}));

		// This is the number of ids sent for deletion; per-item delete failures are only logged by
		// the bulk listener and do not change it.
		return bindingIdsToDelete.size();
	}
	
}
