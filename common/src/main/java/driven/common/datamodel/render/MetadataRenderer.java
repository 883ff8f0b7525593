/*
 * Builds a per-field frequency summary for metadata, either across all apps the session's teams
 * can see or across the flows of one app. doExecute turns the request parameters into scope query
 * parameters and picks a process type. createPropertiesMissingAggs reads that type's mapping, and
 * buildAggregations adds one "missing" aggregation per leaf field, placing fields of nested-type
 * objects under nested aggregations. The query runs with those aggregations. handleMetadataValues
 * then turns each missing count into a frequency and labels each field by category. Aggregation
 * names are hex-encoded field paths, and they are decoded back when the results are read.
 */
package driven.common.datamodel.render;

import driven.DrivenException;
import driven.common.datamodel.render.metadata.Category;
import driven.common.datamodel.render.metadata.HardcodedFieldsMetadata;
import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.meta.ProcessType;
import driven.management.meta.ScopeTarget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.missing.MissingBuilder;
import org.elasticsearch.search.aggregations.bucket.nested.NestedBuilder;

public class MetadataRenderer extends Renderer
{
    protected MetadataRenderer(RenderContext context, MultivaluedMap<String, String> params)
    {
        super(context, params);
    }

    @Override
    protected Map<String, Object> doExecute(ESScopeClient client)
    {
        String view = params.getFirst("view");
        ScopeQueryParameters queryParams = null;
        Map<String, Object> finalResults = new HashMap<>();
        // Only the total hit count and the aggregations are read from the result, so the listing
        // limits are forced to zero and any sort is dropped; this changes the shared params even
        // when view is absent.
        params.putSingle("app.limit","0");
        params.putSingle("flows.limit","0");
        params.remove("sort");
        String type = null;
        if (view == null)
        {
            return finalResults;
        }
        if (view.equals("all_apps"))
        {
            checkTeams("all apps renderer requires session teams");
            if (params.containsKey("app.entity"))
            {
                throw new DrivenException("invalid query - entity cannot be specified from api");
            }
            // A user with no teams gets an empty map, and no text search or query runs.
            if (context.getUserTeamIds().isEmpty())
            {
                return finalResults;
            }
            MultivaluedMap<String, String> appParams = new MultivaluedHashMap<String, String>();
            // Copies the "app."-prefixed parameters with the prefix removed, so "app.since"
            // becomes "since".
            for (Map.Entry<String, List<String>> entry : params.entrySet())
            {
                if (entry.getKey().startsWith("app."))
                {
                    appParams.put(entry.getKey().substring("app.".length()), entry.getValue());
                }
            }
            // A non-null array of text-search errors is returned under "textSearchErrors" instead
            // of running the query.
            String[] textSearchErrors = handleAppTextSearch(appParams);
            if (textSearchErrors != null)
            {
                finalResults.put("textSearchErrors", textSearchErrors);
                return finalResults;
            }

            List<String> entities = new ArrayList<String>();
            // The entity filter is always built from the team selection, which is why a
            // caller-supplied "app.entity" is rejected above.
            processTeamSelection(client, entities);
            appParams.put("entity", entities);
            // The date-range handling is used only when "since" or "till" is present.
            if (!appParams.containsKey("since") && !appParams.containsKey("till"))
            {
                queryParams = new ScopeQueryParameters(appParams);
            }
            else
            {
                queryParams = handleAppDateRange(appParams);
            }
            type=ProcessType.app.name();
        }
        else if (view.equals("app"))
        {
            String appId = params.getFirst("appId");
            if (appId == null)
            {
                throw new DrivenException("Single app renderer requires 'appId' parameter");
            }
            // The app id is stored on the shared context before the query is built.
            context.setAppId(appId);
            MultivaluedMap<String, String> flowsParams = new MultivaluedHashMap<String, String>();
            for (Map.Entry<String, List<String>> entry : params.entrySet())
            {
                if (entry.getKey().startsWith("flows."))
                {
                    flowsParams.put(entry.getKey().substring("flows.".length()), entry.getValue());
                }
            }
            // Restricts the flows query to flow-type scopes whose parent is the given app.
            flowsParams.add("parent-id",appId);
            flowsParams.add(ScopeTarget.TYPE.toString(), ProcessType.flow.toString());
            flowsParams.add("parent-type", ProcessType.app.toString());
            queryParams = new ScopeQueryParameters(flowsParams);
            type=ProcessType.flow.name();

        }
        Map<String,AbstractAggregationBuilder> metadataFieldsAggs=createPropertiesMissingAggs(type, client);
        Map<String, QueryResult> resultsMap = executeListQueryFromQueryParamsWithAggregates(client,queryParams,metadataFieldsAggs);
        finalResults.put("metadataFieldsValues",handleMetadataValues(resultsMap));
        return finalResults;

    }


    /**
     * Fetches the mapping for the given type and walks its top-level "properties" from an empty
     * path; an IOException from the mapping lookup is rethrown as a DrivenException.
     */
    protected Map<String, AbstractAggregationBuilder> createPropertiesMissingAggs(String type, ESScopeClient client)
    {
        Map<String, AbstractAggregationBuilder> filterFieldAggs = new HashMap<String, AbstractAggregationBuilder>();
        try
        {
            Map<String, Object> mapping = getMapping(type, client);
            Map<String, Object> props = (Map) mapping.get("properties");
            buildAggregations(props,"",filterFieldAggs,null);
        }
        catch (IOException exception)
        {
            throw new DrivenException(exception);
        }
        return filterFieldAggs;
    }


    /**
     * Matched against the full dotted path, so these names are skipped only as top-level fields; a
     * path such as "x.graph" is still aggregated.
     */
    Set<String> exclude=new HashSet<String>(Arrays.asList("graph","sources","sinks"));

    // Walks the mapping properties and adds a "missing" aggregation per leaf field, nesting under nested types
    private void buildAggregations(Map<String, Object> map, String path, Map<String, AbstractAggregationBuilder> filterFieldAggs, NestedBuilder nestedParent)
    {
        for(Map.Entry<String,Object> entry:map.entrySet())
        {
            String currentPath = path+ entry.getKey();
            if(exclude.contains(currentPath))
            {
                continue;
            }
            // Any entry with its own "properties" is treated as an object and recursed into. Only
            // a "nested" type starts a new nested aggregation; a plain object passes the enclosing
            // one down unchanged.
            if(((Map) entry.getValue()).containsKey("properties"))
            {
                NestedBuilder nested=nestedParent;
                if("nested".equals(((Map)entry.getValue()).get("type")))
                {
                    nested = AggregationBuilders.nested(encodeStringToHex(entry.getKey()))
                            .path(entry.getKey());
                    // A top-level nested aggregation is keyed by its path in the result map, and a
                    // deeper one is attached as a sub-aggregation of its enclosing nested
                    // aggregation.
                    if(nestedParent==null)
                        filterFieldAggs.put(currentPath,nested);
                    else
                        nestedParent.subAggregation(nested);
                }
                currentPath = currentPath + ".";
                buildAggregations((Map)((Map) entry.getValue()).get("properties"),currentPath,filterFieldAggs,nested);
            }
            else
            {
                // For a leaf field "counters.group.c" outside any nested object, this adds a
                // top-level missing aggregation named by the hex of "counters.group.c" and keyed
                // by that plain path.
                MissingBuilder missing = AggregationBuilders.missing(encodeStringToHex(currentPath)).field(currentPath);
                if(nestedParent!=null)
                    nestedParent.subAggregation(missing);
                else
                    filterFieldAggs.put(currentPath,missing);
            }
        }
    }

    protected Object handleMetadataValues(Map<String, QueryResult> resultsMap)
    {
        if(resultsMap==null)
            return null;
        List<Map<String,Object>> result = new ArrayList<>();
        // The "*DEFAULT_RESULT*" entry supplies the total hit count; every other key is an
        // aggregation name whose bucket holds a "count".
        Long total = resultsMap.get("*DEFAULT_RESULT*").getTotalHits();
        for(String key:resultsMap.keySet())
        {
            if(!"*DEFAULT_RESULT*".equals(key))
            {
                Object cnt = resultsMap.get(key).get(key).get("count");
                // A field whose missing count equals the total appears in no hit, so it is left
                // out; the equals check matches only when cnt is a Long with the same value.
                if(cnt.equals(total))
                    continue;
                try
                {
                    // A key that cannot be decoded from hex is skipped rather than failing the
                    // whole response.
                    key = decodeHexToString(key);
                }
                catch (Exception e)
                {
                    continue;
                }
                Map<String, Object> fieldEntry = new HashMap<>();
                String category= Category.Common.name();
                String groupName=null;
                String displayName;
                // A top-level field takes its category and display name from the hardcoded
                // metadata if an entry exists; otherwise it stays Common and shows its own name.
                if(key.indexOf(".")==-1)
                {
                    Map<String, String> fieldMetadata = HardcodedFieldsMetadata.fieldsMap.get(key);
                    if(fieldMetadata!=null)
                    {
                        category = fieldMetadata.get("category");
                        displayName = fieldMetadata.get("displayName");
                    }
                    else
                        displayName=key;
                }
                else
                {
                    // For "counters.mapreduce.BYTES", the category becomes Counters, the group
                    // becomes "mapreduce" and the display name becomes "BYTES". "domainTags.env"
                    // becomes Tags with display "env", and any other prefix stays Common and shows
                    // its leaf name.
                    String topLevel = key.substring(0, key.indexOf("."));
                    String leaf= key.substring(key.lastIndexOf(".")+1,key.length());
                    if("counters".equals(topLevel))
                    {
                        category=Category.Counters.name();
                        groupName = key.substring(key.indexOf(".")+1, key.lastIndexOf("."));
                    }
                    else if ("domainTags".equals(topLevel))
                    {
                        category=Category.Tags.name();
                    }
                    displayName=leaf;
                }
                fieldEntry.put("fieldName",key);
                // The frequency is the number of hits that have the field; with a total of 10 and
                // 3 missing, it is 7.
                fieldEntry.put("frequency",total-(Long)cnt);
                fieldEntry.put("category",category);
                fieldEntry.put("displayName",displayName);
                fieldEntry.put("groupName",groupName);
                result.add(fieldEntry);
            }
        }
        return result;
    }
}
