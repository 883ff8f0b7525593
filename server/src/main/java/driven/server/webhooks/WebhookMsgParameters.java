/*
 * MSG_ keys name entries in message-parameter maps, and CONN_ keys name entries in
 * connection-parameter maps.
 */
package driven.server.webhooks;

public class WebhookMsgParameters {

    public static final String CONN_BASE_URL = "baseUrl";
    public static final String CONN_AUTH_TOKEN = "auth_token";

    public static final String MSG_BODY = "baseMessage";
    public static final String MSG_DRIVEN_URL = "drivenUrl";
    public static final String MSG_ISSUE_KEY = "issueKey";

}
