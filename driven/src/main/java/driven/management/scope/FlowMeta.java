/*
 * FlowMeta carries flow-level metadata on top of the ScopeStatsMeta statistics. This covers the
 * flow's version, its links to parents and children, its sources and sinks, a graph object, the
 * vendor, and optional platform, descriptor and counter data. Both constructors forward a map, or
 * null, to the superclass.
 */
package driven.management.scope;

import driven.management.meta.NullAllowed;

import java.util.List;
import java.util.Map;

public class FlowMeta extends ScopeStatsMeta {

  public String version;
  public List parents;
  public List children;
  public List parentsType;
  public List parentsId;
  public List childrenId;
  public List sources;
  public List sinks;
  public Object graph;
  public String vendor;
  @NullAllowed public Object platformInfo;
  @NullAllowed public String platformRunMode;
  @NullAllowed public String platformMode;
  @NullAllowed public Object flowDescriptor;

  @NullAllowed public Object counters;
  @NullAllowed public Object countersCounts;

  public FlowMeta() {
    super(null);
  }

  public FlowMeta(final Map objMap) {
    super(objMap);
  }
}
