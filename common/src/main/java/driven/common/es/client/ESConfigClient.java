/*
 * Stores `Configuration` objects as JSON documents of one type in the "current_cascading" alias,
 * converting with a Jackson reader and writer bound to that class. Lookups go by id, name, user or
 * match-all, and the multi-hit searches page through results until the reported total is read.
 * Creation enforces a unique name, assigns a fresh id and flushes the index. `resolve` loads a
 * record with its parents and combines them through `Configuration.resolve`.
 */
package driven.common.es.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import driven.DrivenException;
import driven.common.es.query.ConfigQuery;
import driven.common.es.query.Request;
import driven.common.es.response.QueryResult;
import driven.management.config.Configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetItemResponse;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.facet.FacetBuilders;
import org.elasticsearch.search.facet.terms.TermsFacet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESConfigClient extends ESClient {
	/**
	 * The simple class name, "Configuration", is used as the document type for every request here.
	 */
	public static final String TYPE = Configuration.class.getSimpleName();

	final static Logger LOG = LoggerFactory.getLogger(ESConfigClient.class);
	final ObjectMapper mapper = new ObjectMapper();
	final ObjectReader reader = mapper.reader(Configuration.class);
	final ObjectWriter writer = mapper.writerWithType(Configuration.class);

	public ESConfigClient(Client client) {
		super("current_cascading", client);
	}

	/**
	 * Paging: the first search starts at 0, and each following search starts at the number of hits
	 * read so far. With a total of 25 and pages of 10, requests start at 0, 10 and 20. The loop
	 * also ends on an empty page, so it cannot spin if fewer hits come back than the total
	 * promised.
	 */
	public List<Configuration> forUserId(String userId) throws IOException {
		List<Configuration> list = new ArrayList<Configuration>();

		SearchRequestBuilder builder = getClient().prepareSearch(indexAlias()).setTypes(TYPE)
				.setQuery(QueryBuilders.termQuery("userId", userId)).setFrom(0);

		SearchResponse search = builder.execute().actionGet();

		long total = search.getHits().getTotalHits();
		int count = 0;
		while (count < total && search.getHits().getHits().length > 0) {
			Iterator<SearchHit> itr = search.getHits().iterator();
			for (; itr.hasNext();) {
				count++;
				String source = itr.next().getSourceAsString();
				Configuration item = reader.readValue(source);
				list.add(item);
			}

			if (count < total) {
				search = builder.setFrom(count).execute().actionGet();
			}

		}
		return list;
	}

	/**
	 * Exact term match on the name field; any count above zero means the name is taken.
	 */
	public boolean exists(final String name) {

		CountResponse count = getClient().prepareCount(indexAlias()).setTypes(TYPE)
				.setQuery(QueryBuilders.termQuery("name", name)).execute().actionGet();

		return count.getCount() > 0;
	}

	/**
	 * Returns only the first hit's source, or null when nothing matches.
	 */
	public Configuration forName(String name) throws IOException {
		List<Configuration> list = new ArrayList<Configuration>();

		SearchResponse hit = getClient().prepareSearch(indexAlias()).setTypes(TYPE)
				.setQuery(QueryBuilders.termQuery("name", name)).setVersion(true).execute().actionGet();

		if (hit.getHits().getTotalHits() < 1) {
			return null;
		} else {
			return reader.readValue(hit.getHits().iterator().next().getSourceAsString());
		}

	}

	/**
	 * A single multi-get for all ids; documents that are not found have no source and are left
	 * out, and the rest keep the order of `ids`.
	 */
	public List<Configuration> getConfigs(List<String> ids) throws IOException {
		List<Configuration> list = new ArrayList<Configuration>();

		MultiGetResponse actionGet = getClient().prepareMultiGet().add(indexAlias(), TYPE, ids).execute().actionGet();

		Iterator<MultiGetItemResponse> itr = actionGet.iterator();
		while (itr.hasNext()) {
			String source = itr.next().getResponse().getSourceAsString();
			if (source != null) {
				Configuration item = reader.readValue(source);
				list.add(item);
			}

		}
		return list;
	}

	public List<Configuration> getAll() throws IOException {
		List<Configuration> list = new ArrayList<Configuration>(0);

		SearchRequestBuilder builder = getClient().prepareSearch(indexAlias()).setTypes(TYPE)
				.setQuery(QueryBuilders.matchAllQuery()).setFrom(0);

		SearchResponse search = builder.execute().actionGet();

		long total = search.getHits().getTotalHits();
		int count = 0;
		while (count < total && search.getHits().getHits().length > 0) {
			Iterator<SearchHit> itr = search.getHits().iterator();
			for (; itr.hasNext();) {
				count++;
				String source = itr.next().getSourceAsString();
				Configuration item = reader.readValue(source);
				list.add(item);
			}

			if (count < total) {
				search = builder.setFrom(count).execute().actionGet();
			}

		}
		return list;
	}

	/**
	 * Return null if cannot find by id
	 */
	public Configuration getRecord(final String id) throws IOException {
		GetResponse get = getClient().prepareGet(indexAlias(), TYPE, id).execute().actionGet();
		if (!get.isExists()) {
			return null;
		}
		return reader.readValue(get.getSourceAsBytes());
	}

	/**
	 * The method is synchronized, so two creates on this instance cannot both pass the name check.
	 * The stored copy gets a new id, and the caller receives a fresh object parsed from the JSON
	 * that was written, not the argument.
	 */
	public synchronized Configuration createRecord(Configuration config) throws IOException {
		if (exists(config.getName())) {
			throw new DrivenException(String.format("a configuration with name '%s' already exists", config.getName()));
		}

		config = Configuration.copy(config).withNewId().build();

		String json = writer.writeValueAsString(config);
		IndexResponse response = client.prepareIndex(indexAlias(), TYPE, config.getId()).setSource(json).execute()
				.actionGet();

		// Flushes the index before returning; the `refresh` flag is passed but the flush call does
		// not read it.
		flushIndex(true);
		return reader.readValue(json);
	}

	/**
	 * Sends the JSON as a partial document keyed by the config's id. It returns an object parsed
	 * from that JSON, not the stored document after the update.
	 */
	public Configuration updateRecord(Configuration config) throws Exception {
		String json = writer.writeValueAsString(config);

		UpdateResponse response = client.prepareUpdate(indexAlias(), TYPE, config.getId()).setDoc(json.getBytes())
				.execute().actionGet();

		return reader.readValue(json);
	}

	/**
	 * A missing id only logs a warning; no exception is thrown.
	 */
	public void deleteRecord(String id) {
		DeleteResponse response = getClient().prepareDelete(indexAlias(), TYPE, id).execute().actionGet();

		if (response.isFound())
			LOG.info("deleted configuration {}", response.getId());
		else
			LOG.warn("did not find configuration {} to delete", id);
	}

	/**
	 * One get per id in list order; missing ids are skipped, so the result may be shorter than
	 * `ids`.
	 */
	public List<Configuration> getRecords(List<String> ids) throws IOException {
		List<Configuration> list = new ArrayList<Configuration>();

		for (String id : ids) {
			GetResponse get = getClient().prepareGet(indexAlias(), TYPE, id).execute().actionGet();
			if (get.isExists()) {
				Configuration config = reader.readValue(get.getSourceAsString());
				list.add(config);
			}
		}
		return list;
	}

	/**
	 * Returns null for an unknown id. Parents that no longer exist are dropped by `getRecords`
	 * before resolution.
	 */
	public Configuration resolve(String id) throws IOException {
		Configuration config = getRecord(id);

		if (config == null)
			return null;

		List<Configuration> parents = getRecords(config.getParentIds());
		if (parents == null)
			return config;
		else
			return Configuration.resolve(config, parents);

	}

	/**
	 * Searches every type in the alias, since no type is set. `allTerms(true)` asks for zero-count
	 * tags as well. The first facet is read because it is the only one requested.
	 */
	public Map<String, Integer> findAllTags() {
		SearchResponse response = getClient().prepareSearch(indexAlias()) // index to search on
				.setQuery(QueryBuilders.matchAllQuery()) // search all
				.addFacet(FacetBuilders.termsFacet("tags").field("tags").allTerms(true)) // terms facet on tags
				.execute().actionGet();

		Map<String, Integer> tags = new HashMap<String, Integer>();

		TermsFacet process = (TermsFacet) response.getFacets().iterator().next();
		for (Iterator itr = process.getEntries().iterator(); itr.hasNext();) {
			TermsFacet.Entry entry = (TermsFacet.Entry) itr.next();
			tags.put(entry.getTerm().string(), entry.getCount());
		}
		return tags;
	}

	/**
	 * Keys are document ids from the hits, and values are the stored "name" field requested
	 * through `addField`. Paging works as in `forUserId`.
	 */
	public Map<String, String> findAllNamesAndIds() {
		Map<String, String> map = new HashMap<String, String>();

		SearchRequestBuilder builder = getClient().prepareSearch(indexAlias()).setTypes(TYPE)
				.setQuery(QueryBuilders.matchAllQuery()).addField("name").addField("id").setFrom(0);

		SearchResponse response = builder.execute().actionGet();

		long total = response.getHits().getTotalHits();
		int count = 0;
		while (count < total && response.getHits().getHits().length > 0) {
			Iterator<SearchHit> itr = response.getHits().iterator();
			for (; itr.hasNext();) {
				count++;
				SearchHit hit = itr.next();
				map.put(hit.getId(), hit.field("name").getValue());
			}

			if (count < total) {
				response = builder.setFrom(count).execute().actionGet();
			}

		}

		return map;

	}

	/**
	 * Returns each found document's raw source map keyed by the requested id. Missing ids are
	 * omitted, and the `HashMap` keeps no order.
	 */
	public QueryResult getConfigs(Request<ConfigQuery> request) {
		Map<String, Map<String, Object>> result = new HashMap();
		ConfigQuery query = request.getQuery();
		Collection<String> ids = query.getIDs();
		for (Iterator itr = ids.iterator(); itr.hasNext();) {
			String id = (String) itr.next();
			GetResponse get = getClient().prepareGet(indexAlias(), TYPE, id).execute().actionGet();
			if (get.isExists()) {
				result.put(id, get.getSource());
			}
		}
		return new QueryResult(query, result);
	}

}
