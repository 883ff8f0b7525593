/*
 * A field mapping carrying child fields, rendered as multifield or nested.
 */
package driven.common.es.mapping;

import java.util.List;

public interface HierarchicalFieldMapping extends FlatFieldMapping{

	public enum Hierarchy {MULTIFIELD, NESTED}
	public abstract List<FieldMapping> getFieldMappings();

}
