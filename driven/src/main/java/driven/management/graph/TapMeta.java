/*
 * TapMeta is a thin view over a tap's property map that reads and fills keys in place, so its
 * changes show in the caller's map. fromMapList indexes taps by id for Vertex lookups.
 * getFieldsRefsList finds field names in the tap's own scheme or, when that is missing, in its
 * first child's scheme.
 */
package driven.management.graph;

import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TapMeta {
    final Map<String, Object> tapMap;
    
    public TapMeta( Map<String, Object> tapMap ) {
        this.tapMap = tapMap;
    }
    
    /**
     * Copies the name entry into uri only when uri is absent or null, so an existing uri is kept.
     */
    public void enrich() {
        if( tapMap.get("uri") == null ) {
            tapMap.put( "uri"
                    , tapMap.get(CascadingFields.NAME) );
        }
    }
    
    public String getName() {
        return (String) tapMap.get( "name" );
    }
    
    /**
     * Compares the stored kind string, so the kind key has to be present.
     */
    public boolean isSource() {
        return tapMap.get( "kind" ).equals( "SOURCE" );
    }
    
    public boolean isSink() {
        return tapMap.get( "kind" ).equals( "SINK" );
    }
    
    public String getId() {
        return (String) tapMap.get(InfoFields.ID);
    }
    
    public List getProperties() {
        return (List) tapMap.get("properties");
    }
    
    /**
     * When two taps share an id, the later one in the list replaces the earlier one.
     */
    static public Map<String,TapMeta> fromMapList( List<Map<String,Object>> tapMaps ) {
        Map<String,TapMeta> l = new HashMap<>();
        for( Map<String,Object> map : tapMaps ) {
            TapMeta meta = new TapMeta( map );
            l.put(meta.getId(), meta );
        }
        return l;
    }
    
    /**
     * type picks a fields entry inside the scheme, such as sourceFields or sinkFields, and that
     * entry's names list is returned. Returns null when there are no children, or when neither the
     * tap nor its first child has a scheme.
     */
    public List<Object> getFieldsRefsList( String type ) {
        Map schemeMap = (Map) tapMap.get( "scheme" );
        if( schemeMap == null ) {
            Collection children = (Collection)tapMap.get( "children" );
            if( children == null || children.isEmpty() ) {
                return null;
            }
            Map childMap = (Map) children.iterator().next();
            schemeMap = (Map) childMap.get( "scheme" );
            if( schemeMap == null ) {
                return null;
            }
        }
        
        Map fieldsMap = (Map) schemeMap.get( type );
        return (List<Object>) fieldsMap.get( "names" );
    }
}
