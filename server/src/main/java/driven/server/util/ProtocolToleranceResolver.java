/*
 * Maps a plugin version string to an allow or deny tolerance.
 */
package driven.server.util;

import driven.management.protocol.ProtocolPluginAction;
import driven.management.protocol.ProtocolTolerance;
import driven.management.protocol.ProtocolToleranceResolutionException;
import driven.management.util.VersionUtil;
import driven.server.DrivenServerProps;

/** Tells which action the server forces on a plugin version. */
public class ProtocolToleranceResolver {

    public ProtocolToleranceResolver(DrivenServerProps props) {
    }

    /**
     * A null version is rejected with an exception rather than denied. Any other string is allowed
     * when VersionUtil judges it compatible and denied otherwise, with no version parsing done
     * here.
     */
    public ProtocolTolerance getProtocolTolerance(String pluginVersion) throws ProtocolToleranceResolutionException {
        if (pluginVersion == null) {
            throw new ProtocolToleranceResolutionException("no plugin version given");
        }
        return new ProtocolTolerance(VersionUtil.isCompatiblePlugin(pluginVersion) ? ProtocolPluginAction.allow : ProtocolPluginAction.deny);
    }
}
