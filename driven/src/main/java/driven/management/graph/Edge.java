/*
 * Builds a new mutable map for one graph edge, holding the source id, target id and type under the
 * keys sourceID, targetID and edgeType.
 */
package driven.management.graph;

import java.util.HashMap;
import java.util.Map;

public class Edge {
    
    public static Map<String, Object> createEdge( String sourceId, String targetId, String type ) {
        Map<String, Object> edgeMap = new HashMap<>();
        edgeMap.put("sourceID", sourceId);
        edgeMap.put("targetID", targetId);
        edgeMap.put("edgeType", type);
        return edgeMap;
    }

}
