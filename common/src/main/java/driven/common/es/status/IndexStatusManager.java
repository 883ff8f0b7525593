/*
 * Holds in-memory status for reindexing: reindex state per index name, data-transformation state
 * per step name, an index-created flag per index name, and one binding state. Callers set these as
 * jobs progress, and setStatusAsUpToDate resets all three maps for one index at once. It also
 * writes two kinds of documents into Elasticsearch: one creation record per index with a fixed id,
 * and reindex messages with generated ids. Both writes block until the cluster answers and throw
 * DrivenException when the document was not created.
 */
package driven.common.es.status;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.DrivenException;
import driven.common.es.index.Index;
import driven.common.es.status.reindex.ReindexMessage;
import driven.common.reindex.ReindexStatus;
import driven.common.util.HostUtil;

import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.index.IndexResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of the status of reindex jobs and messages.
 *
 */

public class IndexStatusManager {
	private Logger LOG = LoggerFactory.getLogger(getClass());

	private final ObjectMapper objectMapper; 
	
	/**
	 * Keyed by Index.indexName(); a missing key reads as false.
	 */
	private Map<String, Boolean> indexCreationStatus = new HashMap<String, Boolean>();
	/**
	 * Keyed by index name; a missing key reads as UNAVAILABLE.
	 */
	private Map<String, ReindexStatus> reindexStatus = new HashMap<String, ReindexStatus>();
	/**
	 * Keyed by step name, or by index name for an index without transformation steps.
	 */
	private Map<String, ReindexStatus> dataTransformationStatus = new HashMap<String, ReindexStatus>();
	private ReindexStatus bindingReindexStatus;
	
	
	/**
	 * Seeds the maps so these known indices and steps report RUNNING_CURRENT before any job has
	 * run.
	 */
	public IndexStatusManager() {
		objectMapper = new ObjectMapper();
		reindexStatus.put("cascading_4", ReindexStatus.RUNNING_CURRENT);
		reindexStatus.put("entity_4", ReindexStatus.RUNNING_CURRENT);
		reindexStatus.put("slice_4", ReindexStatus.RUNNING_CURRENT);
		dataTransformationStatus.put("Genealogy", ReindexStatus.RUNNING_CURRENT);
		dataTransformationStatus.put("entity_4", ReindexStatus.RUNNING_CURRENT);
		dataTransformationStatus.put("slice_4", ReindexStatus.RUNNING_CURRENT);
		// initial binding
		bindingReindexStatus = ReindexStatus.RUNNING_CURRENT;
	}

	public void recordReindexError(String indexName, Exception e) {
		LOG.error("failed to reindex records into '{}'", indexName, e);
	}



	/**
	 * get the status of an index path, or UNAVAILABLE if the index is unknown
	 */
	public ReindexStatus getReindexStatus(String indexName) {
		if(!reindexStatus.containsKey(indexName)) {
			return ReindexStatus.UNAVAILABLE;
		}
		return reindexStatus.get(indexName);
	}
	
	public void setReindexStatus(Index index, ReindexStatus reindexStatus) {
		this.reindexStatus.put(index.indexName(), reindexStatus);
		LOG.info("server reindex status of {} set to: {}", index.indexName(), reindexStatus);
	}
	
	public void setDataTransformationStatus(String stepName, ReindexStatus reindexStatus) {
		dataTransformationStatus.put(stepName, reindexStatus);
		LOG.info("server data transformation status of {} set to: {}", stepName, reindexStatus);
	}
	
	/**
	 * Unlike getReindexStatus, an unknown step yields null from HashMap.get rather than
	 * UNAVAILABLE.
	 */
	public ReindexStatus getDataTransformationStatus(String stepName) {
		return dataTransformationStatus.get(stepName);	
		
	}

	public void setIndexCreationStatus(Index index, Boolean status) {
		this.indexCreationStatus.put(index.indexName(), status);
	}

	public Boolean getIndexCreationStatus(String indexName) {
		if(indexCreationStatus.containsKey(indexName)) {
			return indexCreationStatus.get(indexName);
		}
		return false;
	}


	public ReindexStatus getBindingReindexStatus() {
		return bindingReindexStatus;
	}

	public void setBindingReindexStatus(ReindexStatus bindingReindexStatus) {
		this.bindingReindexStatus = bindingReindexStatus;
	}
	
	/**
	 * The record's id is the fixed ESIndexCreationData.ID, so a second call on the same index
	 * overwrites it; isCreated() then reports false and this method throws.
	 */
	public void setIndexCreationData(final Index index, final String messagingProtocolVersion) throws Exception {
		ESIndexCreationData creationData = new ESIndexCreationData(System.currentTimeMillis(), HostUtil.getHostname(), 
				messagingProtocolVersion);
		String creationDataJson = objectMapper.writeValueAsString(creationData);
		
		IndexRequestBuilder executableRequestBuilder = index.getClient()
				.prepareIndex(index.indexName(), ESIndexCreationData.TYPE, ESIndexCreationData.ID)
				.setRouting(ESIndexCreationData.ID)
				.setSource(creationDataJson);
		// actionGet blocks the calling thread until Elasticsearch replies.
		ListenableActionFuture<IndexResponse> executableRequest = executableRequestBuilder.execute();
		IndexResponse response = executableRequest.actionGet();
		
		if (response == null || !response.isCreated()) {
			throw new DrivenException("creation metadata could not be added to a new index");
		}
		if (executableRequest != null && executableRequest.getRootFailure() != null) {
				throw new DrivenException(executableRequest.getRootFailure());
		}
	}
	
	/**
	 * No id is given, so Elasticsearch generates one and each call adds a new message document;
	 * routing on the constant TYPE keeps all messages on one shard.
	 */
	public void setUpdateMessage(final Index index, final ReindexMessage reindexMessage) throws Exception {
		String messageDataJson = objectMapper.writeValueAsString(reindexMessage);
		
		IndexRequestBuilder executableRequestBuilder = index.getClient()
				.prepareIndex(index.indexName(), ReindexMessage.TYPE)
				.setRouting(ReindexMessage.TYPE)
				.setSource(messageDataJson);
		ListenableActionFuture<IndexResponse> executableRequest = executableRequestBuilder.execute();
		IndexResponse response = executableRequest.actionGet();
		
		if (response == null || !response.isCreated()) {
			throw new DrivenException("update message could not be added to a new index");
		}
		if (executableRequest.getRootFailure() != null) {
			throw new DrivenException(executableRequest.getRootFailure());
		}
	}

	/**
	 * Order within this method does not matter, as each call writes a different map.
	 */
	public void setStatusAsUpToDate(Index index) {
		setIndexCreationStatus(index, true);
		setReindexStatus(index, ReindexStatus.RUNNING_CURRENT);
		// With steps, each step name gets RUNNING_CURRENT through the overload below.
		if(index.hasDataTransformationStep()) {
			setDataTransformationStatus(index, ReindexStatus.RUNNING_CURRENT);
		} else {
			// singleton index.  Use index name - there is only one job to do
			setDataTransformationStatus(index.indexName(), ReindexStatus.RUNNING_CURRENT);
		}
	}

	/**
	 * An index with no step names updates nothing here.
	 */
	public void setDataTransformationStatus(Index index, ReindexStatus reindexStatus) {
		for(String curJob: index.getDataTransformationStepNames()) {
			setDataTransformationStatus(curJob, reindexStatus);
		}
	}	
	
	
	
}
