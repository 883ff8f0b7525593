/*
 * Builds an Elasticsearch filtered query over one scope metadata type. It starts with a fixed term
 * filter on the type field, adds must and must-not term filters from the caller, and can wrap
 * another query. Subclasses fix the pairing of metadata class and process type, and the
 * constructor rejects a pair that does not match. Field names passed to the add methods are
 * checked against the public fields of the metadata class, which are loaded on first use. The
 * static factories create a subclass and add one must filter in a single call.
 */
package driven.common.es.query.metabase;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import driven.DrivenException;
import driven.management.meta.CascadingFields;
import driven.management.meta.MetaBase;
import driven.management.meta.ProcessType;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.BaseQueryBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;

public class MetaBaseQueryBuilder<M extends MetaBase> extends BaseQueryBuilder {

    /**
     * Starts with the type term filter added by the constructor, so it is never empty and the bool
     * filter always has a must entry.
     */
    private final List<FilterBuilder> mustClauses = new ArrayList<>();
    private final List<FilterBuilder> mustNotClauses = new ArrayList<>();
    /**
     * Holds the public field names of the metadata class, filled on the first validateField call;
     * if the class has no public fields it stays empty and is rebuilt on every call.
     */
    private final List<String> allowedFieldNames = new ArrayList<>();
    private final M metabaseType;
    private final ProcessType processType;
    private final QueryBuilder queryBuilder;
    /**
     * Optional name written as _name inside the bool filter; null leaves it out.
     */
    private String queryName;

    public MetaBaseQueryBuilder(M metabaseType,ProcessType processType,QueryBuilder queryBuilder) {
        this.metabaseType = metabaseType;
        this.processType = processType;
        // Must come after the processType assignment because getProcessType reads that field; the
        // term value is the process type's toString.
        mustClauses.add(FilterBuilders.termFilter(CascadingFields.TYPE,getProcessType().toString()));
        this.queryBuilder = queryBuilder;
        // Compares exact runtime classes, so an instance of a subclass of the expected metadata
        // class is rejected too.
        if(ProcessType.getScopeMeta(processType).getClass() != metabaseType.getClass()){
            throw new DrivenException("can not combine MetaBase: "+metabaseType.getClass().getSimpleName()+" and ProcessType: "+processType);
        }
    }

    public MetaBaseQueryBuilder(M metabaseType,ProcessType processType) {
        this(metabaseType,processType,null);
    }

    /**
     * Adds a term filter requiring fieldName to equal value, and returns this so calls can be
     * chained, typed as the raw base class.
     */
    public MetaBaseQueryBuilder addMustFilter(String fieldName, String value){
        validateField(fieldName);
        FilterBuilder filterBuilder = FilterBuilders.termFilter(fieldName,value);
        mustClauses.add(filterBuilder);
        return this;
    }

    public MetaBaseQueryBuilder addMustNotFilter(String fieldName, String value){
        validateField(fieldName);
        FilterBuilder filterBuilder = FilterBuilders.termFilter(fieldName,value);
        mustNotClauses.add(filterBuilder);
        return this;
    }

    /**
     * Throws DrivenException for the type field, so the fixed type filter cannot be contradicted.
     * It also throws for any name that is not a public field of the metadata class.
     */
    protected void validateField(String fieldName){
        if(fieldName.equals(CascadingFields.TYPE)){
            throw new DrivenException("a MetaBaseQueryBuilder can not alter the 'type' field");
        }
        if(allowedFieldNames.size() == 0){
            setAllowedFieldNames();
        }
        if(!allowedFieldNames.contains(fieldName)){
            throw new DrivenException("No field named: '"+fieldName+"' defined in "+getMetabaseType().getClass().getSimpleName());
        }
    }

    protected void setAllowedFieldNames(){
        // getFields includes inherited public fields; Lists.transform gives a lazy view, and
        // addAll copies the names into the list.
        allowedFieldNames.addAll(Lists.transform(Arrays.asList(getMetabaseType().getClass().getFields()),new Function<Field, String>() {
            @Override
            public String apply(Field input) {
                return input.getName();
            }
        }));
    }

    public void setQueryName(String queryName) {
        this.queryName = queryName;
    }

    public final M getMetabaseType() {
        return metabaseType;
    }

    protected final ProcessType getProcessType() {
        return processType;
    }

    /**
     * Writes a filtered object holding an optional query key (only when a wrapped query was given)
     * and a filter containing a bool with must, must_not and _name entries.
     */
    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject("filtered");
        if(queryBuilder != null){
            builder.field("query");
            queryBuilder.toXContent(builder,params);
        }
        builder.startObject("filter");
        builder.startObject("bool");
        doXArrayContent("must",mustClauses,builder,params);
        doXArrayContent("must_not",mustNotClauses,builder,params);
        if (queryName != null) {
            builder.field("_name", queryName);
        }
        builder.endObject();
        builder.endObject();
        builder.endObject();
    }

    private void doXArrayContent(String field,List<FilterBuilder> clauses,XContentBuilder builder,ToXContent.Params params) throws IOException {
        // An empty list writes nothing, so must_not is absent until addMustNotFilter is called.
        if (clauses.isEmpty()) {
            return;
        }
        // One clause is written as a single object and more than one as an array: a fresh builder
        // writes must as the lone type filter, and after one addMustFilter it writes a two-element
        // array.
        if (clauses.size() == 1) {

            builder.field(field);
            clauses.get(0).toXContent(builder,params);
        } else {
            builder.startArray(field);
            for (FilterBuilder analyzedClause : clauses) {
                analyzedClause.toXContent(builder,params);
            }
            builder.endArray();
        }
    }



    /**
     * Each factory creates the typed builder and adds one must filter, so the field is checked
     * against that type's metadata class; the two-argument forms pass a null wrapped query.
     */
    public static MetaBaseQueryBuilder getAppQueryBuilder(String fieldName,String value,QueryBuilder queryBuilder){
        return new AppQueryBuilder(queryBuilder).addMustFilter(fieldName, value);
    }

    public static MetaBaseQueryBuilder getAppQueryBuilder(String fieldName,String value){
       return getAppQueryBuilder(fieldName,value,null);
    }

    public static MetaBaseQueryBuilder getCascadeQueryBuilder(String fieldName,String value,QueryBuilder queryBuilder){
        return new CascadeQueryBuilder(queryBuilder).addMustFilter(fieldName, value);
    }

    public static MetaBaseQueryBuilder getCascadeQueryBuilder(String fieldName,String value){
        return getCascadeQueryBuilder(fieldName,value,null);
    }

    public static MetaBaseQueryBuilder getFlowQueryBuilder(String fieldName,String value,QueryBuilder queryBuilder){
        return new FlowQueryBuilder(queryBuilder).addMustFilter(fieldName, value);
    }

    public static MetaBaseQueryBuilder getFlowQueryBuilder(String fieldName,String value){
        return getFlowQueryBuilder(fieldName, value,null);
    }

    public static MetaBaseQueryBuilder getSliceQueryBuilder(String fieldName,String value,QueryBuilder queryBuilder){
        return new SliceQueryBuilder(queryBuilder).addMustFilter(fieldName, value);
    }

    public static MetaBaseQueryBuilder getSliceQueryBuilder(String fieldName,String value){
        return getSliceQueryBuilder(fieldName,value,null);
    }

    public static MetaBaseQueryBuilder getStepQueryBuilder(String fieldName,String value,QueryBuilder queryBuilder){
        return new StepQueryBuilder(queryBuilder).addMustFilter(fieldName,value);
    }

    public static MetaBaseQueryBuilder getStepQueryBuilder(String fieldName,String value){
        return getStepQueryBuilder(fieldName,value,null);
    }
}
