package driven.server.es.reindex;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.common.es.client.entity.ESEntityBulkClient;
import driven.common.es.index.Index;
import driven.common.es.status.IndexStatusManager;
import driven.management.entity.Entity;
import driven.server.es.ESStatusService;

import java.util.Date;

import org.elasticsearch.search.SearchHit;

/**
 * Each hit is turned into the Entity class registered for its _type.
 */
public class EntityReindexJob extends ESReindexJob<Entity>
{
    /**
     * object mapper.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * reindex job,  directly maps types to objects in a 1:1 mapping.
     * @param fromIndex source index name
     * @param toIndex destination index
     * @param startDate start date to reindex from
     * @param hitsPerPage number of hits per page
     * @param keepMinutes scroll keep-alive in minutes
     * @param reindexManager reindex state manager
     * @param indexStatusManager index status manager
     * @param doFlush set true to do periodic flush
     * @param forceReindex forces re-indexing
     */
    public EntityReindexJob(String fromIndex, Index toIndex, Date startDate, Integer hitsPerPage, Long keepMinutes, ReindexManager reindexManager,
            IndexStatusManager indexStatusManager, Boolean doFlush, Boolean forceReindex, ESStatusService esStatusService)
    {
        super(fromIndex, toIndex, startDate, hitsPerPage, keepMinutes, reindexManager, indexStatusManager, doFlush,
                new ESEntityBulkClient(toIndex.getClient()), forceReindex, esStatusService);
    }

    @Override
    protected Entity convert(SearchHit searchHit) throws Exception
    {
        String _source = searchHit.sourceAsString();
        String _type = searchHit.getType();
        // The document's _type, not its content, decides the target class.
        return toJavaObject(_type, _source);
    }

    protected Entity toJavaObject(String type, String json) throws Exception
    {
        // figure out the correct object type
        @SuppressWarnings("unchecked")
        Class<Entity> dataClass = (Class<Entity>)Entity.Type.getDataClass(type);
        // A type with no mapping resolves to the nullEntity class. Returning null makes the base
        // skip the document. With logConvertNullAsError left true, the base logs it a second time.
        if (dataClass != Entity.Type.nullEntity.getDataClass())
        {
            return objectMapper.readValue(json, dataClass);
        }
        LOG.error("no migration defined for {}. \n skipping {}", type, json);
        return null;
    }
}
