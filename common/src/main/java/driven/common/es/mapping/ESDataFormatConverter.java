/*
 * Translates loaded type mappings into Elasticsearch mapping content and maps incoming record
 * scope types to document types. Flat fields become an alternating name/definition list for
 * PutMappingRequest.buildFromSimplifiedDef, followed by routing, timestamp and optional parent
 * meta entries. Multifield and nested fields are written as a properties object through an
 * XContentBuilder, and templates become a dynamic_templates array. DrivenMapper runs
 * resolveTypeDefaults at load time, while the conflict check runs at build time before each field
 * is emitted.
 */
package driven.common.es.mapping;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import driven.DrivenException;
import driven.management.meta.ProcessType;
import driven.management.rest.PutItem;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.mapper.object.DynamicTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESDataFormatConverter {
	private final static Logger LOG = LoggerFactory.getLogger(ESDataFormatConverter.class);

	/**
	 * Meta field names written by appendMetaObjects; _parent is added only when the type names a
	 * parent type.
	 */
	public enum META_FIELDS {
		_parent,
		_routing,
		_timestamp
	}

	/**
	 * Known process types and "tap" pass through unchanged. Any other name is matched by substring
	 * in the fixed order below, so the first family that matches wins.
	 */
	public static String getESDocType(PutItem putItem){
		String recordType = putItem.getScopeType();
		if (ProcessType.fromString(recordType) == ProcessType.undefined && !recordType.equals("tap")){
			
			if (recordType.contains("SliceInfo") || recordType.contains("SliceStats")){
				recordType = ProcessType.slice.name();
			}else if (recordType.contains("NodeStats") || recordType.contains("NodeInfo")){
				recordType = ProcessType.node.name();
			}else if (recordType.contains("StepStats") || recordType.contains("StepInfo") || recordType.contains("FlowStep")){
				recordType = ProcessType.step.name();
			}else if (recordType.contains("FlowStats") || recordType.contains("FlowInfo")){
				recordType = ProcessType.flow.name();
			}else if (recordType.contains("CascadeStats") || recordType.contains("CascadeInfo")){
				recordType = ProcessType.cascade.name();
			}else if (recordType.contains("AppStats") || recordType.contains("AppInfo")){
				recordType = ProcessType.app.name();
			}else if (recordType.contains("TapStats") || recordType.contains("TapInfo")){
				recordType = "tap";
			}else if (recordType.equals("DrivenPluginErrorMessage")){
				// kept as is
			}else{
				LOG.warn("unknown data format conversion for {}", recordType);
				// Unknown names lose dots and dollar signs, e.g. "a.b$C" becomes "abC".
				recordType = recordType.replace(".","");
				recordType = recordType.replace("$","");
			}
		}
		return recordType;
	}
	
	/**
	 * Each flat field is first checked for the not_analyzed/analyzer conflict and then contributes
	 * two entries, its name and its definition string. Only getFieldMappings is read here.
	 */
	public static XContentBuilder toFlatFieldContentBuilder(TypeMapping typeMapping, DrivenMapper drivenMapper){
		List<FieldMapping> fieldMappingList = typeMapping.getFieldMappings();
		for(FieldMapping fieldMapping : fieldMappingList) resolveFieldMappingDescriptionProblems(fieldMapping);
		// Iterables.transform is lazy, so the definition strings are built when appendMetaObjects
		// copies the list, after the validation loop above.
		Iterable<String> transformField = Iterables.concat(Iterables.transform(fieldMappingList, interleaveFieldFunction));
		List<String> fieldDefinitions = appendMetaObjects(typeMapping, transformField, drivenMapper);
		Object[] definitions = Iterables.toArray(fieldDefinitions, Object.class);
		return PutMappingRequest.buildFromSimplifiedDef(typeMapping.getType(), definitions);
	}

	/**
	 * Produces the shape {type:{properties:{...}}}, with the properties written by
	 * appendHierarchicalFieldsXContent.
	 */
	public static XContentBuilder toHierarchicalFieldContentBuilder(TypeMapping typeMapping, HierarchicalFieldMapping.Hierarchy hierarchy) throws Exception {
		XContentBuilder xContentBuilder = getJSONContentBuilder();
		xContentBuilder.startObject();
		xContentBuilder.startObject(typeMapping.getType());
		appendHierarchicalFieldsXContent(typeMapping, hierarchy, xContentBuilder);
		xContentBuilder.endObject();
		xContentBuilder.endObject();
		return xContentBuilder;
	}

	/**
	 * Each template becomes one single-key object in dynamic_templates, keyed by its name, in the
	 * order returned by getTemplateMappings.
	 */
	public static XContentBuilder toDynamicTemplateContentBuilder(TypeMapping typeMapping) throws Exception{
		List<TemplateMapping> templateMappings = typeMapping.getTemplateMappings();
		String typeName = typeMapping.getType();
		Collection<DynamicTemplate> dynamicTemplates = Collections2.transform(templateMappings, dynamicTemplateConverter);
		XContentBuilder xContentBuilder = getJSONContentBuilder();
		// start of content
		xContentBuilder.startObject();
		// begin type mapping object
		xContentBuilder.startObject(typeName);
		xContentBuilder.startArray("dynamic_templates");
		for(DynamicTemplate dynamicTemplate : dynamicTemplates) {
			xContentBuilder.startObject();
			xContentBuilder.field(dynamicTemplate.name());
			xContentBuilder.map(dynamicTemplate.conf());
			xContentBuilder.endObject();
		}
		xContentBuilder.endArray();
		// end type mapping object
		xContentBuilder.endObject();
		// end of content
		xContentBuilder.endObject();
		return xContentBuilder;
	}

	/**
	 * Any hierarchy other than MULTIFIELD or NESTED, including null, throws DrivenException. Each
	 * parent field is written with its own settings and then its children.
	 */
	protected static void appendHierarchicalFieldsXContent(TypeMapping typeMapping, HierarchicalFieldMapping.Hierarchy hierarchy, XContentBuilder xContentBuilder) throws Exception{
		List<? extends HierarchicalFieldMapping> fieldMappings;
		if (hierarchy == HierarchicalFieldMapping.Hierarchy.MULTIFIELD){
			fieldMappings = typeMapping.getMultifieldMappings();
		}else if (hierarchy == HierarchicalFieldMapping.Hierarchy.NESTED){
			fieldMappings = typeMapping.getNestedFieldMappings();
		}else{
			throw new DrivenException("can't resolve hierarchy: "+hierarchy);
		}
		xContentBuilder.startObject("properties");
		for(HierarchicalFieldMapping fieldMapping : fieldMappings){

			xContentBuilder.startObject(fieldMapping.getFieldName());
			appendFieldPropertiesToXContent(fieldMapping, xContentBuilder);
			appendFieldsToXContent(fieldMapping.getFieldMappings(), xContentBuilder, hierarchy);
			xContentBuilder.endObject();
		}
		xContentBuilder.endObject();
	}
	
	/**
	 * Only non-null settings are written. For FieldMapping, getStorage and getDocValues come from
	 * Boolean.valueOf and never return null, so store and doc_values are always written; an unset
	 * doc_values is written as false.
	 */
	protected static void appendFieldPropertiesToXContent(FlatFieldMapping fieldMapping, XContentBuilder xContentBuilder) throws Exception{
		if (fieldMapping.getAnalyzerName() != null){
			xContentBuilder.field("analyzer", fieldMapping.getAnalyzerName());
		}
		if (fieldMapping.getStorage() != null){
			xContentBuilder.field("store", fieldMapping.getStorage());
		}
		if (fieldMapping.getIndex() != null){
			xContentBuilder.field("index", fieldMapping.getIndex());
		}
		if (fieldMapping.getFieldType() != null){
			xContentBuilder.field("type", fieldMapping.getFieldType());
		}
		if (fieldMapping.getDocValues() != null){
			xContentBuilder.field("doc_values", fieldMapping.getDocValues());
		}
	}
	
	protected static void appendFieldsToXContent(List<FieldMapping> fieldMappings, XContentBuilder xContentBuilder, HierarchicalFieldMapping.Hierarchy hierarchy) throws Exception{
		// Children go under "properties" for nested fields and under "fields" for multifields.
		xContentBuilder.startObject(hierarchy == HierarchicalFieldMapping.Hierarchy.NESTED ? "properties" : "fields");
		for(FieldMapping fieldMapping : fieldMappings){
			resolveFieldMappingDescriptionProblems(fieldMapping);
			xContentBuilder.field(fieldMapping.getFieldName(), toFieldMap(fieldMapping));
		}
		xContentBuilder.endObject();
	}
	
	/**
	 * For FieldMapping, store and doc_values are always present because their getters never return
	 * null. Any other unset or empty-string setting is left out of the map.
	 */
	protected static Map<String, Object> toFieldMap(FieldMapping fieldMapping){
		Map<String, Object> retVal = new HashMap<>();
		addIfNotNull("analyzer", fieldMapping.getAnalyzerName(), retVal);
		addIfNotNull("store", fieldMapping.getStorage().toString(), retVal);
		addIfNotNull("index", fieldMapping.getIndex(), retVal);
		addIfNotNull("type", fieldMapping.getFieldType(), retVal);
		addIfNotNull("copy_to", fieldMapping.getCopyTo(), retVal);
		addIfNotNull("doc_values", fieldMapping.getDocValues(), retVal);
		return retVal;
	}
	
	protected static void addIfNotNull(String fieldName, Object fieldValue, Map<String, Object> map){
		// Only exact String values are tested for emptiness, e.g. a copy_to of "" leaves no key.
		if (fieldValue == null || (fieldValue.getClass() == String.class && ((String)fieldValue).isEmpty()))return;
		map.put(fieldName, fieldValue);
	}
	
	/**
	 * Appends meta pairs after the field pairs: _routing with the mapper's flag printed in
	 * lowercase (required=false for both entity and slice mappers), then _timestamp enabled and
	 * stored, then _parent with the parent type when one is set.
	 */
	protected static List<String> appendMetaObjects(TypeMapping typeMapping, Iterable<String> fieldDefs, DrivenMapper drivenMapper){
		List<String> initialFields = Lists.newArrayList(fieldDefs);
		initialFields.add(META_FIELDS._routing.name());
		initialFields.add("required="+drivenMapper.getDefaultRoutingRequired().toString().toLowerCase());
		initialFields.add(META_FIELDS._timestamp.name());
		initialFields.add("enabled=true,store=yes");
		if (typeMapping.getParentType() != null){
			initialFields.add(META_FIELDS._parent.name());
			initialFields.add("type="+typeMapping.getParentType());
		}
		return initialFields;
	}
	
	/**
	 * Builds the mapping body applied to matched fields, copying only the settings the template
	 * actually sets.
	 */
	protected static Map<String, Object> getTemplateMapping(TemplateMapping templateMapping){
		Map<String, Object> retVal = new HashMap<>();
		if (templateMapping.getType() != null){
			retVal.put("type", templateMapping.getType());
		}
		if (templateMapping.getStore() != null){
			retVal.put("store", templateMapping.getStore());
		}
		if (templateMapping.getFormat() != null){
			retVal.put("format", templateMapping.getFormat());
		}
		if (templateMapping.getIndex() != null){
			retVal.put("index", templateMapping.getIndex());
		}
		if (templateMapping.getAnalyzer() != null){
			retVal.put("analyzer", templateMapping.getAnalyzer());
		}
		return retVal;
	}
	
	/**
	 * After defaults, an analyzer with no index yields "analyzed", so this check trips only when
	 * not_analyzed and an analyzer are both set explicitly. getAnalyzer is reached only in that
	 * case, and it throws IllegalArgumentException for names outside FieldMapping.Analyzer. A
	 * conflict is logged and then thrown as DrivenException.
	 */
	protected static void resolveFieldMappingDescriptionProblems(FieldMapping fieldMapping){
		String errMsg = null;
		if (FieldMapping.NOT_ANALYZED.equals(fieldMapping.index) && fieldMapping.getAnalyzer() != null){
			errMsg = String.format("field '%s' has index of '%s' but a an analyzer of type '%s'", fieldMapping.name, FieldMapping.NOT_ANALYZED, fieldMapping.analyzer);
		}
		if (errMsg != null){
			LOG.error(errMsg);
			throw new DrivenException(errMsg);
		}
	}
	
	public static void resolveFieldListDefaults(List<FieldMapping> fieldMappings){
		for(FieldMapping fieldMapping : fieldMappings){
			fieldMapping.initDefaults();
		}
	}

	/**
	 * Visits flat fields and multifields together with their children; nested field mappings are
	 * not visited here.
	 */
	public static void resolveTypeDefaults(TypeMapping typeMapping){
		resolveFieldListDefaults(typeMapping.getFieldMappings());
		for(HierarchicalFieldMapping multifieldMapping : typeMapping.getMultifieldMappings()){
			multifieldMapping.initDefaults();
			resolveFieldListDefaults(multifieldMapping.getFieldMappings());
		}
	}
	
	/**
	 * Assembles the conf map handed to DynamicTemplate.parse: the mapping body under "mapping",
	 * plus each match criterion and the analyzer when set.
	 */
	protected static Function<TemplateMapping, DynamicTemplate> dynamicTemplateConverter = new Function<TemplateMapping, DynamicTemplate>(){
		@Override
		public DynamicTemplate apply(TemplateMapping templateMapping){
			Map<String, Object> conf = new HashMap<>();
			conf.put("mapping", getTemplateMapping(templateMapping));
			if (templateMapping.getMatch() != null){
				conf.put("match", templateMapping.getMatch());
			}
			if (templateMapping.getPathMatch() != null){
				conf.put("path_match", templateMapping.getPathMatch());
			}
			if (templateMapping.getUnmatch() != null){
				conf.put("unmatch", templateMapping.getUnmatch());
			}
			if (templateMapping.getPathUnmatch() != null){
				conf.put("path_unmatch", templateMapping.getPathUnmatch());
			}
			if (templateMapping.getMatchMappingType() != null){
				conf.put("match_mapping_type", templateMapping.getMatchMappingType());
			}
			if (templateMapping.getMatchPattern() != null){
				conf.put("match_pattern", templateMapping.getMatchPattern());
			}
			if (templateMapping.getAnalyzer() != null){
				conf.put("analyzer", templateMapping.getAnalyzer());
			}
			return DynamicTemplate.parse(templateMapping.getName(), conf);
		}
	};
	
	/**
	 * Type, store and index are always appended, so a null type prints "null". The analyzer is
	 * appended only when set, and doc_values always is, e.g. a long field with doc_values "true"
	 * and defaults gives "type=long,store=false,index=not_analyzed,doc_values=true".
	 */
	protected static String getESFieldDefinitionStrings(FieldMapping fieldMapping){
		StringBuilder simpleFieldDef = new StringBuilder();
		simpleFieldDef
		.append("type=")
		.append(fieldMapping.getFieldType())
		.append(",store=")
		.append(fieldMapping.getStorage())
		.append(",index=")
		.append(fieldMapping.getIndex());
		if (fieldMapping.getAnalyzer() != null)simpleFieldDef
		.append(",analyzer=")
		.append(fieldMapping.getAnalyzerName());
		if (fieldMapping.getDocValues() != null)simpleFieldDef
		.append(",doc_values=")
		.append(fieldMapping.getDocValues());
		return simpleFieldDef.toString();
	}
	
	/**
	 * Throwables.propagate rethrows the builder's checked IOException unchecked.
	 */
	private static XContentBuilder getJSONContentBuilder(){
		XContentBuilder xContentBuilder;
		try {
			xContentBuilder = XContentFactory.jsonBuilder();
		} catch (IOException exception) {
			throw Throwables.propagate(exception);
		}
		return xContentBuilder;
	}
	
	/**
	 * Each field yields [name, definition], which Iterables.concat flattens into the alternating
	 * list that buildFromSimplifiedDef reads.
	 */
	protected static Function<FieldMapping, List<String>> interleaveFieldFunction = new Function<FieldMapping, List<String>>(){

		@Override
		public List<String> apply(FieldMapping input) {			
			return Lists.newArrayList(input.getFieldName(), getESFieldDefinitionStrings(input));
		}
		
	};
}
