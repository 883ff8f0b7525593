package driven.server.util;

import driven.management.util.VersionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports at start the server version that is running; it checks no remote site for newer ones.
 */
public class Update {
    private static final Logger LOG = LoggerFactory.getLogger(Update.class);

    public Update() {
        // Logs once per construction; both versions come from VersionUtil, and nothing is fetched
        // from the network.
        LOG.info("driven server version {}, messaging protocol version {}",
                VersionUtil.getPluginVersion(), VersionUtil.getMessagingProtocolVersion());
    }
}
