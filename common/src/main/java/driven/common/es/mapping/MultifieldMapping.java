/*
 * A field mapping that holds a list of child field mappings next to its own name, type, analyzer,
 * store and doc_values settings, and returns those children through the HierarchicalFieldMapping
 * accessor.
 */
package driven.common.es.mapping;

import java.util.List;

public class MultifieldMapping extends FieldMapping implements HierarchicalFieldMapping {
    /**
     * Child mappings, stored as the list reference passed in; the no-arg constructor leaves this
     * null.
     */
    public List<FieldMapping> fields;

    public MultifieldMapping() {
    }

    public MultifieldMapping(String fieldName, String fieldType, Analyzer analyzer, Boolean store, Boolean doc_values,
                             List<FieldMapping> fields) {
        super(fieldName, fieldType, analyzer, store, doc_values);
        this.fields = fields;
    }


    @Override
    public List<FieldMapping> getFieldMappings() { return fields; }

    @Override
    public String toString() {
        return "MultifieldMapping{" +
                super.toString() +
                " fields=" + fields +
                '}';
    }
}
