/*
 * Points the shared mapper loader at the slice type mappings yml. It declares "slice" as the
 * designation for template lookup and routing keys as not required.
 */
package driven.common.es.index.slice;

import driven.common.es.mapping.DrivenMapper;

public class SliceMapper extends DrivenMapper{
	
	public final static String MAPPINGS_FILE_SLICE = MAPPINGS_FILEPATH+"slice-es-mappings.yml";

	public SliceMapper() {
		super(MAPPINGS_FILE_SLICE);
	}
	
	@Override
	public Boolean getDefaultRoutingRequired() {
		return false;
	}

	@Override
	public String getIndexDesignation() {
		return "slice";
	}
}
