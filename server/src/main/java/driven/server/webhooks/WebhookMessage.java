/*
 * Holds one queued webhook delivery: the client type, the connection parameters used to build the
 * client, and the message parameters that client sends.
 */
package driven.server.webhooks;

import java.util.Map;

public class WebhookMessage {

    private WebhookType type;
    private Map<String, String> connParams;
    private Map<String, String> msgParams;

    /**
     * Stores the maps as passed, without copying, so later changes by the caller show up when the
     * message is sent.
     */
    public WebhookMessage(WebhookType type, Map<String, String> connParams, Map<String, String> msgParams) {
        this.type = type;
        this.connParams = connParams;
        this.msgParams = msgParams;
    }

    public WebhookType getType() {
        return type;
    }

    public void setType(WebhookType type) {
        this.type = type;
    }

    public Map<String, String> getMessageParams() {
        return msgParams;
    }

    public void setMessageParams(Map<String, String> msgParams) {
        this.msgParams = msgParams;
    }

    public Map<String, String> getConnParams() {
        return connParams;
    }

    public void setConnParams(Map<String, String> connParams) {
        this.connParams = connParams;
    }

}
