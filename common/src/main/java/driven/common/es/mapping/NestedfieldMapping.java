/*
 * A field mapping whose type is always the "nested" constant and which holds child field mappings
 * returned through the HierarchicalFieldMapping accessor. Both constructors set the type, so
 * callers never choose it.
 */
package driven.common.es.mapping;

import java.util.List;

public class NestedfieldMapping extends FieldMapping implements HierarchicalFieldMapping {
    /**
     * Type name written into the inherited type field by both constructors.
     */
    public static final String NESTED_ES_TYPENAME = "nested";
    public List<FieldMapping> fields;

    public NestedfieldMapping() {
        // This path does not call the superclass constructor that takes a type, so it assigns the
        // inherited field directly.
        this.type = NESTED_ES_TYPENAME;
    }

    public NestedfieldMapping(String fieldName, Analyzer analyzer, Boolean store, Boolean doc_values,
                              List<FieldMapping> fields) {
        super(fieldName, NESTED_ES_TYPENAME, analyzer, store, doc_values);
        this.fields = fields;
    }

    @Override
    public List<FieldMapping> getFieldMappings() { return fields; }

    @Override
    public String toString() {
        return "NestedfieldMapping{" +
                super.toString() +
                " fields=" + fields +
                '}';
    }
}
