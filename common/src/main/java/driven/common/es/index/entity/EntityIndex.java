package driven.common.es.index.entity;

import driven.common.es.client.entity.EntityManager;
import driven.common.es.index.Index;

import org.elasticsearch.client.Client;

/**
 * The Class EntityIndex.
 */
public class EntityIndex extends Index {

	public static final String ALIAS = "current_entity";
	public static final String INDEX_VERSION = "4";
	/**
	 * Derived name is "entity_4". The prior-names list below holds every entity name before it, so
	 * a new version needs the old name added there.
	 */
	public static final String INDEX = "entity"+"_"+INDEX_VERSION;
	public static final String CONFIG_NAME = "entity";
	
	/**
	 * Instantiates a new entity index.
	 *
	 * uses the constants for index and alias name
	 * @param client the elasticsearch client
	 */
	public EntityIndex(Client client) {
		super(INDEX, ALIAS, client, new EntityMapper());
	}

	/**
	 * Instantiates a new entity index.
	 *
	 * @param indexName the name of the underlying index to create on initialization, alias defaults to same name
	 * @param client the elasticsearch client
	 */
	public EntityIndex(String indexName, Client client) {
		// The alias equals indexName here, so current_entity is not used.
		super(indexName, indexName, client, new EntityMapper());
	}

	@Override
	public String getConfigName() {
		return CONFIG_NAME;
	}

	@Override
	public void applyInitialData() throws Exception {
		EntityManager manager = new EntityManager(this.client);
		// Defaults are seeded through the same client this index was built with.
		manager.initDefaultsHard();
	}

	/**
	 * returns the names of all extant indexes that were used for entity's past.
	 */
	@Override
	public String[] getAllPriorIndexNames() {
		// The unversioned name plus versions 1 to 3; the current "entity_4" is not listed.
		return new String[] {CONFIG_NAME, CONFIG_NAME+"_1", CONFIG_NAME+"_2", CONFIG_NAME+"_3"};
	}
	
	@Override
	public boolean hasDataTransformationCompleteMessage() {
		return false;
	}
}
