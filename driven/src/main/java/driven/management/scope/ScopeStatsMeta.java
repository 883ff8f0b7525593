/*
 * ScopeStatsMeta is the shared base of the app, flow, node, step and slice meta classes. It adds
 * nullable numeric statistics to ScopeMeta: timing values, bytes and tuples read or written,
 * mapper, reducer, split and partition counts, and a task retry count. Every statistic here is
 * marked @NullAllowed, so a scope may omit any of them.
 */
package driven.management.scope;

import driven.management.meta.NullAllowed;

import java.util.Map;

public class ScopeStatsMeta extends ScopeMeta {

  @NullAllowed public Number pendingTimeStartTime;
  @NullAllowed public Number pendingTimeSubmitTime;
  @NullAllowed public Number pendingTimeRunTime;
  @NullAllowed public Number pendingTimeFinishedTime;
  @NullAllowed public Number startTimeSubmitTime;
  @NullAllowed public Number startTimeRunTime;
  @NullAllowed public Number startTimeFinishedTime;
  @NullAllowed public Number submitTimeRunTime;
  @NullAllowed public Number submitTimeFinishedTime;
  @NullAllowed public Number runTimeFinishedTime;

  @NullAllowed public Number bytesRead;
  @NullAllowed public Number bytesWritten;
  @NullAllowed public Number tuplesRead;
  @NullAllowed public Number tuplesWritten;
  @NullAllowed public Number tuplesTrapped;
  @NullAllowed public Number tuplesSpilled;

  @NullAllowed public Number countMappers;
  @NullAllowed public Number countReducers;
  @NullAllowed public Number countSplits;
  @NullAllowed public Number countPartitions;

  @NullAllowed public Number taskRetryCount;

  /**
   * This is the only constructor, so each subclass must call super with a map or with null. The
   * no-argument subclass constructors all pass null.
   */
  public ScopeStatsMeta(final Map objMap) {
    super(objMap);
  }
}
