/*
 * Declares the fields shared by every scope document as public fields, and hands the backing map
 * to MetaBase. The @NullAllowed annotation marks which fields may hold null.
 */
package driven.management.scope;

import driven.management.meta.MetaBase;
import driven.management.meta.NullAllowed;

import java.util.Map;

/** The attributes common to every scope document: app, cascade, flow, step, node and slice. */
public class ScopeMeta extends MetaBase {

  public String id;
  public String name;
  public String type;
  @NullAllowed public String owner;
  @NullAllowed public Object tags;
  @NullAllowed public Object domainTags;

  @NullAllowed public Boolean finished;
  public Number pendingTime;
  @NullAllowed public Number startTime;
  @NullAllowed public Number submitTime;
  @NullAllowed public Number runTime;
  @NullAllowed public Number finishedTime;
  @NullAllowed public Number duration;

  public String status;
  @NullAllowed public Number statusTime;

  @NullAllowed public Object throwable;

  /**
   * The map goes to MetaBase unchanged; CascadeMeta passes null here.
   */
  public ScopeMeta(final Map objMap) {
    super(objMap);
  }
}
