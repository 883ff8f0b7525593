package driven.common.es.index;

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
import driven.common.es.index.cascading.CascadingIndex;
import driven.common.es.index.slice.SliceIndex;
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

/**
 * Utility class for various import/export functionalities.
 */
public class DrivenDataUtils {
  private static int ES_MAX_CLAUSE_COUNT = 1024;
  static final int BULK_IMPORT_BATCH_SIZE = 10000;
  public static final String DOC_TYPE = "docType";
  public static final String DOC_ID = "docID";
  public static final String DOC = "doc";
  private static final Logger LOG = LoggerFactory.getLogger(DrivenDataUtils.class);

  /**
   * Shifts the times of the application and of its flows by the given duration.
   */
  public static void timeShiftApp(String id, long shift, Index index) throws IOException {
    //shift Application info
    timeShift(ProcessType.app, id, shift, index);
    ESScopeClient esClient = new ESScopeClient(index.getClient());
    //find the flows contained in the app
    Set<String> flowIDs = esClient.findChildIDsFromParentIDs(ProcessType.flow, Lists.newArrayList(id));
    if(flowIDs != null) {
      //shift flows info
      for(String flowID : flowIDs) {
        timeShift(ProcessType.flow, flowID, shift, index);
      }
    }
  }

  /**
   * Shifts the times of a single process document using the time-shift script.
   */
  private static void timeShift(ProcessType type, String id, long shift, Index index) throws IOException {
    Map<String, Object> params = Maps.newHashMap();
    params.put("shift", shift);
    String script = IOUtils.toString(DrivenDataUtils.class.getResourceAsStream("/driven/common/es/script/time-shift.groovy"));
    String indexAlias = QueryUtils.indexAlias(type);

    index.getClient()
        .prepareUpdate(indexAlias, type.name(), id).setRouting(id)
        .setScript(script, ScriptService.ScriptType.INLINE)
        .setScriptLang("groovy")
        .setScriptParams(params)
        .execute().actionGet();
  }

  /**
   * Deletes the passed in app(s), their children and all associated binding records
   */
  public static void deleteApps(Collection<String> appIDs, CascadingIndex cascadingIndex) {
    for(String id : appIDs) {
      deleteAppChildren(id, cascadingIndex);
      deleteAppBinding(id, cascadingIndex);
      cascadingIndex.getClient().prepareDeleteByQuery("current_cascading").setTypes(ProcessType.app.name()).setQuery(QueryBuilders.termQuery("id", id)).execute().actionGet();
    }
  }

  /**
   * Deletes the app bindings.
   */
  static void deleteAppBinding(String id, CascadingIndex cascadingIndex) {
    new BindingClient(cascadingIndex.getClient()).deleteForAppId(id);
  }

  /**
   * Deletes the taps of the app's flows and all documents with the id passed in being a parent of any level.
   * Only ProcessTypes that are cascade, flow or lower are deleted.
   */
  static void deleteAppChildren(String appId, CascadingIndex cascadingIndex) {
    ESScopeClient esClient = new ESScopeClient(cascadingIndex.getClient());
    // Flow ids are collected before the delete below removes the flow documents.
    Set<String> flowIDs = esClient.findChildIDsFromParentIDs(ProcessType.flow, Lists.newArrayList(appId));
    // Taps are not among the types deleted below, so they are removed separately by matching
    // parentID against the app's flow ids.
    cascadingIndex.getClient().prepareDeleteByQuery("current_cascading").setTypes("tap").setQuery(QueryBuilders.constantScoreQuery(FilterBuilders.termsFilter("parentID", flowIDs))).execute().actionGet();
    // Matches any document whose nested parents list contains the app, across both the cascading
    // and slice indexes.
    cascadingIndex.getClient().prepareDeleteByQuery("current_cascading", "current_slice").setTypes(ProcessType.cascade.name(), ProcessType.flow.name(), ProcessType.step.name(), ProcessType.slice.name()).setQuery(QueryBuilders.nestedQuery("parents", FilterBuilders.termFilter("parents.id", appId))).execute().actionGet();
  }

  /**
   * Exports all of the application data for the passed in app IDs
   * @return the number of exported documents
   */
  public static long exportApps(final ObjectWriter jsonWriter, final PrintStream stream, final List<String> appIds, final CascadingIndex cascadingIndex) throws IOException {
    long count = 0;
    ESScopeClient esClient = new ESScopeClient(cascadingIndex.getClient());

    //apps
    count += exportData(jsonWriter, stream, ProcessType.app.name(), appIds, cascadingIndex);
    // When no app document matches, nothing below can belong to these apps, so the export stops
    // with 0.
    if(count < 1) return 0;

    //flows
    Set<String> flowInfoIds = esClient.findChildIDsFromParentIDs(ProcessType.flow, appIds);
    count += exportDataBatches(jsonWriter, stream, ProcessType.flow.name(), flowInfoIds, cascadingIndex);

    //taps
    ESDirectoryClient esDirectoryClient = new ESDirectoryClient(cascadingIndex.getClient());
    Set<String> tapIds = esDirectoryClient.findTapChildIDsFromFlowIDs(flowInfoIds);
    count += exportDataBatches(jsonWriter, stream, "tap", tapIds, cascadingIndex);

    //cascade infos
    Set<String> cascadeInfoIds = esClient.findChildIDsFromParentIDs(ProcessType.cascade, appIds);
    count += exportDataBatches(jsonWriter, stream, ProcessType.cascade.name(), cascadeInfoIds, cascadingIndex);

    //step infos
    Set<String> stepInfoIds = esClient.findChildIDsFromParentIDs(ProcessType.step, flowInfoIds);
    count += exportDataBatches(jsonWriter, stream, ProcessType.step.name(), stepInfoIds, cascadingIndex);

    //node infos
    Set<String> nodeInfoIds = esClient.findChildIDsFromParentIDs(ProcessType.node, stepInfoIds);
    count += exportDataBatches(jsonWriter, stream, ProcessType.node.name(), nodeInfoIds, cascadingIndex);

    //slices
    Set<String> sliceInfoIds = esClient.findChildIDsFromParentIDs(ProcessType.slice, stepInfoIds);
    // Slices are read through a SliceIndex client, and the alias comes from the slice doc type.
    SliceIndex sliceIndex = new SliceIndex(cascadingIndex.getClient());
    count += exportDataBatches(jsonWriter, stream, ProcessType.slice.name(), sliceInfoIds, sliceIndex);

    return count;
  }

  /**
   * Exports data in batches if the number of ids passed exceeds the allowable clause count for Elastic Search ES_MAX_CLAUSE_COUNT
   * @return the number of exported documents
   */
  private static long exportDataBatches(final ObjectWriter jsonWriter, final PrintStream stream, final String docType, final Collection<String> ids, Index index) throws IOException {
    long totalCount = 0;
    // Works on a copy so removing exported batches leaves the caller's collection untouched.
    Set<String> localInputSet = new HashSet<String>(ids);
    while(localInputSet.size() > 0) {
      Set<String> idBatch = new HashSet<String>();
      Iterator<String> iter = localInputSet.iterator();
      int cnt = 0;
      while(iter.hasNext()) {
        idBatch.add(iter.next());
        cnt++;
        // Caps each batch at ES_MAX_CLAUSE_COUNT ids so the terms query stays within the
        // Elasticsearch boolean clause limit. For example, 2500 ids are exported as batches of
        // 1024, 1024 and 452.
        if(cnt == ES_MAX_CLAUSE_COUNT) break;
      }
      totalCount += exportData(jsonWriter, stream, docType, idBatch, index);
      // Removing the exported batch is what moves the loop forward. The batch is drawn from this
      // same set, so every pass shrinks it and the loop ends when the set is empty.
      localInputSet.removeAll(idBatch);
    }
    return totalCount;
  }

  /**
   * Exports data for specific doc IDs, or all if null is passed in.
   * @return the number of exported documents
   */
  private static long exportData(final ObjectWriter jsonWriter, final PrintStream stream, final String docType, final Collection<String> ids, Index index) throws IOException {
    if(ids != null) {
      System.out.println(String.format("Exporting %d of type '%s' ", ids.size(), docType));
    }
    String indexAlias = QueryUtils.indexAlias(docType);
    SearchRequestBuilder builder = index.getClient().prepareSearch(indexAlias)
        .setTypes(docType)
        .setQuery(ids == null ? QueryBuilders.matchAllQuery() : QueryBuilders.termsQuery(InfoFields.ID, ids))
        .setFrom(0);
    //if ids are set only load those
    if(ids != null) {
      // The size equals the id count so one page can hold every requested document. With null ids
      // the query matches everything and is paged 1000 at a time.
      builder.setSize(ids.size());
    } else {
      builder.setSize(1000);
    }
    SearchResponse search = builder.execute().actionGet();
    long total = search.getHits().getTotalHits();
    long count = 0;

    // Ends when every reported hit is written or a page comes back empty, so a total that shrinks
    // during paging cannot loop forever.
    while (count < total && search.getHits().getHits().length > 0) {
      Iterator<SearchHit> itr = search.getHits().iterator();
      while (itr.hasNext()) {
        count++;
        SearchHit hit = itr.next();
        Map<String, Object> item = new LinkedHashMap<String, Object>();
        Map<String, Object> source = hit.sourceAsMap();
        item.put(DOC_TYPE, docType);
        item.put(DOC_ID, source.get("id"));
        item.put(DOC, source);

        // Writes one JSON object per line with docType, docID and doc keys, the shape the import
        // methods read back.
        stream.print(jsonWriter.writeValueAsString(item));

        stream.println();
      }
      if (count < total) {
        // The next page starts at the number of hits already written. With 2500 hits and pages of
        // 1000, requests start at 0, 1000 and 2000.
        search = builder.setFrom((int) count).execute().actionGet();
      }
    }

    return count;
  }

  /**
   * Tracks Import and Migrate Context using *ParentId: value for the flow and step keys.
   */
  protected static class AppImportAndMigrateContext {
    boolean requiresMigration = false;

    public void setRequiresMigration() {
      this.requiresMigration = true;
    }

    /**
     * Both maps are filled during the import pass and read during the migrate pass, so the same
     * context must be passed to both.
     */
    Map<String, String> stepParentIdMap = new HashMap<String, String>();
    Map<String, String> flowParentIdMap = new HashMap<String, String>();

    public void putFlowParentId(String flowId, String appId) {
      flowParentIdMap.put(flowId, appId);
    }

    public String getFlowParentId(String flowId) {
      return flowParentIdMap.get(flowId);
    }


    public void putStepParentId(String stepId, String flowId) {
      stepParentIdMap.put(stepId, flowId);
    }

    public String getStepParentId(String stepId) {
      return stepParentIdMap.get(stepId);
    }

    public boolean getRequiresMigration() {
      return requiresMigration;
    }
  }

  /**
   * Imports a batch of exported documents, remembering whether pre-1.1 data needs migration.
   * @param appIds A Set of appIds to accumulate for app migration.
   * @return Number of imports
   */
  public static long importAndMigrateAppBatch(MappingIterator<Object> values, AppImportAndMigrateContext context, Set<String> appIds, Index index) throws IOException {
    // A return of 0 is what ends the caller's import loop, so an exhausted iterator must return 0.
    if (!values.hasNextValue()) return 0;
    long count = 0;
    BulkRequestBuilder bulkRequest = index.getClient().prepareBulk();

    // At most 10000 documents go into one bulk request, and the caller calls again until 0 comes
    // back.
    while (values.hasNextValue() && count < BULK_IMPORT_BATCH_SIZE) {
      count++;
      Map<String, Object> map = (Map<String, Object>) values.nextValue();

      String docType = (String) map.get(DOC_TYPE);
      String docID = (String) map.get(DOC_ID);
      Map<String, Object> docMap = (Map<String, Object>) map.get(DOC);

      //detect pre-1.1 data format and swap old docTypes out for new-style
      if(docType.equals("Info") || docType.equals("Stats")) {
        //for pre-1.1 data we need to track down parentID of slice from flow
        context.setRequiresMigration();
        docMap.put("drivenOriginalSource", "importAndMigrateAppBatch - 1.1-wip-XXX");

        //check the parent types of the current info for * ParentId value to use for migration fix
        if(docType.equals("Info")) {
          // A document without a parents field is treated as an empty list and adds nothing to the
          // lookup maps.
          List<Map<String, Object>> parents = docMap.containsKey(InfoFields.PARENTS) ? (List<Map<String, Object>>) docMap.get(InfoFields.PARENTS) : Collections.EMPTY_LIST;

          for(Map<String,Object> parentMap : parents) {
            // An app parent records this document id in the flow map and a flow parent records it
            // in the step map. finishMigrateAppBatch reads these maps to fill in missing
            // ancestors.
            if(parentMap.get(InfoFields.TYPE).equals(ProcessType.app.toString())) {
              context.putFlowParentId(docID, (String) parentMap.get(InfoFields.ID));
            } else if(parentMap.get(InfoFields.TYPE).equals(ProcessType.flow.toString())) {
              context.putStepParentId(docID, (String) parentMap.get(InfoFields.ID));
            }
          }
        }

        // An old Info or Stats document is stored under the type named in its own type field,
        // which also selects its index alias.
        docType = (String)docMap.get(CascadingFields.TYPE);
      } else if(docType.equals("Tap")) {
        docType = "tap";
      }

      //accumulate apps for migration
      if(ProcessType.app.toString().equals(docType) && appIds != null) {
        appIds.add(docID);
      }

      //get the index for the provided infoType
      String indexName = QueryUtils.indexAlias(docType);

      //if the infoID already exists, then update that record (upsert)
      UpdateRequestBuilder request = index.getClient().prepareUpdate(indexName, docType, docID).setRouting(docID).setDoc((Map) map.get(DOC)).setDocAsUpsert(true);
      bulkRequest.add(request);
    }
    BulkResponse bulkResponse = bulkRequest.execute().actionGet();

    // Any failed item fails the whole batch. Every failure is logged and the batch throws,
    // although items that succeeded in the same bulk request are already written.
    if (!bulkResponse.hasFailures()) {
      return count;
    } else {
      //print out the failures
      BulkItemResponse[] failures = bulkResponse.getItems();
      for (BulkItemResponse fail : failures) {
        if (fail.isFailed()) {
          LOG.error(fail.getFailureMessage());
        }
      }
      throw new DrivenException(bulkResponse.buildFailureMessage());
    }
  }

  /**
   * Pre-1.1 step and slice documents lack some of their ancestors in their parents list. This batched migration
   * adds the missing flow and app parent entries and upserts the documents again.
   * @return the number of documents read in this batch
   */
  public static long finishMigrateAppBatch(MappingIterator<Object> values, AppImportAndMigrateContext context, Index index) throws IOException {
    // Without pre-1.1 data there is nothing to migrate, and the 0 ends the caller's loop at once.
    if (! context.getRequiresMigration() || ! values.hasNextValue()) return 0;
    long totalCount = 0, countUpsert = 0;
    BulkRequestBuilder bulkRequest = index.getClient().prepareBulk();

    // The cap counts only upserted Info documents, but the return value counts every document
    // read. That keeps the caller's migrate total comparable to the import total.
    while (values.hasNextValue() && countUpsert < BULK_IMPORT_BATCH_SIZE) {
      totalCount++;
      Map<String, Object> map = (Map<String, Object>) values.nextValue();

      String docType = (String) map.get(DOC_TYPE);
      String docID = (String) map.get(DOC_ID);
      Map<String, Object> docMap = (Map<String, Object>) map.get(DOC);

      //find the InfoType parents, if the given type is Info, switch in the missing intermediate
      // parent for step -> flow -> app or slice -> step -> flow -> app
      if(docType.equals("Info")) {
        List<Map<String, Object>> parents = docMap.containsKey(InfoFields.PARENTS) ? (List<Map<String, Object>>) docMap.get(InfoFields.PARENTS) : Collections.EMPTY_LIST;

        String infoType = (String)docMap.get(CascadingFields.TYPE);

        // A step gets its app from the flow-to-app entry recorded for its flow parent during
        // import.
        if(infoType.equals(ProcessType.step.toString())) {
          String lookupParentFlowId = getParentTypeId(parents, ProcessType.flow);
          String appId = context.getFlowParentId(lookupParentFlowId);

          parents.add(makeParentMap(ProcessType.app, appId));
        }

        // A slice finds its flow through the step map and then its app through the flow map, and
        // both are appended as parents. A missing link yields a parent with a null id.
        if(infoType.equals(ProcessType.slice.toString())) {
          String lookupParentStepId = getParentTypeId(parents, ProcessType.step);
          String lookupParentFlowId = context.getStepParentId(lookupParentStepId);
          String appId = context.getFlowParentId(lookupParentFlowId);

          parents.add(makeParentMap(ProcessType.flow, lookupParentFlowId));
          parents.add(makeParentMap(ProcessType.app, appId));
        }
        if(parents.size() > 0) {
          docMap.put(InfoFields.PARENTS, parents);
        }

        //get the index for the provided infoType
        String indexAlias = QueryUtils.indexAlias(infoType);

        //if the infoID already exists, then update that record (upsert)
        UpdateRequestBuilder request = index.getClient().prepareUpdate(indexAlias, infoType, docID).setRouting(docID).setDoc(docMap).setDocAsUpsert(true);
        bulkRequest.add(request);
        countUpsert++;
      }
    }
    BulkResponse bulkResponse = bulkRequest.execute().actionGet();

    if (!bulkResponse.hasFailures()) {
      return totalCount;
    } else {
      //print out the failures
      BulkItemResponse[] failures = bulkResponse.getItems();
      for (BulkItemResponse fail : failures) {
        if (fail.isFailed()) {
          LOG.error(fail.getFailureMessage());
        }
      }
      throw new DrivenException(bulkResponse.buildFailureMessage());
    }
  }

  /**
   * Imports an export file and, for pre-1.1 data, migrates it in a second pass over the file.
   * @param appIds If not null, app objects will have their ID values loaded into the set.
   * @return the number of imported documents
   */
  public static long importAndMigrateAppsFromFile(ObjectReader jsonReader, File inputFile, Set<String> appIds, Index index) throws IOException {
    InputStream stream = new FileInputStream(inputFile);
    try {
      //If file extension is `gz`, then handle as gzip
      if("gz".equals(Files.getFileExtension(inputFile.getAbsolutePath()))) {
        stream = new GZIPInputStream(stream);
      }
      MappingIterator<Object> values = jsonReader.readValues(stream);
      long count = 0;
      AppImportAndMigrateContext context = new AppImportAndMigrateContext();
      long totalCount = 0;
      // Each call imports up to 10000 documents, and a result of 0 means the file is exhausted.
      while ((count = importAndMigrateAppBatch(values, context, appIds, index)) != 0) {
        totalCount += count;
      }

      //If requires migration use the context to track the migration
      if(! context.getRequiresMigration()) {
        return totalCount;
      }

      long totalMigrateCount = 0;
      // The first pass consumed the iterator, so the file is opened again. The finally block
      // closes whichever stream is current.
      stream.close();
      stream = new FileInputStream(inputFile);
      if("gz".equals(Files.getFileExtension(inputFile.getAbsolutePath()))) {
        stream = new GZIPInputStream(stream);
      }
      values = jsonReader.readValues(stream);
      while ((count = finishMigrateAppBatch(values, context, index)) != 0) {
        totalMigrateCount += count;
      }
      // Both passes read the same file, so equal totals show that the migrate pass saw every
      // imported document.
      if(totalCount != totalMigrateCount) {
        throw new DrivenException("total import count should be the same as total migrate count");
      }
      return totalMigrateCount;
    } finally {
      stream.close();
    }
  }

  /**
   * Returns the id of the first parent of the given type, or null when there is none.
   */
  private static String getParentTypeId(List<Map<String, Object>> parents, ProcessType type) {
    for(Map<String,Object> parent : parents) {
      if(parent.get(InfoFields.TYPE).equals(type.toString())) {
        return (String)parent.get(InfoFields.ID);
      }
    }
    return null;
  }

  /**
   * Creates an ID map for the type and id passed in
   */
  private static Map makeParentMap(ProcessType type, String id) {
    Map<String,Object> appParentMap = new LinkedHashMap<String,Object>();
    appParentMap.put(InfoFields.TYPE, type.toString());
    appParentMap.put(InfoFields.ID, id);
    return appParentMap;
  }

  /**
   * Removes duplicate binding records for apps so that only one is left for any given app.
   */
  public static int deDupBindings(final CascadingIndex cascadingIndex) {
    return new BindingClient(cascadingIndex.getClient()).deDupBindings();
  }
}
