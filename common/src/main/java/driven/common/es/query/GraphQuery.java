package driven.common.es.query;

import driven.management.meta.CascadingFields;
import driven.management.meta.GraphTerms;
import driven.management.meta.GraphType;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.elasticsearch.common.collect.Sets;

/**
 * Graph lookup criteria. Result fields always stay GraphTerms.DEFAULT_GRAPH_RESULT_FIELDS because
 * nothing reassigns them.
 */
public class GraphQuery extends Query {
    public static final GraphQuery NULL = new GraphQuery();
    private String[] resultFields = GraphTerms.DEFAULT_GRAPH_RESULT_FIELDS;
    private final GraphType type;
    private final Set<String> ids;
    private final Set<GraphType> edgeTypes;
    private final Boolean logicalFilter;
    private final GraphType retainTerminalEdgeType;
    private final Set<String> stepIds;


    /**
     * Without a TYPE parameter the type defaults to GraphType.element. An unknown type name makes
     * GraphType.valueOf throw IllegalArgumentException, and params must be non-null.
     */
    public GraphQuery(String id, MultivaluedMap<String, String> params) {
        this(params.containsKey(CascadingFields.TYPE) ? GraphType.valueOf(params.getFirst(CascadingFields.TYPE)) : GraphType.element, id);
    }

    private GraphQuery() {
        super(0, RESULTS_MAX);
        type = null;
        // NULL gets an empty id set rather than null, so getIDs on it can be iterated safely.
        ids = Collections.emptySet();
        edgeTypes = null;
        logicalFilter = null;
        retainTerminalEdgeType = null;
        stepIds = null;
    }

    public static GraphQuery makeQuery(GraphType type, Collection<String> ids,
                                       Set<GraphType> edgeTypes, Boolean logicalFilter,
                                       GraphType retainTerminalEdgeType, Set<String> stepIds) {
        return new GraphQuery(type, ids, edgeTypes, logicalFilter, retainTerminalEdgeType, stepIds);
    }

    private GraphQuery(GraphType type, Collection<String> ids,
                       Set<GraphType> edgeTypes, Boolean logicalFilter,
                       GraphType retainTerminalEdgeType, Set<String> stepIds) {
        super(0, RESULTS_MAX);
        this.type = type;
        // The ids are copied into a new set, which drops duplicates and detaches it from the
        // caller's collection. edgeTypes and stepIds are kept by reference.
        this.ids = Sets.newHashSet(ids);
        this.edgeTypes = edgeTypes;
        this.logicalFilter = logicalFilter;
        this.retainTerminalEdgeType = retainTerminalEdgeType;
        this.stepIds = stepIds;
    }

    private GraphQuery(GraphType type, String... ids) {
        super(0, RESULTS_MAX);
        this.type = type;
        this.ids = Sets.newHashSet(ids);
        edgeTypes = null;
        logicalFilter = null;
        retainTerminalEdgeType = null;
        stepIds = null;
    }

    @Override public String[] getResultFields() { return resultFields; }


    public GraphType getRetainTerminalEdgeType() {
        return retainTerminalEdgeType;
    }

    public GraphType getType() {
        return type;
    }
    public Collection<String> getIDs() { return ids; }
    public Set<GraphType> getEdgeTypes() { return edgeTypes;        }
    public Boolean getLogicalFilter() { return logicalFilter; }
    public Set<String> getStepIds() { return stepIds; }
}
