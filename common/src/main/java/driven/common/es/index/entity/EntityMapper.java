/*
 * Points the shared mapper loader at the entity type mappings yml. It declares "entity" as the
 * designation for template lookup and routing keys as not required.
 */
package driven.common.es.index.entity;

import driven.common.es.mapping.DrivenMapper;

public class EntityMapper extends DrivenMapper{
	
	public final static String MAPPINGS_FILE_ENTITY = MAPPINGS_FILEPATH+"entity-es-mappings.yml";

	public EntityMapper() {
		super(MAPPINGS_FILE_ENTITY);
	}
	
	@Override
	public Boolean getDefaultRoutingRequired() {
		return false;
	}
	
	@Override
	public String getIndexDesignation() {
		return "entity";
	}
}
