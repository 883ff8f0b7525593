package driven.common.es.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * template mappings for one index designation, as read from the global templates yml file
 */
public class IndexMapping {
	
	/**
	 * Stays null until set; templates starts as an empty list, not null.
	 */
	public String indexDesignation = null;
	public List<TemplateMapping> templates = new ArrayList<>();
	
}
