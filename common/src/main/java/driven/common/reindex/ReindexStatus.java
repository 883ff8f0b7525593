package driven.common.reindex;

/**
 * Reindex state of an index as reported to clients.
 */
public enum ReindexStatus {
	RUNNING_CURRENT, 	         //everything up to date.  'green' 
	REINDEX_NEEDED,   		     //a reindex is required
	IN_PROGRESS,       	         //a reindex job is running
	UNAVAILABLE,   		         //no status available, e.g. for an unknown index
	REINDEX_PERFORMED // reindex/data transformation has been performed
	;
}
