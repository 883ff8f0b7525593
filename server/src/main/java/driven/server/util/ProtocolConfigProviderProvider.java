package driven.server.util;

import driven.management.protocol.ProtocolConfigProvider;

/** Hands each handshake its own protocol config, so one request's plugin action stays with that request. */
public class ProtocolConfigProviderProvider {

    public ProtocolConfigProvider get() {
        // A new instance on every call; nothing is cached or shared between handshakes.
        return new ProtocolConfigProvider();
    }
}
