package driven.common.es.client.entity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;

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
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base client for one Elasticsearch document type. Reads go through the alias and writes go to the
 * physical index, so the two names must point at the same data. A missing document comes back as
 * emptyObject(), not null.
 */
public abstract class EntityClient<T extends Entity> {

	final String index, alias, type;
	final Client client;
	final ObjectReader reader;
	final ObjectWriter writer;
	final Class typeOfT;

	private static final Logger LOG = LoggerFactory.getLogger(EntityClient.class);
	
	/**
	 * "Constructor" for the abstract class, which takes its type paramter from the declaring class.
	 */
	public EntityClient(Client client, String index, String alias, String type) {
		this.client = client;
		this.index = index;
		this.alias = alias;
		this.type = type;
		
		// The entity class is taken from the first type argument of the direct superclass. A
		// concrete subclass must therefore extend EntityClient<SomeEntity> directly. A raw or
		// generic subclass, or one that extends another concrete client, fails these casts with
		// ClassCastException.
		this.typeOfT =  (Class)((ParameterizedType)this.getClass().getGenericSuperclass())
				.getActualTypeArguments()[0];
		
		final ObjectMapper mapper = new ObjectMapper();
		
		// Reader and writer are bound to T, so every read and write in this class is typed as the
		// subclass's entity.
		this.reader = mapper.reader(typeOfT);
		this.writer = mapper.writerWithType(typeOfT);
	}
	
	/**
	 * All subclasses must have a simple "empty" value object.
	 */
	public abstract T emptyObject();
	
	/**
	 * returns the empty object when the id is null or the entity doesn't exist.
	 * 
	 * @param entityId the id to look up
	 * @return
	 * @throws IOException 
	 */
	public T get(String entityId) throws IOException {

		// A null id returns early and sends no request.
		if(entityId == null) {
			return this.emptyObject();
		}
		
		GetResponse response = this.getClient()
				.prepareGet(this.getAlias(), this.getType(), entityId)
				.execute().actionGet();

		if(response.isExists()) {
			return reader.readValue(response.getSourceAsString());
		} else {
			return this.emptyObject();
		}
	}
	
	/*
	 * get Entities using DB multi-get API, 
	 * provide list of entity IDs
	 * @return list of matching found entities (ie. size of list returned may not match size of ids)
	 */
	public List<T> get(List<String> ids) throws IOException {
		List<T> returnees = new ArrayList<T>();
		if (ids == null || ids.size() == 0) return returnees;
		
		// remove any null values from the ids before the multi get call
		Set<String> nullIdSet = new HashSet<String>();
		// Removing through a set that holds only null strips every null entry. This changes the
		// caller's list in place, so the list must support removal.
		nullIdSet.add(null);
		ids.removeAll(nullIdSet);
				
		MultiGetResponse response = this.getClient()
				.prepareMultiGet()
				.add(this.getAlias(), this.getType(), ids)
				.execute().actionGet();

		for (Iterator<MultiGetItemResponse> itr = response.iterator(); itr.hasNext(); ) {
			MultiGetItemResponse mgr = itr.next();
			
			// Failed items and absent documents are skipped. They show up only in the size warning
			// below.
			if(!mgr.isFailed() && mgr.getResponse().isExists()) {
				returnees.add(reader.readValue(mgr.getResponse().getSourceAsString()));
			}
		}
		if (returnees.size() != ids.size()) {
			LOG.warn("expected {} results from {} entity query, found {}. this implies there is a pointer (ID) to an entity that was not nulled out when the entity was deleted.", 
					ids.size(),typeOfT.getSimpleName(), returnees.size());
		}
		return returnees;
	}
	
	/**
	 * creates an entity using the entity's ID as the ID of the inserted doc in the index.
	 * @param entity
	 * @return
	 * @throws IOException
	 */
	public T create(T entity) throws IOException {
		// The returned value is a fresh object parsed from the JSON just written, not the instance
		// passed in.
		String json = writer.writeValueAsString(entity);
		
		// Refresh is true so the new document is searchable as soon as create returns. isCreated()
		// is false when a document with this id already existed, and that write has then already
		// replaced it.
		if(!insertRaw(entity.getId(), json, true)) {
			throw new DrivenException("failed to create entity: " + entity.getId());
		}
		
		return this.reader.readValue(json);
	}
	
	
	/**
	 * This method has no knowledge of type <T>
	 * @return false if the object could not be inserted, true if the insert was successful
	 */
	public boolean insertRaw(String id, String json) {
		return insertRaw(id, json, false);
	}
	
	public boolean insertRaw(String id, String json, boolean refresh) {
		
		IndexResponse index = this.getClient().prepareIndex(this.getIndex(), this.getType(), id)
				.setRefresh(refresh).setConsistencyLevel(WriteConsistencyLevel.ALL).setSource(json)
				.execute().actionGet();
		
		return index.isCreated();
	}
	
	public T update(T entity) throws IOException {
		return this.update(entity, false);
	}
	
	
	public T update(T entity, boolean refresh) throws IOException {
		// The JSON is sent as a partial document and merged into the stored one. Fields missing
		// from the JSON keep their stored values. The return value is rebuilt from the JSON sent,
		// not read back from the index.
		String json = writer.writeValueAsString(entity);
		
		UpdateResponse response = this.getClient()
				.prepareUpdate(this.getIndex(), this.getType(), entity.getId())
				.setConsistencyLevel(WriteConsistencyLevel.ALL)
				.setDoc(json.getBytes()).setRefresh(refresh)
				.execute().actionGet();
		
		return reader.readValue(json);
	}
	
	/**
	 * Delete an ES doc by some ID. This method absolutely does nothing else workflow-wise, like deleting child ees
	 * documents or dangling pointers or anything else. It should be limited to "delete just this one object".
	 */
	public void delete(String id) {
		DeleteResponse response = this.getClient().prepareDelete(this.getIndex(), this.getType(), id)
				.setConsistencyLevel(WriteConsistencyLevel.ALL)
				.setRefresh(true)
				.execute().actionGet();
		
	}
	
	public void deleteAll() {
		// Targets the physical index, restricted to this type, with no refresh.
		DeleteByQueryResponse response = this.getClient().prepareDeleteByQuery(this.getIndex())
		.setConsistencyLevel(WriteConsistencyLevel.ALL)
		.setTypes(type)
		.setQuery(QueryBuilders.matchAllQuery())
		.execute().actionGet();
	}
	
	/**
	 * deletes multiple doc records in bulk for a given list of doc ids
	 */
	public void deleteBulk(String ...ids) {
		
		deleteBulk(false, ids);
	}
	/**
	 * Failures are only logged, never thrown. close() sends whatever requests are still queued.
	 */
	public void deleteBulk(boolean refresh, String ...ids) {
		
		BulkProcessor bulkProcessor = BulkProcessor.builder(
		        getClient(),
		        new BulkProcessor.Listener() {
		            @Override
		            public void beforeBulk(long executionId, BulkRequest request) {
		                // Requests are added without a refresh flag, so it is applied here to each
		                // bulk as it goes out.
		                request.refresh(refresh);
		                
		                LOG.info("Going to execute new bulk composed of {} actions", request.numberOfActions());
		            }

		            @Override
		            public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
		                LOG.info("Executed bulk composed of {} actions", request.numberOfActions());
		                if (response.hasFailures()) {
		                    LOG.warn("Failures in bulk delete: {}", response.buildFailureMessage());
		                }
		            }

		            @Override
		            public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
		                LOG.warn("Error executing bulk", failure);
		            }
		        }
		).build();
		
		// Duplicate ids are collapsed so each document gets one delete.
		Set<String> deDupIds = new HashSet<String>(Arrays.asList(ids));
		
		for(String id : deDupIds) {
			bulkProcessor.add(getClient().prepareDelete(this.getIndex(), this.getType(), id)
					.setConsistencyLevel(WriteConsistencyLevel.ALL)
					.request());
			
		}

		bulkProcessor.close();
	}
	
	 /**
     * loads all entities of this type in a single search sized to the current count
     * @return
     * @throws IOException
     */
    public List<T> list() throws IOException {
    	

    	List<T> items = new ArrayList<T>(0);
    	// The count is taken before the search. Documents indexed in between are not returned, and
    	// the long is narrowed to int for the page size.
    	long size = this.count();

    	SearchRequestBuilder builder = getClient()
    			.prepareSearch(this.getAlias())
    			.setTypes(this.getType())
    			.setQuery(QueryBuilders.matchAllQuery())
    			.setSize((int)size)
    			.setFrom(0);
    	
        SearchResponse search = builder.execute().actionGet();
	
        for (Iterator<SearchHit> itr = search.getHits().iterator(); itr.hasNext();) {
            String source = itr.next().getSourceAsString();
            T item = null;
			try {
				item = reader.readValue(source);
				items.add(item);
				
			} catch(InvalidFormatException exception) {
				LOG.error("{}", exception);
			}
            
        }
        
        return items;
    }

    /**
     * loads all hits of the search, paging until the total hit count is reached or a page comes back empty
     * @param builder
     * @return
     * @throws IOException
     */
    
    protected List<T> list(SearchRequestBuilder builder) throws IOException {

    	List<T> items = new ArrayList<T>(0);
        // The builder's own size is the page size. setFrom below mutates the caller's builder,
        // leaving it at the last offset.
        SearchResponse search = builder.execute().actionGet();
	
        long total = search.getHits().getTotalHits();

        if(total <= 0) {
        	return items;
        }
        
        
        int count = 0;
        
        // Stopping on an empty page ends the loop if the total shrinks while paging.
        while(count < total && search.getHits().getHits().length > 0) {
	        
	        for (Iterator<SearchHit> itr = search.getHits().iterator(); itr.hasNext();) {
        		// count tracks the paging offset and includes skipped documents, so items can be
        		// shorter than count.
        		count++;
	            String source = itr.next().getSourceAsString();
	            T item = null;
				try {
					item = reader.readValue(source);
					items.add(item);
					
				} catch(InvalidFormatException exception) {
					LOG.error("{}", exception);
				}
	        }
	        
	        if(count < total) {
	        	search = builder.setFrom(count).execute().actionGet();
	        }
        }

        
        return items;
        
    }
    
    
    
    
    
    
	/**
	 * Perform a search query and convert the results into real objects, but do NOT perform any automatic pagination.
	 */
    protected List<T> load(SearchRequestBuilder builder) throws IOException {

    	List<T> items = new ArrayList<T>(0);
        SearchResponse search = builder.execute().actionGet();
	
        for (Iterator<SearchHit> itr = search.getHits().iterator(); itr.hasNext();) {
            String source = itr.next().getSourceAsString();
            T item = reader.readValue(source);
            items.add(item);
        }
        
        return items;
        
    }
	
	
	
	
	/**
	 * Move everything in this index into the other index. The target index must be empty
	 * @param to
	 * 		- not null
	 * @return the number of items moved
	 */
	public int migrateAllTo(EntityClient<T> clientTarget) throws IOException {
		// No size is set, so paging uses the search's default page size. Each item goes through
		// create, which refreshes per document and throws on an id already present in the target.
		SearchRequestBuilder builder = getClient()
    			.prepareSearch(this.getIndex())
    			.setTypes(this.getType())
    			.setQuery(QueryBuilders.matchAllQuery())
    			.setFrom(0);
    	
        SearchResponse search = builder.execute().actionGet();
		
        long total = search.getHits().getTotalHits();
        

        int count = 0;
        
        while(count < total && search.getHits().getHits().length > 0) {
	        
	        for (Iterator<SearchHit> itr = search.getHits().iterator(); itr.hasNext();) {
        		count++;
	            String source = itr.next().getSourceAsString();
				T item = reader.readValue(source);
				clientTarget.create(item);
	        }
	        
	        if(count < total) {
	        	search = builder.setFrom(count).execute().actionGet();
	        }
        }
        
        // This is the number of hits visited, which equals the number created unless an exception
        // stopped the loop.
        return count;
	}
	
	public boolean exists(String id) {
		// Matches the "id" field inside the source with a term query, not the document _id.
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
	public boolean exists(String field,String id) {
		
		
		 // Count is near-real-time: writes not yet refreshed are not counted.
		 CountResponse count = this.getClient()
				.prepareCount(this.getAlias())
				.setTypes(this.getType())
				.setQuery(QueryBuilders.termQuery(field, id))
				.execute().actionGet();

		return count.getCount() > 0;
	}

	/**
	 * Some effort is made to return an exact count, but in general it must be assumed that this method may return
	 * only an approximate count (e.g. eventual consistency, concurrency, etc.)
	 */
	public long count() {
		return count(QueryBuilders.matchAllQuery());
	}
	
	public long count(String field, Collection<String> values) throws IOException {
		QueryBuilder query = QueryBuilders.termsQuery(field, values);
		return count(query);
	}
	
	public long count(QueryBuilder query) {
        CountResponse count = this.getClient()
        	.prepareCount(this.getAlias())
        	.setTypes(this.getType())
        	.setQuery(query)
        	.execute().actionGet();
        
        return count.getCount();
	}
	
	/**
	 * None of the operations in this class perform flushes, so that will have to be done by whatever code calls them.
	 * This way, flushes can be done relatively infrequently.
	 */
    public void flushIndex(boolean full) {
   	
    	// The full flag is not passed on; only this client's physical index is flushed.
    	this.getClient().admin().indices()
    		.prepareFlush(this.getIndex())
    		.execute().actionGet();
    }
    
    /**
     * Gives searches visibility of writes made without refresh.
     */
    public void refreshIndex() {

    	//refresh all indices
    	this.getClient().admin().indices()
    		.prepareRefresh()
    		.execute().actionGet();
    }
    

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
