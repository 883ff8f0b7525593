/*
 * Looks up the Visibility granted to each viewer Level in a map held as given, not copied, so
 * later changes to that map show through. A level with no entry, or any level with the empty map
 * from the no-argument constructor, yields PUBLIC. The four getters each call get with one level.
 */
package driven.management.render;

import java.util.HashMap;
import java.util.Map;

/** Maps the kind of viewer to the Visibility it may see; PUBLIC where unset. */
public class VisibilityConfig {

  public enum Level {
    anonymous, authenticated, member, leader
  }

  final Map<Level, Visibility> visibilities;

  public VisibilityConfig() {
    this(new HashMap<Level, Visibility>());
  }

  public VisibilityConfig(Map<Level, Visibility> visibilities) {
    this.visibilities = visibilities;
  }

  Visibility get(Level level) {
    Visibility visibility = visibilities.get(level);
    return visibility != null ? visibility : Visibility.PUBLIC;
  }

  public Visibility getAnonymousVisibility() {
    return get(Level.anonymous);
  }

  public Visibility getAuthenticatedVisibility() {
    return get(Level.authenticated);
  }

  public Visibility getMemberVisibility() {
    return get(Level.member);
  }

  public Visibility getLeaderVisibility() {
    return get(Level.leader);
  }
}
