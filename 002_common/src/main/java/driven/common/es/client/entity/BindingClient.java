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
	public BindingClient(Client client) {
		super(client, "cascading_4", "current_cascading", Binding.class.getSimpleName());
	}

	public BindingClient(String indexName, Client client) {
		super(client, indexName, "current_cascading", Binding.class.getSimpleName());
	}

	/**
	 * @return not null; never returns null
	 */
	public List<Binding> forIdentity(final Entity identity) throws IOException {
		SearchRequestBuilder builder = getClient().prepareSearch(getAlias()).setTypes(getType())
				.setQuery(QueryBuilders.termQuery("entityId", identity.getId())).setFrom(0);

		return list(builder);
	}

	/**
	 * @param applicationId
	 *            - not null; not empty
	 * @return not null; never returns null
	 */
	public List<Binding> forAppId(String applicationId) throws IOException {
		SearchRequestBuilder search = getClient().prepareSearch(getAlias()).setTypes(getType())
				.setQuery(QueryBuilders.termQuery("appId", applicationId)).setFrom(0);

		return list(search);
	}

	public List<Binding> teamsforAppIds(final Collection<String> applicationIds, final Collection<String> recentNewTeams)
			throws IOException {
		AndFilterBuilder filterBuilder = FilterBuilders.andFilter().add(FilterBuilders.inFilter("appId", applicationIds))
				.add(FilterBuilders.termFilter("entityType", "team"));
		if (recentNewTeams != null) {
			filterBuilder.add(FilterBuilders.inFilter("entityId", recentNewTeams));
		}

		SearchRequestBuilder search = getClient().prepareSearch(getAlias()).setTypes(getType())
				.setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), filterBuilder));

		return list(search);
	}

	public long count(Entity... o) throws IOException {
		Set<String> entityIds = new TreeSet<>();
		for (Entity e : o) {
			entityIds.add(e.getId());
		}

		return super.count("entityId", entityIds);
	}

	public boolean bindingExists(String applicationId, Entity identity) throws IOException {
		TermQueryBuilder leftIdFieldQuery = QueryBuilders.termQuery("appId", applicationId);
		TermQueryBuilder rightIdFieldQuery = QueryBuilders.termQuery("entityId", identity.getId());

		CountResponse count = getClient().prepareCount(getAlias()).setTypes(getType())
				.setQuery(QueryBuilders.filteredQuery(leftIdFieldQuery, FilterBuilders.queryFilter(rightIdFieldQuery))).execute().actionGet();

		return (count.getCount() > 0);
	}

	public Map<String, Aggregation> getMinMaxBindingDatesForTeam(String teamId) throws IOException {
		SearchResponse response = getClient()
				.prepareSearch(getIndex())
				.setTypes(getType())
				.setQuery(QueryBuilders.filteredQuery(null, FilterBuilders.termFilter("entityId", teamId))).setSize(0)
				.addAggregation(AggregationBuilders.min("min").field("created"))
				.addAggregation(AggregationBuilders.max("max").field("created")).execute().actionGet();

		Map<String, Aggregation> map = response.getAggregations().getAsMap();
		return map;
	}

	@Override
	public Binding create(Binding t) throws IOException {
		String json = writer.writeValueAsString(t);

		IndexResponse response = getClient().prepareIndex(getIndex(), getType(), t.getId()).setParent(t.getAppId()).setSource(json).execute()
				.actionGet();

		return reader.readValue(json);
	}

	/**
	 * bulk insert multiple bindings
	 */
	public boolean batchInsert(final List<Binding> bindings) throws IOException {
		final ObjectMapper objectMapper = new ObjectMapper();
		final List<IndexRequestBuilder> indexRequestBuilders = new ArrayList<IndexRequestBuilder>(bindings.size());
		for (final Binding curBinding : bindings) {
			final IndexRequestBuilder curIndexRequestBuilder = client.prepareIndex(getIndex(), getType(), curBinding.getId()).setParent(curBinding.getAppId())
					.setSource(objectMapper.writeValueAsString(curBinding));
			indexRequestBuilders.add(curIndexRequestBuilder);
		}
		BulkRequestBuilder bulkRequestBuilder = client.prepareBulk();
		for (final IndexRequestBuilder curIndexRequestBuilder : indexRequestBuilders) {
			bulkRequestBuilder.add(curIndexRequestBuilder);
		}
		final BulkResponse response = bulkRequestBuilder.execute().actionGet();
		return !response.hasFailures();
	}

	@Override
	public Binding emptyObject() {
		return Binding.EMPTY;
	}

	public StringTerms teamAppCounts(Collection<String> restrictedTeams) {
		SearchRequestBuilder builder = getClient()
				.prepareSearch(getAlias())
				.setTypes(getType())
				.setQuery(
						QueryBuilders.filteredQuery(QueryBuilders.termQuery("entityType", "team"),
								restrictedTeams != null ? FilterBuilders.inFilter("entityId", restrictedTeams) : null))
				.addAggregation(AggregationBuilders.terms("teamCounts").field("entityId"));

		SearchResponse response = builder.execute().actionGet();
		return (StringTerms) response.getAggregations().get("teamCounts");
	}

	public DateHistogram dateHistogram(DateHistogram.Interval interval) {
		SearchResponse response = getClient()
				.prepareSearch(getAlias())
				.setTypes(getType())
				.setQuery(QueryBuilders.matchAllQuery())
				.addAggregation(
						AggregationBuilders.dateHistogram("dateHistogram").field("created")
								.interval(interval)).execute().actionGet();

		return (DateHistogram) response.getAggregations().get("dateHistogram");
	}

	public void deleteFor(Team e) {
		if (e.isEmpty()) {
			return;
		}

		getClient().prepareDeleteByQuery(getIndex()).setTypes(getType())
		.setQuery(QueryBuilders.termQuery("entityId", e.getId())).execute().actionGet();
	}

	public void deleteForAppId(String applicationId) {
		if (applicationId == null || applicationId.isEmpty()) {
			return;
		}

		getClient().prepareDeleteByQuery(getIndex()).setTypes(getType())
		.setQuery(QueryBuilders.termQuery("appId", applicationId)).execute().actionGet();
	}

	public int deDupBindings() {
		List<String> bindingIdsToDelete = new ArrayList<>();
		Long totalRecordsCount = getClient().prepareCount(getIndex()).setTypes(getType()).execute().actionGet().getCount();
		SearchRequestBuilder builder = getClient()
				.prepareSearch(getAlias())
				.setTypes(getType())
				.setSize(0)
				.addAggregation(
						AggregationBuilders.terms("app").field("appId")
						.size(totalRecordsCount.intValue())
						.minDocCount(2l)
						.subAggregation(
								AggregationBuilders.terms("team").field("entityId")
								.minDocCount(2l)
								.subAggregation(AggregationBuilders.terms("bindingId").field("id"))
								));

		SearchResponse response = builder.execute().actionGet();
		Map<String, Map<String,Object>> apps = (Map<String, Map<String,Object>>) ESUtil.parseAggregations(response.getAggregations()).get("app");
		for(Map<String,Object> appTeams : apps.values()) {
			for(Object appTeamBindings : appTeams.values()) {
				Map<String, Object> bindings = (Map<String,Object>)appTeamBindings;
				if(bindings.size() > 1) { //retain 1 binding, delete the rest
					Iterator<String> bindingIdItr = bindings.keySet().iterator();
					bindingIdItr.next();
					while (bindingIdItr.hasNext()) {
						bindingIdsToDelete.add(bindingIdItr.next());
					}
				}
			}
		}
		deleteBulk(bindingIdsToDelete.toArray(new String[0]));
		return bindingIdsToDelete.size();
	}
}
