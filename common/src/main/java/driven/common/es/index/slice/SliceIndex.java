package driven.common.es.index.slice;

import driven.common.es.index.Index;

import org.elasticsearch.client.Client;

/**
 * The Class SliceIndex.
 */
public class SliceIndex extends Index {

	public final static String ALIAS = "current_slice";
	public final static String INDEX_VERSION = "4";
	/**
	 * Derived name is "slice_4"; the prior-names list stops at slice_3.
	 */
	public final static String INDEX = "slice"+"_"+INDEX_VERSION;
	public static final String CONFIG_NAME = "slice";
	
	/**
	 * Instantiates a new slice index.
	 * 
	 * uses the constants for index and alias name
	 * @param client the elasticsearch client
	 */
	public SliceIndex(Client client) {
		super(INDEX, ALIAS, client, new SliceMapper());
	}

	/**
	 * Instantiates a new slice index.
	 *
	 * @param indexName the name of the underlying index to create on initialization, alias defaults to same name
	 * @param client the elasticsearch client
	 */
	public SliceIndex(String indexName, Client client) {
		// The alias equals indexName here, not current_slice.
		super(indexName, indexName, client, new SliceMapper());
	}

	@Override
	public String getConfigName() {
		return CONFIG_NAME;
	}
	
	/**
	 * returns the names of all extant indexes that were used for slices past.
	 */
	@Override
	public String[] getAllPriorIndexNames() {
		// Earlier slice indexes used the "cascading_" prefix, and there is no unversioned "slice"
		// entry.
		return new String[] {"cascading_1", "cascading_2", CONFIG_NAME+"_3"};
	}
	
	@Override
	public boolean hasDataTransformationCompleteMessage() {
		return false;
	}
}
