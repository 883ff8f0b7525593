package driven.common.es.mapping;

/**
 * Mapping definition for one field. The string fields hold the mapping values as text;
 * initDefaults fills in store, index and analyzer, then clears doc_values where this type does not
 * keep them.
 */
public class FieldMapping implements FlatFieldMapping{

	public static enum Analyzer{standard, simple, whitespace, stop, keyword, pattern, language, snowball, csv, custom, lower_keyword_trunc, keyword_trunc};
	public static String NOT_ANALYZED = "not_analyzed";
	public String name;
	public String type;
	public String analyzer;// defaults to standard when an index other than not_analyzed is set
	public String store;// defaults to false
	public String index;// defaults to not_analyzed without an analyzer, analyzed with one
	public String copy_to;// defaults to none	
	public String doc_values;// cleared unless 'type' is date, integer or long, or the type is string and the index is not analyzed

	public FieldMapping(){}
	
	/**
	 * Null arguments leave the matching field null so that initDefaults can supply the default
	 * later.
	 */
	public FieldMapping(String fieldName, String fieldType, Analyzer analyzer, Boolean store, Boolean doc_values){
		this.name = fieldName;
		this.type = fieldType;
		if (analyzer != null)this.analyzer = analyzer.name();
		if (store != null)this.store = String.valueOf(store);
		if (doc_values != null)this.doc_values = String.valueOf(doc_values);
	}

	/**
	 * Index and analyzer are resolved before the doc_values check because that check reads the
	 * resolved index. For example, a string field with neither analyzer nor index becomes
	 * not_analyzed and so keeps its doc_values.
	 */
	@Override
	public void initDefaults() {
		if (this.store == null){
			this.store = "false";
		}

		if (this.analyzer == null && this.index == null){
			this.index = NOT_ANALYZED;
		}else if (this.analyzer == null && !NOT_ANALYZED.equals(this.index)){
			this.analyzer = "standard";
		}else if (this.analyzer != null && this.index == null){
			this.index = "analyzed";
		}
		if ("date".equals(this.type) || "integer".equals(this.type) || "long".equals(this.type) || ("string".equals(this.type) && NOT_ANALYZED.equals(this.index))){
			// doc_values kept for these types
		}else{
			this.doc_values = null;// doc_values not applicable for the other types
		}
	}

	@Override
	public String getFieldName() {
		return this.name;
	}

	@Override
	public String getFieldType() {
		return this.type;
	}
	
	/**
	 * Boolean.valueOf gives false for null or for any text other than "true" in any case.
	 */
	@Override
	public Boolean getDocValues() {
		return Boolean.valueOf(doc_values);
	}
	
	/**
	 * Throws IllegalArgumentException if the stored text is not one of the Analyzer constant
	 * names, for example a value written straight into the public field.
	 */
	@Override
	public Analyzer getAnalyzer() {
		if (this.analyzer == null) return null;
		return Analyzer.valueOf(this.analyzer);
	}
	
	@Override
	public String getAnalyzerName(){
		if (this.getAnalyzer() == null) return null;
		return this.getAnalyzer().name();
	}

	@Override
	public Boolean getStorage() {
		return Boolean.valueOf(this.store);
	}

	@Override
	public String getIndex() {
		return this.index;
	}
	
	@Override
	public String getCopyTo() {
		return this.copy_to;
	}
	
	/**
	 * Equality and hashing use only the name, so two mappings of the same field with different
	 * settings count as duplicates. The name must be non-null.
	 */
	@Override
	public boolean equals(Object object){
		if (this == object)return true;
		if (!(object instanceof FieldMapping))return false;
		FieldMapping that = (FieldMapping)object;
		return this.name.equals(that.name);
	}
	
	@Override
	public int hashCode(){
		return this.name.hashCode();
	}
	
	@Override
	public String toString() {
		return "FieldMapping{" +
				"name='" + name + '\'' +
				", type='" + type + '\'' +
				", analyzer='" + analyzer + '\'' +
				", store='" + store + '\'' +
				", index='" + index + '\'' +
				'}';
	}
}
