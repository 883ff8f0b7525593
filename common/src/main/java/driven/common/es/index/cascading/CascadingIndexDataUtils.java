/*
 * Exports, imports, deletes and time-shifts app documents and their descendants in Elasticsearch.
 * Export walks app, flow, tap, cascade, step and slice in that order and writes one JSON object
 * per line, wrapped as docType, docID and doc; import reads those lines back as bulk upserts. When
 * the file holds legacy "Info" or "Stats" records, import takes two passes. The first pass upserts
 * every record and records child-to-parent ids in an AppImportAndMigrateContext. The second pass
 * rereads the file and adds the missing flow and app entries to step and slice parents. Deletion
 * removes taps, descendants and bindings before the app document itself.
 */
package driven.common.es.index.cascading;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import driven.DrivenException;
import driven.common.es.client.ESDirectoryClient;
import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.client.entity.BindingClient;
import driven.common.es.query.QueryUtils;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.search.SearchHit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CascadingIndexDataUtils {
    /**
     * Upper bound on ids placed in one terms query by exportDataBatches.
     */
    private static int ES_MAX_CLAUSE_COUNT = 1024; 
    /**
     * Cap on bulk items per request in both import passes; in finishMigrateAppBatch it counts only
     * upserted Info documents, not every record read.
     */
    static final int BULK_IMPORT_BATCH_SIZE = 10000;
    
    /**
     * Keys of the wrapper object that export writes on each line and import expects on each
     * record.
     */
    public static final String DOC_TYPE = "docType";
    public static final String DOC_ID = "docID";
    public static final String DOC = "doc";
    private static final Logger LOG = LoggerFactory.getLogger(CascadingIndexDataUtils.class);

    /**
     * Shifts the app document, then each flow whose parent is this app; cascades, steps, slices
     * and taps are left unchanged. A null flow set is skipped.
     */
    public static void timeShiftApp(String id, long shift, CascadingIndex cascadingIndex) throws IOException {
        timeShift(ProcessType.app, id, shift, cascadingIndex);
        // shift flows
        ESScopeClient esClient = new ESScopeClient(cascadingIndex.getClient());
        Set<String> flowIDs = esClient.findChildIDsFromParentIDs(ProcessType.flow, Lists.newArrayList(id));
        if (flowIDs != null) {
            for (String flowID: flowIDs) {
                timeShift(ProcessType.flow, flowID, shift, cascadingIndex);
            }
        }

    }

    /**
     * Runs the bundled Groovy time-shift script as an inline update of one document, passing the
     * amount as the "shift" parameter. Routing is set to the id, because the mapper requires
     * routing and the document must be addressed on the shard it was indexed to.
     */
    private static void timeShift(ProcessType type, String id, long shift, CascadingIndex cascadingIndex) throws IOException {
        Map<String, Object> params = Maps.newHashMap();
        params.put("shift", shift);

        // The script text is loaded from the classpath on every call.
        String script = IOUtils.toString(CascadingIndexDataUtils.class.getResourceAsStream("/driven/common/es/script/time-shift.groovy"));

        // The alias is chosen per process type, so apps and flows can live behind different
        // aliases.
        String indexAlias = QueryUtils.indexAlias(type);

        cascadingIndex.getClient()
                .prepareUpdate(indexAlias, type.name(), id)
                .setRouting(id)
                .setScript(script, ScriptService.ScriptType.INLINE)
                .setScriptLang("groovy")
                .setScriptParams(params)
                .execute()
                .actionGet();

    }

    /**
     * For each id, children and bindings are removed first and the app document last.
     */
    public static void deleteApps(Collection<String> appIDs, CascadingIndex cascadingIndex) {
        for (String id: appIDs) {
            deleteAppChildren(id, cascadingIndex);
            deleteAppBinding(id, cascadingIndex);
            // Deletes the app document itself by a term query on its id through the cascading
            // alias.
            cascadingIndex.getClient()
                    .prepareDeleteByQuery(CascadingIndex.ALIAS)
                    .setTypes(ProcessType.app.name())
                    .setQuery(QueryBuilders.termQuery("id", id))
                    .execute()
                    .actionGet();
        }
    }

    static void deleteAppBinding(String id, CascadingIndex cascadingIndex) {
        new BindingClient(cascadingIndex.getClient()).deleteForAppId(id);
    }

    /**
     * Flow ids must be collected before the later delete-by-query removes the flows, because taps
     * are reachable only through the parentID of their flow.
     */
    static void deleteAppChildren(String appId, CascadingIndex cascadingIndex) {
        ESScopeClient esClient = new ESScopeClient(cascadingIndex.getClient());
        Set<String> flowIDs = esClient.findChildIDsFromParentIDs(ProcessType.flow, Lists.newArrayList(appId));
        // Removes every tap whose parentID is one of this app's flows.
        cascadingIndex.getClient()
                .prepareDeleteByQuery(CascadingIndex.ALIAS)
                .setTypes("tap")
                .setQuery(QueryBuilders.constantScoreQuery(FilterBuilders.termsFilter("parentID", flowIDs)))
                .execute()
                .actionGet();

        // Removes cascades, flows, steps and slices whose nested parents list contains the app,
        // across the cascading alias and "current_slice". Steps and slices match only if their
        // parents include the app entry, which finishMigrateAppBatch adds for migrated imports.
        cascadingIndex.getClient()
                .prepareDeleteByQuery(CascadingIndex.ALIAS, "current_slice")
                .setTypes(ProcessType.cascade.name(),
                        ProcessType.flow.name(),
                        ProcessType.step.name(),
                        ProcessType.slice.name())
                .setQuery(QueryBuilders.nestedQuery("parents",
                                FilterBuilders.termFilter("parents.id", appId)))
                .execute().actionGet();
    }

    /**
     * Writes the given apps and all their descendants to the stream and returns the number of
     * documents written. If none of the apps is found, it returns 0 and writes nothing more. Each
     * level's ids come from the level above: flows and cascades from app ids, taps and steps from
     * flow ids, slices from step ids.
     */
    public static long exportApps(ObjectWriter jsonWriter, PrintStream stream, List<String> appIds, CascadingIndex cascadingIndex) throws IOException {
        long count = 0;
        ESScopeClient esClient = new ESScopeClient(cascadingIndex.getClient());

        count += exportData(jsonWriter, stream, ProcessType.app.name(), appIds, cascadingIndex);

        if (count < 1)
            return 0;

        //flow
        Set<String> flowInfoIds = esClient.findChildIDsFromParentIDs(ProcessType.flow, appIds);
        count += exportDataBatches(jsonWriter, stream, ProcessType.flow.name(), flowInfoIds, cascadingIndex);

        //tap
        ESDirectoryClient esDirectoryClient = new ESDirectoryClient(cascadingIndex.getClient());
        Set<String> tapIds = esDirectoryClient.findTapChildIDsFromFlowIDs(flowInfoIds);
        count += exportDataBatches(jsonWriter, stream, "tap", tapIds, cascadingIndex);

        //cascade
        Set<String> cascadeInfoIds = esClient.findChildIDsFromParentIDs(ProcessType.cascade, appIds);
        count += exportDataBatches(jsonWriter, stream, ProcessType.cascade.name(), cascadeInfoIds, cascadingIndex);

        //step
        Set<String> stepInfoIds = esClient.findChildIDsFromParentIDs(ProcessType.step, flowInfoIds);
        count += exportDataBatches(jsonWriter, stream, ProcessType.step.name(), stepInfoIds, cascadingIndex);

        //slice
        Set<String> sliceInfoIds = esClient.findChildIDsFromParentIDs(ProcessType.slice, stepInfoIds);
        count += exportDataBatches(jsonWriter, stream, ProcessType.slice.name(), sliceInfoIds, cascadingIndex);

        return count;
    }

    /**
     * Splits ids into groups of at most ES_MAX_CLAUSE_COUNT and exports each group. For example,
     * 2500 ids give batches of 1024, 1024 and 452. The ids are copied into a HashSet, so
     * duplicates collapse and which ids share a batch follows hash order.
     */
    private static long exportDataBatches(ObjectWriter jsonWriter, PrintStream stream, String docType, Collection<String> ids, CascadingIndex cascadingIndex) throws IOException {
        long totalCount = 0;
        Set<String> localInputSet = new HashSet<String>(ids);
        while (localInputSet.size() > 0) {
            // export in batches of at most ES_MAX_CLAUSE_COUNT ids so that no terms query
            // exceeds the ES clause max count
            Set<String> idBatch = new HashSet<String>();
            Iterator<String> iter = localInputSet.iterator();
            int cnt = 0;
            while (iter.hasNext()) {
                idBatch.add(iter.next());
                cnt++;
                if (cnt==ES_MAX_CLAUSE_COUNT)
                    break;
            }

            totalCount += exportData(jsonWriter, stream, docType, idBatch, cascadingIndex);

            // Removing the exported batch shrinks the working set, so the outer loop ends once
            // every id has been taken.
            localInputSet.removeAll(idBatch);
        }
        return totalCount;
    }

    /**
     * Searches the type's alias for the given ids, or for all documents when ids is null. It pages
     * through the hits by advancing "from" by the number already written and prints one JSON
     * object per line. Returns the count written.
     */
    private static long exportData(ObjectWriter jsonWriter, PrintStream stream, String docType, Collection<String> ids,
            CascadingIndex cascadingIndex) throws IOException {
        if (ids != null)
            System.out.println(String.format("Exporting %d of type '%s' ", ids.size(), docType));

        String indexAlias = QueryUtils.indexAlias(docType);
        SearchRequestBuilder builder = cascadingIndex.getClient().prepareSearch(indexAlias).setTypes(docType)
                .setQuery(ids == null ? QueryBuilders.matchAllQuery() : QueryBuilders.termsQuery(InfoFields.ID, ids)).setFrom(0);

        // With ids, one page can hold every match; with null ids, pages hold 1000 hits.
        if (ids != null)
            builder.setSize(ids.size());
        else
            builder.setSize(1000);
        SearchResponse search = builder.execute().actionGet();
        long total = search.getHits().getTotalHits();

        long count = 0;
        // Stops when all reported hits are written or a page comes back empty, so a shrinking
        // result set cannot keep the loop running.
        while (count < total && search.getHits().getHits().length > 0) {
            for (Iterator<SearchHit> itr = search.getHits().iterator(); itr.hasNext();) {
                count++;
                SearchHit hit = itr.next();
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                Map<String, Object> source = hit.sourceAsMap();

                // The LinkedHashMap keeps docType, docID and doc in that order on each line. docID
                // is taken from the source's "id" field, not from the hit id.
                item.put(DOC_TYPE, docType);
                item.put(DOC_ID, source.get("id"));
                item.put(DOC, source);

                stream.print(jsonWriter.writeValueAsString(item));
                stream.println();
            }
            if (count < total) {
                // The next page starts after the hits already written. For example, with 2500
                // total and a page size of 1000, "from" goes to 1000 and then 2000.
                search = builder.setFrom((int) count).execute().actionGet();
            }
        }

        return count;
    }

    /**
     * Returns count of the items imported
     */
    public static long importAndMigrateAppBatch(MappingIterator<Object> values, AppImportAndMigrateContext context, Set<String> appIds, CascadingIndex cascadingIndex) throws IOException {
        // Reads up to BULK_IMPORT_BATCH_SIZE records and sends them as one bulk of upserts, each
        // keyed and routed by docID. It returns 0 only when the iterator is already exhausted,
        // which ends the caller's loop. Each app id seen is added to appIds when that set is
        // given. If any item fails, each failure is logged and one DrivenException covers the
        // whole batch.
        if (!values.hasNextValue())
            return 0;

        long count = 0;

        BulkRequestBuilder bulkRequest = cascadingIndex.getClient().prepareBulk();

        while (values.hasNextValue() && count < BULK_IMPORT_BATCH_SIZE) {
            count++;
            Map<String, Object> map = (Map) values.nextValue();
            String docType = (String) map.get(DOC_TYPE);
            String docID = (String) map.get(DOC_ID);

            // this requires migration
            Map<String, Object> docMap = (Map) map.get(DOC);
            // Legacy Info and Stats records flag the import for the second pass and take their
            // real type from the type field inside the doc.
            if (docType.equals("Info") || docType.equals("Stats")) {
                context.setRequiresMigration();
                // docMap is the same map later sent as the upsert body, so this marker is stored
                // with the document.
                docMap.put("drivenOriginalSource", "importAndMigrateAppBatch - 1.1-wip-XXX");

                if (docType.equals("Info")) {
                    // generate cross ref
                    List<Map<String, Object>> parents = docMap.containsKey(InfoFields.PARENTS) ? (List<Map<String, Object>>) docMap
                            .get(InfoFields.PARENTS) : Collections.<Map<String, Object>> emptyList();

                    // Records parent links for the second pass: a document with an app parent is
                    // keyed to that app, and one with a flow parent is keyed to that flow. For
                    // example, flow F with app parent A stores F to A, and step S with flow parent
                    // F stores S to F.
                    for (Map<String, Object> parentMap : parents) {
                        if (parentMap.get(InfoFields.TYPE).equals(ProcessType.app.toString())) {
                            context.putFlowParentId(docID, (String) parentMap.get(InfoFields.ID));
                        } else if (parentMap.get(InfoFields.TYPE).equals(ProcessType.flow.toString())) {
                            context.putStepParentId(docID, (String) parentMap.get(InfoFields.ID));
                        }
                    }
                }

                docType = (String) docMap.get(CascadingFields.TYPE);
            } else if (docType.equals("Tap")) {
                // The legacy "Tap" type is mapped to the lowercase type used by export and
                // deletion.
                docType = "tap";
            }

            if (ProcessType.app.toString().equals(docType) && appIds != null) {
                appIds.add(docID);
            }

            // The alias comes from the resolved type, so a legacy record lands in the index for
            // its real type.
            String indexName = QueryUtils.indexAlias(docType);
            UpdateRequestBuilder request = cascadingIndex.getClient().prepareUpdate(indexName, docType, docID)
                    .setRouting(docID)
                    .setDoc((Map) map.get(DOC))
                    .setDocAsUpsert(true);

            bulkRequest.add(request);
        }

        BulkResponse bulkResponse = bulkRequest.execute().actionGet();
        if (!bulkResponse.hasFailures()) {
            return count;
        } else {
            BulkItemResponse[] failures = bulkResponse.getItems();

            for (BulkItemResponse failure : failures) {
                if (failure.isFailed()) {
                    LOG.error(failure.getFailureMessage());
                }
            }
        }

        // Reached only when the bulk had failures.
        throw new DrivenException(bulkResponse.buildFailureMessage());
    }

    /**
     * Second pass over the same file: it rereads records and upserts only Info documents with
     * completed parents lists, using the links gathered in the first pass. It returns 0 at once
     * when no migration was flagged or the iterator is exhausted. The returned count covers every
     * record read, not just upserts, so its total across batches can equal the first pass's count,
     * which importAndMigrateAppsFromFile checks.
     */
    public static long finishMigrateAppBatch(MappingIterator<Object> values, AppImportAndMigrateContext context, CascadingIndex cascadingIndex) throws IOException {
        if (!context.getRequiresMigration())
            return 0;

        if (!values.hasNextValue()) {
            return 0;
        }

        long totalCount = 0;
        long countUpsert = 0;

        BulkRequestBuilder bulkRequest = cascadingIndex.getClient().prepareBulk();

        // A batch may read many more than BULK_IMPORT_BATCH_SIZE records when few are Info, since
        // only upserts are counted.
        while (values.hasNextValue() && countUpsert < BULK_IMPORT_BATCH_SIZE) {
            totalCount++;

            Map<String, Object> map = (Map) values.nextValue();
            String docType = (String) map.get(DOC_TYPE);
            String docID = (String) map.get(DOC_ID);

            Map<String, Object> docMap = (Map) map.get(DOC);
            if (docType.equals("Info")) {

                List<Map<String, Object>> parents = docMap.containsKey(InfoFields.PARENTS) ? (List<Map<String, Object>>) docMap
                        .get(InfoFields.PARENTS) : Collections.<Map<String, Object>> emptyList();


                docType = (String) docMap.get(CascadingFields.TYPE);

                // For a step whose flow parent is F, the F-to-A link from the first pass supplies
                // the app parent A that is appended.
                if (docType.equals(ProcessType.step.toString())) {
                    // a step only has a flow parent, add the app parent of that flow
                    String appId = context.getFlowParentId(getParentTypeId(parents, ProcessType.flow));
                    parents.add(makeParentMap(ProcessType.app, appId));
                }

                // For a slice whose step parent is S, chains S to F and F to A, then appends both
                // the flow and the app parent.
                if (docType.equals(ProcessType.slice.toString())) {
                    String stepId = getParentTypeId(parents, ProcessType.step);
                    String flowId = context.getStepParentId(stepId);
                    String appId = context.getFlowParentId(flowId);
                    parents.add(makeParentMap(ProcessType.flow, flowId));
                    parents.add(makeParentMap(ProcessType.app, appId));
                }

                if (parents.size() > 0) {
                    docMap.put(InfoFields.PARENTS, parents);
                }

                String indexAlias = QueryUtils.indexAlias(docType);

                // Partial-doc update with upsert: fields in docMap overwrite those stored in the
                // first pass, and a missing document is created.
                UpdateRequestBuilder request = cascadingIndex.getClient().prepareUpdate(
                        indexAlias,
                        docType,
                        docID)
                        .setRouting(docID)
                        .setDoc(docMap)
                        .setDocAsUpsert(true);
                
                bulkRequest.add(request);

                countUpsert++;
            }
        }

        BulkResponse bulkResponse = bulkRequest.execute().actionGet();

        if (!bulkResponse.hasFailures()) {
            return totalCount;
        }
        else {
            BulkItemResponse[] failures = bulkResponse.getItems();

            for (BulkItemResponse failure : failures) {
                if (failure.isFailed()) {
                    LOG.error(failure.getFailureMessage());
                }
            }
        }

        throw new DrivenException(bulkResponse.buildFailureMessage());
    }

    /**
     * Imports a line-per-object JSON export, gunzipping when the file extension is "gz", by
     * calling importAndMigrateAppBatch until it returns 0. If any legacy record set the migration
     * flag, the file is opened again and run through finishMigrateAppBatch with the same context.
     * The two totals must then match, or a DrivenException is thrown.
     */
    public static long importAndMigrateAppsFromFile(ObjectReader jsonReader, File inputFile, Set<String> appIds, CascadingIndex cascadingIndex) throws IOException {
        InputStream stream = new FileInputStream(inputFile);
        try {
            if ("gz".equals(Files.getFileExtension(inputFile.getAbsolutePath()))) {
                stream = new GZIPInputStream(stream);
            }
            MappingIterator<Object> values = jsonReader.readValues(stream);

            AppImportAndMigrateContext context = new AppImportAndMigrateContext();

            long totalCount = 0;
            long count;
            while ((count = importAndMigrateAppBatch(values, context, appIds, cascadingIndex)) != 0) {
                totalCount += count;
            }

            if (!context.getRequiresMigration()) {
                return totalCount;
            }

            // requires 2nd pass
            long totalMigrateCount = 0;
            // The first stream is closed here, because the finally block closes only the stream
            // variable's final value.
            stream.close();
            stream = new FileInputStream(inputFile);
            if ("gz".equals(Files.getFileExtension(inputFile.getAbsolutePath()))) {
                stream = new GZIPInputStream(stream);
            }
            // A fresh reader is needed because the first stream was read to its end.
            values = jsonReader.readValues(stream);
            while ((count = finishMigrateAppBatch(values, context, cascadingIndex)) != 0) {
                totalMigrateCount += count;
            }

            if (totalCount != totalMigrateCount) {
                throw new DrivenException("total import count should be the same as total migrate count");
            }

            return totalMigrateCount;
        } finally {
            stream.close();
        }
    }

    /**
     * Returns the id of the first parent entry of the given type, or null when none matches.
     */
    private static String getParentTypeId(List<Map<String, Object>> parents, ProcessType type) {
        for (Map<String, Object> parent : parents) {
            if (parent.get(InfoFields.TYPE).equals(type.toString())) {
                return (String) parent.get(InfoFields.ID);
            }
        }
        return null;
    }

    /**
     * Builds a parents entry with the same type and id keys that getParentTypeId reads.
     */
    private static Map makeParentMap(ProcessType type, String id) {
        Map<String, Object> appParentMap = new LinkedHashMap<String, Object>();
        appParentMap.put(InfoFields.TYPE, type.toString());
        appParentMap.put(InfoFields.ID, id);
        return appParentMap;
    }

    /**
     * State carried from the first pass into the second: the migration flag and the
     * child-to-parent id links. The same instance must serve both passes of one file.
     */
    protected static class AppImportAndMigrateContext {
        boolean requiresMigration = false;

        public void setRequiresMigration() {
            requiresMigration = true;
        }

        /**
         * Keyed by child document id; a repeated child id overwrites the earlier parent.
         */
        Map<String, String> stepParentIdMap = new HashMap<String, String>();
        Map<String, String> flowParentIdMap = new HashMap<String, String>();

        public void putFlowParentId(String flowId, String appId) {
            this.flowParentIdMap.put(flowId, appId);
        }

        public String getFlowParentId(String flowId) {
            return this.flowParentIdMap.get(flowId);
        }

        public void putStepParentId(String stepId, String flowId) {
            this.stepParentIdMap.put(stepId, flowId);
        }

        public String getStepParentId(String stepId) {
            return this.stepParentIdMap.get(stepId);
        }

        public boolean getRequiresMigration() {
            return requiresMigration;
        }
    }

    /**
     * Returns whatever count BindingClient.deDupBindings reports.
     */
    public static int deDupBindings(CascadingIndex cascadingIndex) {
        return new BindingClient(cascadingIndex.getClient()).deDupBindings();
    }
}
