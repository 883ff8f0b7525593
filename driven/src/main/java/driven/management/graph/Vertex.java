/*
 * Vertex wraps one graph node's property map and edits it in place, adding display fields, step
 * ids, trap details and tap details that callers read back from their own maps. Display fields are
 * a list of maps keyed by name. They are first filled from tap schemes or edge results, and
 * enrichDisplayFields then annotates them with ordinals and comparators for splices. For GroupBy
 * and CoGroup splices, those annotations are copied forward along the forward edges to the
 * Aggregator and Buffer vertices that follow, with vertexById turning ids into maps.
 */
package driven.management.graph;

import driven.management.meta.CascadingFields;
import driven.management.meta.GraphType;
import driven.management.meta.InfoFields;
import driven.management.meta.TapKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.core.MultivaluedMap;

public class Vertex {
    
    final Map<String, Object> vertexMap;
    
    public Vertex( Map<String, Object> vertexMap ) {
        this.vertexMap = vertexMap;
    }
    
    /**
     * Each Vertex wraps the given map itself, so later edits reach the caller's maps.
     */
    public static List<Vertex> fromMapList( List<Map<String,Object>> vertexMaps ) {
        List<Vertex> l = new ArrayList<>();
        for( Map<String,Object> map : vertexMaps ) {
            l.add( new Vertex( map ) );
        }
        return l;
    }
    
    public String getId() {
        return (String) vertexMap.get(InfoFields.ID);
    }
    
    static public String getId( Map<String, Object> vertexMap ) {
        return (String) vertexMap.get(InfoFields.ID);
    }
    
    public String getName() {
        return (String) vertexMap.get(CascadingFields.NAME);
    }
    
    static public String getName( Map<String, Object> vertexMap ) {
        return (String) vertexMap.get(CascadingFields.NAME);
    }
    
    public List<String> getStepIds() {
        return getStepIds( vertexMap );
    }
    
    /**
     * When stepID is missing, a new empty list is returned without being stored, so adding to that
     * list does not change the vertex.
     */
    static public List<String> getStepIds( Map<String, Object> vertexMap ) {
        if( !vertexMap.containsKey("stepID") ) {
            return new ArrayList<>();
        }
        return (List<String>) vertexMap.get("stepID");
    }
    
    /**
     * The first call stores the given list itself. Later calls merge through a TreeSet, so the
     * result is sorted and has no duplicates. Example: a stored [b, a] plus [a, c] becomes [a, b,
     * c].
     */
    static public void addStepIds( Map<String, Object> vertexMap, List<String> stepIds ) {
        if( !vertexMap.containsKey("stepID") ) {
            vertexMap.put("stepID", stepIds);
        }
        else {
            List<String> currentStepIds = (List<String>) vertexMap.get("stepID");
            Set<String> stepIdSet = new TreeSet<String>(currentStepIds);
            stepIdSet.addAll(stepIds);
            vertexMap.put("stepID", new ArrayList(stepIdSet));
        }
    }
    
    static public void addGraphType(Map<String, Object> vertexMap, GraphType type ) {
        vertexMap.put("graphType", type.toString());
    }
    
    /**
     * resultEdges is keyed by vertex id. A vertex with no entry is left as it is; otherwise the
     * resolved result names of its edge become its display fields.
     */
    public void addDisplayFieldsFromEdge(Map<String,Map<String,Object>> resultEdges) {
        Map<String,Object> edge = resultEdges.get(vertexMap.get(InfoFields.ID));
        if(edge == null) return;
        Map<String,Object> resultResolved = (Map<String,Object>) edge.get("resultResolved");
        addDisplayFieldsFromRefList( (List<Object>)resultResolved.get("names"));
    }
    
    /**
     * Compares graphType as a string against the tap constant, so graphType must already be set,
     * as addGraphType does.
     */
    public boolean isTap() {
        if(!vertexMap.get("graphType").equals(GraphType.tap.toString())) {
            return false;
        }
        return true;
    }
    
    /**
     * Only taps whose role is source or sink count, so taps need a role set.
     */
    public boolean isEdgeTap() {
        if(!isTap()) return false;
        
        if(vertexMap.get("role").equals("source") || vertexMap.get("role").equals("sink")) {
            return true;
        }
        return false;
    }
    
    public boolean isSplice() {
        return vertexMap.containsKey("spliceType");
    }
    
    public boolean isGroupBy() {
        return (vertexMap.containsKey("spliceType") && vertexMap.get("spliceType").equals("GroupBy"));
    }
    
    public boolean isCoGroup() {
        return (vertexMap.containsKey("spliceType") && vertexMap.get("spliceType").equals("CoGroup"));
    }
    
    public boolean isBuffer() {
        return (vertexMap.containsKey("operationType") && vertexMap.get("operationType").equals("Buffer"));
    }
    
    public boolean isAggregator() {
        return (vertexMap.containsKey("operationType") && vertexMap.get("operationType").equals("Aggregator"));
    }
    
    /**
     * Replaces any existing displayFields with one map per reference, each holding just the
     * reference as a string name. A null list leaves the vertex unchanged. Example: [x, 3] gives
     * [{name: "x"}, {name: "3"}].
     */
    void addDisplayFieldsFromRefList( List<Object> refList ) {
        if( refList == null ) return;
        List<Map<String,Object>> resultFieldMaps = new ArrayList<>();
        for(Object ref : refList) {
            Map<String,Object> fieldMap = new HashMap<>();
            resultFieldMaps.add(fieldMap);
            fieldMap.put("name", String.valueOf(ref));
        }
        vertexMap.put("displayFields", resultFieldMaps);
    }
    
    /**
     * Source taps show their source fields, and every other tap shows its sink fields, falling
     * back to source fields when the sink list is null. Vertices with no tap under the same id are
     * skipped.
     */
    public void addDisplayFieldsFromTap( Map<String,TapMeta> tapMap ) {
        if(tapMap.containsKey(this.getId())) {
            TapMeta tap = tapMap.get(this.getId());
            if( tap.isSource() ) {
                addDisplayFieldsFromRefList(tap.getFieldsRefsList("sourceFields"));
            }
            else {
                addDisplayFieldsFromRefList( (tap.getFieldsRefsList("sinkFields") != null) ? tap.getFieldsRefsList("sinkFields") : tap.getFieldsRefsList("sourceFields") );
            }
        }
    }
    
    /**
     * The returned maps are the same objects held in displayFields, so writing to them changes the
     * vertex. If two display fields share a name, the later one wins.
     */
    Map<String,Map<String,Object>> makeDisplayFieldsNameMap() {
        Map<String,Map<String,Object>> returnMap = new HashMap<>();
        List<Map<String,Object>> displayFieldsList = (List<Map<String,Object>>) vertexMap.get("displayFields");
        if(displayFieldsList == null) return returnMap;
        for(Map<String,Object> displayObj : displayFieldsList) {
            returnMap.put((String)displayObj.get("name"),displayObj);
        }
        return returnMap;
    }
    
    /**
     * Each fields type writes its own ordinal key, so one display field can carry several ordinals
     * at once. Any other type name is ignored.
     */
    void addDisplayFieldAnnotations(String fieldsTypeName, Map<String,Object> displayFieldMap, Integer ord) {
        if(fieldsTypeName.equals("declaredFields")) {
            displayFieldMap.put("declaredFieldOrd", ord);
        }
        else if(fieldsTypeName.equals("resultGroupFields")) {
            displayFieldMap.put("resultGroupFieldOrd", ord);
        }
        else if(fieldsTypeName.equals("keySelectors")) {
            displayFieldMap.put("keySelectorOrd", ord);
        }
        else if(fieldsTypeName.equals("sortingSelectors")) {
            displayFieldMap.put("sortingSelectorOrd", ord);
        }
    }
    
    /**
     * A fields object with a kind key, instead of an explicit names list, stands for all of this
     * vertex's display fields. Otherwise the names list is used as given.
     */
    Set<String>  getFieldsNameSet(Map<String,Object> fieldsObj) {
        Set<String> namesSet = new HashSet<>();
        if(fieldsObj.containsKey("kind")) {
            
            List<Map<String,Object>> displayFieldsList = (List<Map<String,Object>>) vertexMap.get("displayFields");
            if( displayFieldsList == null ) return namesSet;
            for(int i = 0; i < displayFieldsList.size(); i++ ) {
                if(displayFieldsList.get(i).containsKey("name"))
                    namesSet.add((String)displayFieldsList.get(i).get("name"));
            }
        }
        else {
            List<String> fieldNames = (List<String>) fieldsObj.get("names");
            for(int i = 0; i < fieldNames.size(); i++) {
                namesSet.add(fieldNames.get(i));
            }
        }
        return namesSet;
    }
    
    /**
     * Numbers matching display fields upward from ordOffset and returns how many ordinals it gave
     * out, so callers can chain offsets. With a kind key, every display field not in
     * skipAnnotateFields is numbered. With names, only names found among the display fields are
     * handled. Each gets the comparator at the same index even when skipped, and an ordinal unless
     * skipped. Example: names [a, b, c], display fields a and c, offset 2: a gets 2, c gets 3, and
     * 2 is returned.
     */
    int attachFieldsToDisplayFields(String fieldsTypeName, Map<String,Object> fieldsObj, int ordOffset, Set<String> skipAnnotateFields) {
        
        if(fieldsObj.containsKey("kind")) {
            List<Map<String,Object>> displayFieldsList = (List<Map<String,Object>>) vertexMap.get("displayFields");
            int ord = 0;
            if( displayFieldsList == null ) return ord;
            for(int i = 0; i < displayFieldsList.size(); i++ ) {
                if(skipAnnotateFields == null
                        || !displayFieldsList.get(i).containsKey("name")
                        || !skipAnnotateFields.contains(displayFieldsList.get(i).get("name")))
                    addDisplayFieldAnnotations(fieldsTypeName,displayFieldsList.get(i), ordOffset + ord++);
            }
            return ord;
        }
        
        List<String> fieldNames = (List<String>) fieldsObj.get("names");
        List<String> fieldComparators = (List<String>) fieldsObj.get("comparators");
        
        Map<String,Map<String,Object>> displayFieldsMap = makeDisplayFieldsNameMap();
        
        int ord = 0;
        for(int i = 0; i < fieldNames.size(); i++) {
            Map<String,Object> displayFieldMap = displayFieldsMap.get(fieldNames.get(i));
            if(displayFieldMap != null) {
                String comparatorName = (fieldComparators != null) ? fieldComparators.get(i) : null;
                if(comparatorName != null) {
                    displayFieldMap.put("comparator", comparatorName);
                }
                if(skipAnnotateFields == null
                        || !skipAnnotateFields.contains(fieldNames.get(i))) {
                    addDisplayFieldAnnotations(fieldsTypeName,displayFieldMap,ordOffset + ord++);
                }
            }
        }
        
        return ord;
    }
    
    private void enrichSplice( MultivaluedMap<String,String> forwardEdgeMap, Map<String,Map<String,Object>> vertexById ) {
        if(!isSplice()) return;
        
        // add ords & comparators
        
        Map<String,Object> declaredFieldsObj = (Map<String,Object>) vertexMap.get("declaredFields");
        // Declared fields and result group fields are numbered from 0, and each key selector
        // starts keySelectorOrd again at 0.
        if(declaredFieldsObj != null) {
            attachFieldsToDisplayFields("declaredFields",declaredFieldsObj,0,null);
        }
        
        Map<String,Object> resultGroupFieldsObj = (Map<String,Object>) vertexMap.get("resultGroupFields");
        if(resultGroupFieldsObj != null) {
            attachFieldsToDisplayFields("resultGroupFields",resultGroupFieldsObj,0,null);
        }
        List<Map<String,Object>> keySelectorsMapList = (List<Map<String,Object>>) vertexMap.get("keySelectors");
        int orderingOffset = 0;
        Set<String> keyFieldsSet = new HashSet<>();
        if(keySelectorsMapList != null) {
            for(Map<String,Object> keySelectorObj : keySelectorsMapList) {
                attachFieldsToDisplayFields("keySelectors",(Map<String,Object>) keySelectorObj.get("fields"), 0, null);
                // In a GroupBy, key fields also take the first sorting ordinals, counted across
                // all key selectors in turn, and their names are kept in keyFieldsSet.
                if(isGroupBy()) {
                    keyFieldsSet.addAll(
                            getFieldsNameSet((Map<String,Object>) keySelectorObj.get("fields"))
                            );
                    orderingOffset += attachFieldsToDisplayFields("sortingSelectors",(Map<String,Object>) keySelectorObj.get("fields"), orderingOffset, null);
                }
            }
        }
        
        // Sorting selectors start after the key fields' sorting ordinals and skip the key fields,
        // so those keep their first numbers. Example: GroupBy key [a] gives a sortingSelectorOrd
        // 0, and a sort selector [b, a] then gives b ordinal 1 and leaves a at 0.
        List<Map<String,Object>> sortingSelectorsMapList = (List<Map<String,Object>>) vertexMap.get("sortingSelectors");
        if(sortingSelectorsMapList != null) {
            for(Map<String,Object> sortSelectorObj : sortingSelectorsMapList) {
                attachFieldsToDisplayFields("sortingSelectors",(Map<String,Object>) sortSelectorObj.get("fields"), orderingOffset, keyFieldsSet);
            }
        }
        
        // write to followers if aggregator or buffer
        if(isGroupBy() || isCoGroup()) {
            String id = getId();
            // Follows only the first forward edge out of each vertex. An Aggregator receives this
            // splice's display field attributes and the walk continues from it. A Buffer receives
            // them and ends the walk. Any other vertex, an id with no entry in vertexById, or a
            // vertex with no forward edge also ends it.
            while(id != null && forwardEdgeMap.containsKey(id)) {
                // get next from map
                Map<String,Object> nextVertexObj = vertexById.get(forwardEdgeMap.getFirst(id));
                id = null;
                if(nextVertexObj != null) {
                    Vertex nextVertex = new Vertex( nextVertexObj );
                    if(nextVertex.isAggregator()) {
                        nextVertex.propagateDisplayFieldAttributes(this);
                        id = nextVertex.getId();
                    }
                    else if(nextVertex.isBuffer()) {
                        nextVertex.propagateDisplayFieldAttributes(this);
                    }
                }
            }
        }
    }
    
    private void enrichTap() {
        TapMeta meta = new TapMeta(vertexMap);
        meta.enrich();
    }
    
    /**
     * Splices are checked first, so a vertex with spliceType is never handled as a tap. Any other
     * kind of vertex is left unchanged.
     */
    public void enrichDisplayFields( MultivaluedMap<String,String> forwardEdgeMap, Map<String,Map<String,Object>> vertexById )
    {
        if( isSplice() ) {
            enrichSplice( forwardEdgeMap, vertexById );
        }
        else if( isTap() ) {
            enrichTap();
        }
    }
    
    /**
     * For each of this vertex's display fields whose name also appears on propagateVertex, copies
     * every attribute of the other field over this one, so the splice's ordinals and comparators
     * overwrite any existing values.
     */
    private void propagateDisplayFieldAttributes(Vertex propagateVertex) {
        Map<String,Map<String,Object>> myFieldMap = makeDisplayFieldsNameMap();
        Map<String,Map<String,Object>> propFieldMap = propagateVertex.makeDisplayFieldsNameMap();
        for(Map.Entry<String,Map<String,Object>> entry : myFieldMap.entrySet() ) {
            if(propFieldMap.containsKey(entry.getKey())) {
                Map<String,Object> propMap = propFieldMap.get(entry.getKey());
                entry.getValue().putAll(propMap);
            }
        }
    }
    
    /**
     * Trap vertices get nothing and return null. For any other vertex, a trap registered under its
     * name has its uri stored as trapInfo and its map returned; with no match the vertex is
     * unchanged and null is returned.
     */
    public Map<String,Object> checkAndAddTrapInfo(Map<String,Object> trapNameMap) {
        if(vertexMap.containsKey("kind") && vertexMap.get("kind").equals(TapKind.TRAP.toString()) ) {
            return null;
        }
        
        if( getName() != null && trapNameMap.containsKey(getName()) ) {
            Map<String,Object> trapMap = (Map<String,Object>) trapNameMap.get(getName());
            String ident = (String) trapMap.get("uri");
            vertexMap.put("trapInfo", ident);
            return trapMap;
        }
        return null;
    }
    
    /**
     * Skips non-tap vertices and taps with no TapMeta under the same id. name and properties are
     * overwritten only when the TapMeta holds a non-null value.
     */
    public void addTapMeta(Map<String,TapMeta> tapMap) {
        if(!isTap()) return;
        if(tapMap.containsKey(getId())) {
            TapMeta meta = tapMap.get(getId());
            
            String name = meta.getName();
            if( name != null ) {
                vertexMap.put("name", name);
            }
            if( meta.getProperties() != null ) {
                vertexMap.put( "properties", meta.getProperties() );
            }
        }
    }
}
