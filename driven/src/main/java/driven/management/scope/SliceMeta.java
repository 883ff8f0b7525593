package driven.management.scope;

import driven.management.meta.NullAllowed;

import java.util.List;
import java.util.Map;

/**
 * I am the object meta for slices, that is tasks and their attempts.
 */
public class SliceMeta extends ScopeStatsMeta {

  public String kind;
  public List parents;
  public List parentsType;
  public List parentsId;

  public String parentProcessID;
  public String processID;

  /**
   * This class does not override validate, so unlike in AppMeta, counters is type checked here and
   * may not be null.
   */
  public Object counters;

  public List trace; // a list of stacktraces
  @NullAllowed public List diagnostics; // Tez task diagnostics
  @NullAllowed public String failedBranchName;
  @NullAllowed public String failedPipeLocation;
  @NullAllowed public String failedCause;
  @NullAllowed public String failedMethodLocation;

  public String taskID;
  public String jobID;
  public String progress;
  public String state;
  public String attemptID;
  public String taskStatus;
  public String trackerURL;
  public Number maxMemoryUsage;

  public List attempts;


  public SliceMeta() {
    super(null);
  }

  public SliceMeta(final Map objMap) {
    super(objMap);

  }

}
