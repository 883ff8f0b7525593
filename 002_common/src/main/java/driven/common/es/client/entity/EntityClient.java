package driven.common.es.client.entity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import driven.DrivenException;
import driven.management.entity.Entity;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.elasticsearch.action.WriteConsistencyLevel;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.count.CountRequestBuilder;
import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.deletebyquery.DeleteByQueryResponse;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EntityClient<T extends Entity> {

	final String  index;
	final String  alias;
	final String  type;
	final Client  client;

	final  ObjectReader reader;
	final ObjectWriter writer;
	final Class        typeOfT;

	private final static Logger LOG               = LoggerFactory.getLogger(EntityClient.class);

	/**
	 * "Constructor" for the abstract class, which takes its type paramter from the declaring class.
	 */
	public EntityClient(final Client client, final String index, final String alias, final String type) {
		this.client = client;
		this.index = index;
		this.alias = alias;
		this.type = type;

		typeOfT = (Class) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

		ObjectMapper mapper = new ObjectMapper();
		reader = mapper.reader(typeOfT);
		writer = mapper.writerWithType(typeOfT);
	}

	/**
	 * @param id
	 * 		- MAY be null, in which case an empty value object MUST be returned
	 * @return not null; never returns null
	 */
	public T get(final String id) throws IOException {
		if (id == null) {
			return emptyObject();
		}

		GetResponse response = getClient().prepareGet(getAlias(), getType(), id).execute().actionGet();

		if (response.isExists()) {
			return reader.readValue(response.getSourceAsString());
		} else {
			return emptyObject();
		}
	}

	/**
	 * Given a list of IDs, return the documents associated with those IDs. All or none semantics are NOT used --
	 * this method will return whatever entities were found.
	 * @param ids
	 * 		- MAY be null or empty, in which case an empty list MUST be returned
	 * @return not null; never returns null
	 */
	public List<T> get(final List<String> ids) throws IOException {
		final List<T> list = new ArrayList<>();
		if ((ids == null) || (ids.size() == 0)) {
			return list;
		}

		Set<String> nullIdSet = new HashSet<>();
		nullIdSet.add(null);
		ids.removeAll(nullIdSet);

		MultiGetResponse response = getClient().prepareMultiGet().add(getAlias(), getType(), ids).execute().actionGet();

		Iterator<MultiGetItemResponse> itr = response.iterator();
		while (itr.hasNext()) {
			MultiGetItemResponse mgr = itr.next();

			if (mgr.isFailed()) {
				continue;
			}

			if (mgr.getResponse().isExists()) {
				list.add(reader.readValue(mgr.getResponse().getSourceAsString()));
			}
		}

		if (list.size() != ids.size()) {
			LOG.warn("expected {} results from {} entity query, found {}. this implies there is a pointer (ID) to an entity that was not "
					+ "nulled out when the entity was deleted.", ids.size(), typeOfT.getSimpleName(), list.size());
		}

		return list;
	}

	/**
	 * Serializes and indexes the given entity, failing if it could not be created.
	 */
	public T create(final T identity) throws IOException {
		String json = writer.writeValueAsString(identity);

		if (!insertRaw(identity.getId(), json)) {
			throw new DrivenException("failed to create entity: " + identity.getId());
		}

		return reader.readValue(json);
	}

	/**
	 * This method has no knowledge of type <T>
	 * @return false if the object could not be inserted, true if the insert was successful
	 */
	public boolean insertRaw(final String id, final String json) {
		IndexResponse response = getClient().prepareIndex(getIndex(), getType(), id).setConsistencyLevel(WriteConsistencyLevel.ALL).setSource(json)
				.execute().actionGet();

		return response.isCreated();
	}

	public T update(final T entity) throws IOException {
		String json = writer.writeValueAsString(entity);

		UpdateResponse response = getClient().prepareUpdate(getIndex(), getType(), entity.getId()).setConsistencyLevel(WriteConsistencyLevel.ALL)
				.setDoc(json.getBytes()).execute().actionGet();

		return reader.readValue(json);
	}

	/**
	 * Delete an ES doc by some ID. This method absolutely does nothing else workflow-wise, like deleting child ees
	 * documents or dangling pointers or anything else. It should be limited to "delete just this one object".
	 */
	public void delete(final String id) {
		DeleteResponse response = getClient().prepareDelete(getIndex(), getType(), id).setConsistencyLevel(WriteConsistencyLevel.ALL)
				.setRefresh(true).execute().actionGet();
	}

	public void deleteAll() {
		DeleteByQueryResponse r = getClient().prepareDeleteByQuery(getIndex()).setConsistencyLevel(WriteConsistencyLevel.ALL).setTypes(getType())
				.setQuery(QueryBuilders.matchAllQuery()).execute().actionGet();
	}

	/**
	 * deletes multiple doc records in bulk for a given list of doc ids
	 */
	public void deleteBulk(final String... ids) {
		BulkProcessor bulkProcessor = BulkProcessor.builder(getClient(), new BulkProcessor.Listener() {
			@Override
			public void beforeBulk(long executionId, BulkRequest request) {
				LOG.info("Going to execute new bulk composed of {} actions", request.numberOfActions());
			}

			@Override
			public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
				LOG.info("Executed bulk composed of {} actions", request.numberOfActions());
			}

			@Override
			public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
				LOG.warn("Error executing bulk", failure);
			}
		}).build();

		final Set<String> deDupIds = new HashSet<String>(Arrays.asList(ids));
		for (String id : deDupIds) {
			bulkProcessor.add(getClient().prepareDelete(getIndex(), getType(), id).setConsistencyLevel(WriteConsistencyLevel.ALL).request());
		}

		bulkProcessor.close();
	}

	/**
	 * The list operation will return the full entity objects but not necessarily their children (depending on the
	 * implementing class). Use the appropriate getter to get the children for each object.
	 * @return not null; never returns null
	 */
	public List<T> list() throws IOException {
		List<T> list = new ArrayList<>(0);

		long size = count();
		SearchRequestBuilder builder = getClient().prepareSearch(getAlias()).setTypes(getType()).setQuery(QueryBuilders.matchAllQuery())
				.setSize((int) size).setFrom(0);

		SearchResponse search = builder.execute().actionGet();
		Iterator<SearchHit> itr = search.getHits().iterator();

		while (itr.hasNext()) {
			SearchHit hit = itr.next();
			String source = hit.getSourceAsString();

			T item = reader.readValue(source);
			list.add(item);
		}

		return list;
	}

	/**
	 * Perform a search query and convert the results into real objects.
	 */
	protected List<T> list(SearchRequestBuilder builder) throws IOException {
		List<T> list = new ArrayList<>(0);
		long count = 0;

		SearchResponse search = builder.execute().actionGet();
		long total = search.getHits().getTotalHits();

		if (total <= 0) {
			return list;
		}

		while (count < total) {
			Iterator<SearchHit> itr = search.getHits().iterator();
			while (itr.hasNext()) {
				count++;
				SearchHit hit = itr.next();
				String source = hit.getSourceAsString();

				T item = reader.readValue(source);
				list.add(item);
			}

			if (count < total) {
				search = builder.setFrom((int) count).execute().actionGet();
			}
		}

		return list;
	}

	/**
	 * Perform a search query and convert the results into real objects, but do NOT perform any automatic pagination.
	 */
	protected List<T> load(SearchRequestBuilder builder) throws IOException {
		List<T> list = new ArrayList<>(0);

		SearchResponse search = builder.execute().actionGet();
		Iterator<SearchHit> itr = search.getHits().iterator();
		while (itr.hasNext()) {
			SearchHit hit = itr.next();
			String source = hit.getSourceAsString();

			T item = reader.readValue(source);
			list.add(item);
		}

		return list;
	}

	/**
	 * Move everything in this index into the other index. The target index must be empty
	 * @param to
	 * 		- not null
	 * @return the number of items moved
	 */
	public int migrateAllTo(EntityClient<T> to) throws IOException {
		SearchRequestBuilder builder = getClient().prepareSearch(getIndex()).setTypes(getType()).setQuery(QueryBuilders.matchAllQuery()).setFrom(0);

		SearchResponse search = builder.execute().actionGet();
		long total = search.getHits().getTotalHits();
		int  count = 0;

		while (count < total) {
			Iterator<SearchHit> itr = search.getHits().iterator();
			while (itr.hasNext()) {
				count++;
				SearchHit hit = itr.next();
				String source = hit.getSourceAsString();

				T item = reader.readValue(source);
				to.create(item);
			}

			if (count < total) {
				search = builder.setFrom(count).execute().actionGet();
			}
		}

		return count;
	}

	public boolean exists(String id) {
		return exists("id", id);
	}

	/**
	 * Given a name (of a Person or something else), determine whether an entity exists that uses that name. Create
	 * methods should not create two entities with the same name.
	 */
	public boolean nameExists(String name) {
		return exists("name", name);
	}

	/**
	 * Convenience method for performing an equality check like id:ID-1234 or name:testname
	 */
	public boolean exists(String fieldName, String value) {
		CountResponse count = getClient().prepareCount(getAlias()).setTypes(getType()).setQuery(QueryBuilders.termQuery(fieldName, value)).execute()
				.actionGet();

		return (count.getCount() > 0);
	}

	/**
	 * Some effort is made to return an exact count, but in general it must be assumed that this method may return
	 * only an approximate count (e.g. eventual consistency, concurrency, etc.)
	 */
	public long count() {
		CountResponse count = getClient().prepareCount(getAlias()).setTypes(getType()).setQuery(QueryBuilders.matchAllQuery()).execute().actionGet();

		return count.getCount();
	}

	public long count(final String term, final Collection<String> ids) throws IOException {
		CountRequestBuilder builder = getClient().prepareCount(getAlias()).setTypes(getType()).setQuery(QueryBuilders.termsQuery(term, ids));
		CountResponse response = builder.execute().actionGet();
		return response.getCount();
	}

	/**
	 * None of the operations in this class perform flushes, so that will have to be done by whatever code calls them.
	 * This way, flushes can be done relatively infrequently.
	 */
	public void flushIndex(boolean quick) {
		getClient().admin().indices().prepareFlush(getIndex()).execute().actionGet();
	}

	/**
	 * All subclasses must have a simple "empty" value object.
	 */
	public abstract T emptyObject();

	public String getIndex() {
		return index;
	}

	public String getAlias() {
		return alias;
	}

	public String getType() {
		return type;
	}

	public Client getClient() {
		return client;
	}

}
