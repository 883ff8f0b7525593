/*
 * Answers plugin handshakes. The client posts its HandshakeData, and the server compares the
 * plugin version with its own, asks the tolerance resolver what action to take for that version,
 * and stores the action in its protocol config. It then sends back the versions, an optional
 * warning status and the resulting config. The ack endpoint logs the client's acknowledgement and
 * then runs the same response logic, and a GET returns the config alone. Versions and config are
 * read in the constructor, so each request works from the values current when it was created.
 */
package driven.server.rest;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolPluginAction;
import driven.management.protocol.ProtocolTolerance;
import driven.management.protocol.ProtocolToleranceResolutionException;
import driven.management.rest.HandshakeData;
import driven.management.util.HttpUtil;
import driven.server.DrivenServerProps;
import driven.server.util.ProtocolConfigProviderProvider;
import driven.server.util.ProtocolToleranceResolver;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequestScoped
@Path("handshake")
@Consumes({MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
public class HandshakeHandler {
    private static final Logger LOG = LoggerFactory.getLogger(HandshakeHandler.class);
    // Named logger rather than a class logger, so acknowledgement messages can be routed or
    // filtered on their own.
    private static final Logger CLIENT_RESPONSE_LOG = LoggerFactory.getLogger("ClientHandshakeAckMessage");

    private final String serverVersion;
    private final String messagingProtocolVersion;
    private final ProtocolConfig protocolConfig;
    private final ProtocolToleranceResolver protocolToleranceResolver;


    @Inject
    public HandshakeHandler(DrivenServerProps props, ProtocolConfigProviderProvider protocolConfigProviderProvider, ProtocolToleranceResolver protocolToleranceResolver) {
        serverVersion = props.getServerVersion();
        messagingProtocolVersion = props.getMessagingProtocolVersion();
        // The injected object is a provider of a provider: the first get yields the config
        // provider, the second the config itself.
        protocolConfig = protocolConfigProviderProvider.get().get();
        this.protocolToleranceResolver = protocolToleranceResolver;
    }

    @POST
    public Response handshake(HandshakeData incomingHandshake) {
        return Response.ok(getResponse(incomingHandshake)).build();
    }

    protected HandshakeData getResponse(HandshakeData incoming) {
        // Both stay null when the versions match, so a clean handshake carries no status.
        String statusCode = null;
        String statusMessage = null;

        // A mismatch only marks the reply with a WARN status and message, and the handshake goes
        // on; a null plugin version also counts as a mismatch, since equals(null) is false.
        if (!serverVersion.equals(incoming.getPluginVersion())) {
            statusMessage = "server version: '" + serverVersion + "' does not match incoming communication version: '" + incoming.getPluginVersion() +
                    "'";
            statusCode = "WARN";
            LOG.warn(statusMessage);
        }

        // The client's message parameters are only logged as overrides here; the config returned
        // below is the server's own.
        ProtocolConfig incomingConfig = new ProtocolConfig(incoming.getMessageParameters());
        if (incomingConfig.getConfig().size() != 0) {
            LOG.info("client side protocol config overrides: {}", incomingConfig.getConfig());
        }

        //does server tolerate client incoming version?
        try {
            ProtocolTolerance protocolTolerance = protocolToleranceResolver.getProtocolTolerance(incoming.getPluginVersion());
            ProtocolPluginAction pluginAction = protocolTolerance.getPluginAction();
            // The action is set on protocolConfig before it is serialized into the reply, so the
            // client sees the resolved action.
            protocolConfig.setPluginAction(pluginAction);
            if (!ProtocolPluginAction.allow.equals(pluginAction)) {
                LOG.warn("protocol tolerance forced plugin version {} to '{}'", incoming.getPluginVersion(), pluginAction);
            }
        } catch (ProtocolToleranceResolutionException e) {
            // On a resolution failure the plugin action keeps whatever value protocolConfig
            // already held.
            LOG.error("error resolving protocol tolerance {}", e);
        }
        return new HandshakeData(messagingProtocolVersion, incoming.getPluginVersion(), serverVersion, statusCode, statusMessage, protocolConfig.getConfig());
    }

    @POST
    @Path("/ack")
    public Response handshakeAck(HandshakeData ack) {
        // Logs the acknowledgement first, then replies exactly as the initial handshake would.
        HttpUtil.logHandshakeAtLevel(ack, CLIENT_RESPONSE_LOG);
        return Response.ok(getResponse(ack)).build();
    }

    @GET
    @Path("/protocol")
    public Response protocolConfig() {
        return Response.ok(protocolConfig.getConfig()).build();
    }
}
