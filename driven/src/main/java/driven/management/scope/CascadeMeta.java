package driven.management.scope;

import java.util.List;

/** The scope meta of cascades. */
public class CascadeMeta extends ScopeStatsMeta {

  public List parents;
  public List children;
  public Number childCount;

  /**
   * The only constructor; it passes null as the map.
   */
  public CascadeMeta() {
    super(null);
  }
}
