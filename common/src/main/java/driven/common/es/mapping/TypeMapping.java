/*
 * Describes one mapping type: its name, an optional parent type, and separate lists of plain,
 * multi and nested field mappings plus template mappings. Identity rests only on the type name, so
 * equals and hashCode treat two mappings with the same name as equal whatever their fields. Multi
 * and nested lists are exposed as lists of HierarchicalFieldMapping, so callers can walk child
 * fields without knowing the subclass.
 */
package driven.common.es.mapping;

import java.util.ArrayList;
import java.util.List;

public class TypeMapping {
    /**
     * The lists start empty so a mapping from the no-arg constructor can be filled without null
     * checks; the five-argument constructor replaces them with the caller's lists, which may be
     * null.
     */
    public List<FieldMapping> fields = new ArrayList<>();
    public List<MultifieldMapping> multiFields = new ArrayList<>();
    public List<NestedfieldMapping> nestedFields = new ArrayList<>();
    public String type;
    public String parentType;
    /**
     * No constructor sets this; it stays the empty list unless code adds to it or replaces it.
     */
    public List<TemplateMapping> templates = new ArrayList<>();


    /**
     * Both constructors are protected, so instances come from subclasses or this package.
     */
    protected TypeMapping() {
    }

    protected TypeMapping(String type, String parentType, List<FieldMapping> fieldMappings,
                          List<MultifieldMapping> multiFields, List<NestedfieldMapping> nestedFields) {
        this.type = type;
        this.parentType = parentType;
        this.fields = fieldMappings;
        this.multiFields = multiFields;
        this.nestedFields = nestedFields;
    }

    public final String getType() { return type; }
    public final String getParentType() {
        return parentType;
    }
    public void setParentType(String parentType) { this.parentType = parentType; }

    public List<FieldMapping> getFieldMappings() { return fields; }

    public List<TemplateMapping> getTemplateMappings() { return templates; }

    public List<? extends HierarchicalFieldMapping> getMultifieldMappings() { return multiFields; }
    public List<? extends HierarchicalFieldMapping> getNestedFieldMappings() { return nestedFields; }


    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || !(object instanceof TypeMapping)) return false;
        TypeMapping that = (TypeMapping) object;
        // Only type names are compared; a null type on this instance makes this call throw
        // NullPointerException.
        return type.equals(that.type);
    }

    @Override
    public int hashCode() {
        // Matches equals: the same type name gives the same hash.
        return type.hashCode();
    }

    @Override
    public String toString() {
        // The multi, nested and template lists are not part of this string.
        return "TypeMapping{" +
                "fields=" + fields +
                ", type='" + type + '\'' +
                ", parentType='" + parentType + '\'' +
                '}';
    }
}
