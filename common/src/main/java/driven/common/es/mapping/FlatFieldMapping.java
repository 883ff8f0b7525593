/*
 * Read view of one field's mapping settings. initDefaults fills any unset settings in place before
 * the converter reads them.
 */
package driven.common.es.mapping;

public interface FlatFieldMapping {

	public abstract String getFieldName();

	public abstract String getFieldType();

	public abstract Boolean getDocValues();
	
	public abstract FieldMapping.Analyzer getAnalyzer();

	public abstract String getAnalyzerName();

	public abstract Boolean getStorage();

	public abstract String getIndex();

	public abstract void initDefaults();

	public abstract String getCopyTo();

}
