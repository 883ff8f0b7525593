/*
 * Loads Elasticsearch mapping definitions for one index from classpath yml resources. The
 * constructor first reads every document of the global templates file, keeping templates marked
 * __GLOBAL__ and templates whose designation matches the subclass's. It then reads each type
 * mapping from the scoped file, fills that type's field defaults and appends the kept templates to
 * it. All results land in final collections that are filled once during construction.
 * getTypeMappingNames projects them to type names.
 */
package driven.common.es.mapping;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import driven.DrivenException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * subclass this and provide a type mappings yml file for the index; templates are read from the global templates yml file
 */
public abstract class DrivenMapper {

	public final static String MAPPINGS_FILEPATH = "/driven/common/es/mapping/";
	public final static String GLOBAL_MAPPINGS_FILE = MAPPINGS_FILEPATH+"templates-es-mappings.yml";
	/**
	 * Designation that marks a templates document as applying to every index, whatever the
	 * subclass designation.
	 */
	public final static String GLOBAL_INDEX_TEMPLATE = "__GLOBAL__";	
	protected final Yaml typeYaml;
	protected final Yaml indexYaml;
	protected final Set<TypeMapping> typeMappings;
	protected final List<TemplateMapping> globalTemplateMappings;
	protected final List<TemplateMapping> indexTemplateMappings;
	protected final Logger LOG = LoggerFactory.getLogger(this.getClass());

	public DrivenMapper(String scopedIndexFileName){
		this(scopedIndexFileName, GLOBAL_MAPPINGS_FILE);
	}
	
	/**
	 * The constructor calls the abstract getIndexDesignation, so subclasses must answer it without
	 * relying on their own instance fields, which are not yet initialised at that point.
	 */
	public DrivenMapper(String scopedIndexFileName, String globalIndexFileName){
		indexYaml = new Yaml(new Constructor(IndexMapping.class));
		typeYaml = new Yaml(new Constructor(TypeMapping.class));
		this.globalTemplateMappings = new ArrayList<>();
		this.indexTemplateMappings = new ArrayList<>();
		this.typeMappings = new HashSet<>();
		// A missing global or scoped resource is only logged and the constructor returns early,
		// leaving every mapping collection empty instead of failing.
		if (globalIndexFileName == null || this.getClass().getResource(globalIndexFileName) == null){
			LOG.error("missing global config file: {}", globalIndexFileName);
			return;
		}
		if (this.getClass().getResource(scopedIndexFileName) == null){
			LOG.error("missing  config file: {}", scopedIndexFileName);
			return;
		}
		// iterate rhough global mappings documents first
		InputStream globalStream = this.getClass().getResourceAsStream(globalIndexFileName);
		// Documents with other designations are skipped. Several documents with the same
		// designation accumulate their templates in file order.
		for(Object curMapping : indexYaml.loadAll(globalStream)){
			IndexMapping indexMapping = (IndexMapping) curMapping;
			if (GLOBAL_INDEX_TEMPLATE.equals(indexMapping.indexDesignation)){
				this.globalTemplateMappings.addAll(indexMapping.templates);
			}else if (this.getIndexDesignation().equals(indexMapping.indexDesignation)){
				this.indexTemplateMappings.addAll(indexMapping.templates);
			}
		}
		// Closed only after the loop, because loadAll parses documents lazily while they are
		// iterated.
		IOUtils.closeQuietly(globalStream);
		// and then the specific index defined fields
		InputStream scopedStream = this.getClass().getResourceAsStream(scopedIndexFileName);
		for(Object curMapping : typeYaml.loadAll(scopedStream)){
			TypeMapping typeMapping = (TypeMapping) curMapping;					
			// Membership uses TypeMapping's own equality, so a repeated type in the scoped file
			// throws DrivenException and aborts construction.
			if (this.typeMappings.contains(typeMapping)){
				throw new DrivenException("type mapping already defined for "+typeMapping.getType()+" in "+scopedIndexFileName);
			}
			// Defaults are filled before templates are attached. Index templates are appended
			// ahead of global ones, so index-specific templates come first in each type's template
			// list.
			ESDataFormatConverter.resolveTypeDefaults(typeMapping);
			// resolve index global templates
			typeMapping.templates.addAll(this.indexTemplateMappings);
			// resolve system global templates
			typeMapping.templates.addAll(this.globalTemplateMappings);
			this.typeMappings.add(typeMapping);
		}
		IOUtils.closeQuietly(scopedStream);
	}

	public Set<TypeMapping> getTypeMappings() {
		return typeMappings;
	}

	/**
	 * The HashSet decides the order of the returned names, so callers must not rely on it.
	 */
	public String[] getTypeMappingNames(){
		Function<TypeMapping, String> typeMappingToName = new Function<TypeMapping, String>() {
			@Override
			public String apply(TypeMapping input) {
				return input.getType();
			}
		};
		Collection<String> typeNames = Collections2.transform(this.getTypeMappings(), typeMappingToName);
		return Iterables.toArray(typeNames, String.class);
	}
	
	/**
	 * whether a routing key is required for indexing requests
	 */
	public abstract Boolean getDefaultRoutingRequired();

	/**
	 * designation matched against the indexDesignation of the documents in the global templates file.
	 */	
	public abstract String getIndexDesignation();
	
}
