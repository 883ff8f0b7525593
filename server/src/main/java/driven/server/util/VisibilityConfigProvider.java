/*
 * Builds one VisibilityConfig at construction from the access-rule properties. For each of the
 * four levels, the property keyed by the level name is parsed into a Visibility and stored in a
 * map whose default is PUBLIC. get then hands out that same instance.
 */
package driven.server.util;

import com.google.inject.Inject;

import driven.common.DefaultMap;
import driven.management.render.Visibility;
import driven.management.render.VisibilityConfig;
import driven.server.DrivenServerProps;

import java.util.Map;

public class VisibilityConfigProvider {

    final VisibilityConfig config;

    @Inject
    public VisibilityConfigProvider(DrivenServerProps props) {

        DefaultMap<VisibilityConfig.Level, Visibility> settings = new DefaultMap<VisibilityConfig.Level, Visibility>(Visibility.PUBLIC);
        set(settings, VisibilityConfig.Level.anonymous, props);
        set(settings, VisibilityConfig.Level.authenticated, props);
        set(settings, VisibilityConfig.Level.member, props);
        set(settings, VisibilityConfig.Level.leader, props);

        config = new VisibilityConfig(settings);
    }

    void set(Map<VisibilityConfig.Level, Visibility> map, VisibilityConfig.Level level, DrivenServerProps props) {
        map.put(level, getVisibility(level, props));
    }

    Visibility getVisibility(VisibilityConfig.Level level, DrivenServerProps props) {
        String value = props.getAccessRule(level.name());
        // A missing property stores null for that level. A value that doesn't match a Visibility
        // constant exactly makes valueOf throw, which fails construction.
        return value != null ? Visibility.valueOf(value) : null;
    }

    public VisibilityConfig get() {
        return config;
    }
}
