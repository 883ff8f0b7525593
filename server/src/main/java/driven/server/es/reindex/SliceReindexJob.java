/*
 * Reuses the cascading reindex job for slice documents: it passes a slice bulk client built on the
 * target index's client and narrows the type filters to the slice process type.
 */
package driven.server.es.reindex;

import driven.common.es.client.slice.ESSliceBulkClient;
import driven.common.es.index.Index;
import driven.common.es.status.IndexStatusManager;
import driven.management.meta.ProcessType;
import driven.server.es.ESStatusService;

import java.util.ArrayList;
import java.util.Date;

/**
 * Search each slice from a prior index and add it to the new one.
 */
public class SliceReindexJob extends CascadingReindexJob {

	public SliceReindexJob(String fromIndex, Index toIndex, Date startDate, Integer hitsPerPage, Long keepMinutes,
			ReindexManager reindexManager, IndexStatusManager indexStatusManager, Boolean doFlush,
			Boolean forceReindex, ESStatusService esStatusService) {
		// A new bulk client is made from toIndex on each construction, so jobs do not share one.
		super(fromIndex, toIndex, startDate, hitsPerPage, keepMinutes, reindexManager, indexStatusManager, doFlush,
				new ESSliceBulkClient(toIndex.getClient()), forceReindex, esStatusService);

	}

	@Override
	protected String[] getIncludedTypes() {
		return new String[] { ProcessType.slice.name() };
	}

	@Override
	protected String[] getExcludedTypes() {
		ArrayList<String> retVal = new ArrayList<String>();
		// This starts from the parent's exclusion list and drops the slice type, so the included
		// slice type is not also excluded, while every other excluded type is kept in its original
		// order.
		for (String item : super.getExcludedTypes()) {
			if (!item.equals(ProcessType.slice.name())) {
				retVal.add(item);
			}
		}
		return retVal.toArray(new String[retVal.size()]);
	}
}
