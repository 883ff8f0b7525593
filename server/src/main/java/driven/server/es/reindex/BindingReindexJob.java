/*
 * Reindexes Binding documents. Only the Binding type is selected, and the JSON source of each hit
 * is read back into a Binding. Writes go through ESBulkBindingClient. Finishing the job marks the
 * binding reindex as current and asks the reindex manager for a restart.
 */
package driven.server.es.reindex;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.common.es.index.Index;
import driven.common.es.status.IndexStatusManager;
import driven.common.reindex.ReindexStatus;
import driven.management.entity.Binding;
import driven.server.es.ESStatusService;

import java.util.Date;

import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.RangeFilterBuilder;
import org.elasticsearch.search.SearchHit;

/**
 * This class extends ESReindexJob by setting the source & sink classes for a binding index
 */
public class BindingReindexJob extends ESReindexJob<Binding> {

    private final ObjectMapper objectMapper = new ObjectMapper();

	public BindingReindexJob(String fromIndex, Index toIndex, Date startDate, Integer hitsPerPage,
                             Long keepMinutes, ReindexManager reindexManager, IndexStatusManager indexStatusManager,
						     Boolean doFlush,  Boolean forceReindex, ESStatusService esStatusService){

		super(fromIndex, toIndex, startDate, hitsPerPage, keepMinutes, reindexManager, indexStatusManager, doFlush,
                new ESBulkBindingClient(toIndex.getClient()), forceReindex, esStatusService);
	}

	@Override
	protected Binding convert(SearchHit searchHit) throws Exception {
        String _source = searchHit.sourceAsString();
        // The whole source is mapped onto Binding. With ObjectMapper defaults, a JSON property
        // that Binding cannot take makes readValue throw.
        return objectMapper.readValue(_source, Binding.class);
	}

	@Override
	protected String[] getIncludedTypes(){
		return new String[]{ Binding.class.getSimpleName() };
	}

	@Override
	protected void recordReindexDone() throws Exception {
        // The base bookkeeping runs first. After that, the binding status is set and the restart
        // flag is raised.
        super.recordReindexDone();
		indexStatusManager.setBindingReindexStatus(ReindexStatus.RUNNING_CURRENT);
		reindexManager.setRestartNeeded(true);
	}

	@Override
	protected RangeFilterBuilder getRangeOmission(){
		// With a start date, the filter matches bindings created strictly before it. For example,
		// a start of 1000 gives created < 1000. Without a start date there is no filter and the
		// method returns null.
		if (startDate != null) {
			return FilterBuilders.rangeFilter("created").lt(startDate.getTime());
		} else {
			return null;
		}
	}
}
