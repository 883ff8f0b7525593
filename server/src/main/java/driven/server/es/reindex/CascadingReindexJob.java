/*
 * Reindexes process documents into a new index as PutItems. Bindings, plugin error messages and
 * slices are left out, and the writes go through a cascading bulk client. Each hit becomes a
 * PutItem whose type is "tap" for Tap or tap documents, and otherwise the process type named in
 * the hit's type field. Its version comes from a per-job counter, and its source is tagged with
 * the name of the previous active index. Hits with an undefined type, or a pending time before the
 * start date, give null. When the job is done, the index is marked current and the binding reindex
 * is flagged as needed.
 */
package driven.server.es.reindex;

import com.google.common.collect.Lists;

import driven.common.es.client.ESBulkClient;
import driven.common.es.client.cascading.ESCascadingBulkClient;
import driven.common.es.index.Index;
import driven.common.es.status.IndexStatusManager;
import driven.common.reindex.ReindexStatus;
import driven.common.reindex.ReindexUtil;
import driven.management.entity.Binding;
import driven.management.meta.ProcessType;
import driven.management.meta.StatsFields;
import driven.management.rest.PutItem;
import driven.server.es.ESStatusService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.search.SearchHit;

/**
 * This class extends ESReindexJob by setting the source class for reindexing PutItems. Additionally, it is using the
 * ESCascadingBulkClient for upserting to ES
 */
public class CascadingReindexJob extends ESReindexJob<PutItem> {

	/**
	 * Starts at 1. Every converted hit takes the next value, including hits that are later
	 * skipped, so versions rise in conversion order but may have gaps.
	 */
	private AtomicLong versionCounter = new AtomicLong(1);

	public CascadingReindexJob(String fromIndex, Index toIndex, Date startDate, Integer hitsPerPage, Long keepMinutes,
							   ReindexManager reindexManager, IndexStatusManager indexStatusManager, Boolean doFlush,
							   Boolean forceReindex, ESStatusService esStatusService){

		this(fromIndex, toIndex, startDate,  hitsPerPage, keepMinutes, reindexManager, indexStatusManager, doFlush,
                new ESCascadingBulkClient(toIndex.getClient()), forceReindex, esStatusService);
	}

	public CascadingReindexJob(String fromIndex, Index toIndex, Date startDate, Integer hitsPerPage, Long keepMinutes,
							   ReindexManager reindexManager, IndexStatusManager indexStatusManager, Boolean doFlush,
							   ESBulkClient esBulkClient, Boolean forceReindex, ESStatusService esStatusService){

		super(fromIndex, toIndex, startDate, hitsPerPage, keepMinutes, reindexManager, indexStatusManager,
                doFlush, esBulkClient, forceReindex, esStatusService);
	}

	@Override
	protected PutItem convert(SearchHit searchHit) throws Exception {
		long _version = versionCounter.getAndIncrement();

		String _source = searchHit.sourceAsString();
		// Read as a returned field, not from the source. getReindexFields adds "id" and "type" so
		// these lookups have values.
		String key = (String)searchHit.field("id").getValue();
		String _type = null;

		// Taps are stored with either upper or lower case type names
		if (searchHit.getType().equals("Tap") || searchHit.getType().equals("tap"))
			_type = "tap";
		else
			_type = ProcessType.fromString(searchHit.field("type").getValue().toString()).name();

		// Items with an undefined process type are skipped
		if (ProcessType.undefined.name().equals(_type)){
			LOG.error("undefined: {}", _source);
			return null;
		}

		// This map is changed below and then serialised again as the new source.
		Map<String, Object> contents = searchHit.sourceAsMap();

		// Skip items whose non-zero pending time lies before the start date
		if (startDate != null && contents.containsKey(StatsFields.PENDING_TIME)) {
			Number pendingTimeNumber = (Number)contents.get(StatsFields.PENDING_TIME);
			// A pending time of 0 is kept. With startDate at 5000, a pending time of 3000 returns
			// null, while 7000 or 0 goes on.
			if (pendingTimeNumber.longValue() != 0 && pendingTimeNumber.longValue() < startDate.getTime()) {
				return null;
			}
		}

		// Note where we're coming from
		contents.put("drivenOriginalSource", ReindexUtil.getPreviousActiveIndexName(index));

		// The map is rebuilt as JSON, so the written source includes the drivenOriginalSource
		// field.
		_source = XContentFactory.jsonBuilder().map(contents).string();

		// The resolved process type fills two arguments, the counter value is the version, and key
		// comes from the hit's id field.
		return PutItem.create(null, null, _version,  _type, key, null, _type, null, _source);
	}

	@Override
	protected String[] getReindexFields(){

		// Adds type and id to the base field list, because convert reads both from each hit.
		List<String> fieldList = Lists.newArrayList(super.getReindexFields());
		fieldList.add("type");
		fieldList.add("id");
		return fieldList.toArray(new String[fieldList.size()]);
	}

	@Override
	protected String[] getExcludedTypes(){
		// Bindings are left to BindingReindexJob, which includes only that type. Plugin error
		// messages and slices are skipped entirely.
		List<String> skipList = Lists.newArrayList(super.getExcludedTypes());
		skipList.add(Binding.class.getSimpleName());
		skipList.add("DrivenPluginErrorMessage");
		skipList.add(ProcessType.slice.toString());
		return skipList.toArray(new String[skipList.size()]);
	}

	@Override
	protected void recordReindexDone() throws Exception {
		LOG.info("{} done reindexing PutItems into '{}'", getClass().getSimpleName(), index.indexName());
		// Unlike the binding job, this method does not call super.recordReindexDone(). It sets the
		// index status directly and marks bindings as needing a reindex.
		indexStatusManager.setReindexStatus(index, ReindexStatus.RUNNING_CURRENT);
		indexStatusManager.setBindingReindexStatus(ReindexStatus.REINDEX_NEEDED);
	}

	@Override
	protected FilterBuilder getRangeOmission(){
		/**
		 * Return: (statusTime in (0, startDate)) OR (pendingTime exists AND pendingTime in (0, startDate))
		 */
		if (startDate != null){
			// Example with startDate 1000: statusTime 500 matches the first branch. statusTime 0
			// with pendingTime 400 matches the second branch. statusTime 0 with no pendingTime
			// matches neither.
			return FilterBuilders.orFilter(
				FilterBuilders.rangeFilter("statusTime").gt(0L).lt(startDate.getTime()),
				FilterBuilders.andFilter(
					FilterBuilders.existsFilter(StatsFields.PENDING_TIME),
					FilterBuilders.rangeFilter(StatsFields.PENDING_TIME).gt(0L).lt(startDate.getTime())
				)

			);
		} else {
			return null;
		}
	}

}
