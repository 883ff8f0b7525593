/*
 * NodeMeta carries node-level metadata on top of the ScopeStatsMeta statistics. This covers parent
 * links, sources, sinks and traps, a process id, counters, and optional progress, tuple-count and
 * memory figures. Its field set matches StepMeta's field for field. Both constructors forward a
 * map, or null, to the superclass.
 */
package driven.management.scope;

import driven.management.meta.NullAllowed;

import java.util.List;
import java.util.Map;

public class NodeMeta extends ScopeStatsMeta {

  public List parents;
  public List parentsType;
  public List parentsId;
  @NullAllowed public String processID;
  public Object counters;
  public List sources;
  public List sinks;
  public List traps;

  @NullAllowed public Number lastUpdateTime;
  @NullAllowed public String statusURL;
  @NullAllowed public Number mapProgress;
  @NullAllowed public Number reduceProgress;
  @NullAllowed public Number stepTuplesRead;
  @NullAllowed public Number stepTuplesWritten;
  @NullAllowed public Number maxMemoryUsage;
  @NullAllowed public Number maxExecTaskCount;
  @NullAllowed public Number execTaskCountAverage;

  public NodeMeta() {
    super(null);
  }

  public NodeMeta(final Map objMap) {
    super(objMap);
  }
}
