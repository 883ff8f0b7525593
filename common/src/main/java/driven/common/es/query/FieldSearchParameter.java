package driven.common.es.query;

/**
 * A mutable pair of a field name and the value to search for in that field.
 */
public class FieldSearchParameter {
    public String fieldName;
    public String parameterValue;

    public FieldSearchParameter(String fieldName, String parameterValue) {
        this.fieldName = fieldName;
        this.parameterValue = parameterValue;
    }
}
