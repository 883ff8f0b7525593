/*
 * Base for clients that deliver a templated message to an outside chat or alerting service over
 * HTTP. getInstance picks a subclass from the WebhookType. send then checks the shared and
 * client-specific params, builds the body through assembleMessageBody, which starts from
 * getBaseMessage and formatLink, and posts it with sendMessage. Every failure is logged and none
 * is rethrown, whether it is a thrown exception or a status code of 300 or more. Callers of send
 * therefore get no signal of failure.
 */
package driven.server.webhooks.clients;

import driven.server.webhooks.ClientNotSupportedException;
import driven.server.webhooks.WebhookType;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WebhookClient {
    final static Logger LOG = LoggerFactory.getLogger(WebhookClient.class);

    /**
     * Connection params shared with subclasses and read by key, such as "baseUrl", "auth_token"
     * and "teamId".
     */
    protected Map<String, String> params;
    protected CloseableHttpClient httpClient;

    protected WebhookClient(Map<String, String> params, CloseableHttpClient httpClient) {
        this.params = params;
        this.httpClient = httpClient;
    }

    /**
     * Any type other than the three handled ones ends in ClientNotSupportedException. A null type
     * fails all three equals checks and then throws NullPointerException at type.toString().
     */
    public static WebhookClient getInstance(WebhookType type, Map<String, String> connParams, CloseableHttpClient httpClient)
            throws ClientNotSupportedException {
        if (WebhookType.SLACK.equals(type))
            return new SlackClient(connParams, httpClient);

        if (WebhookType.HIPCHAT.equals(type))
            return new HipChatClient(connParams, httpClient);

        if (WebhookType.PAGER_DUTY.equals(type))
            return new PagerDutyClient(connParams, httpClient);

        throw new ClientNotSupportedException(type.toString());
    }

    protected abstract String assembleMessageBody(Map<String, String> msgParams) throws Exception;
    protected abstract HttpResponse sendMessage(String message) throws IOException;

    public void send(Map<String, String> msgParams) {

        try {
            validateBaseParams(params, msgParams);
            validateParams();

            final HttpResponse response = sendMessage(assembleMessageBody(msgParams));

            // Codes of 300 and above count as failure, so redirects are reported too. For example,
            // a 404 logs a warning with the client class name and the "teamId" param.
            if (response.getStatusLine().getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES) {
                LOG.warn("Webhook message was not sent: {} HttpStatus: {} teamId: {}", this.getClass().getSimpleName(),
                        response.getStatusLine().getStatusCode(), params.get("teamId"));
            }
        } catch (Exception e) {
            LOG.error("Error sending message: ", e);
        }
    }

    /**
     * Needs msgParams to hold "baseMessage", which send ensures through validateBaseParams.
     * String.replace swaps every occurrence of the placeholder. For example, "Job failed, see
     * :driven_url" with drivenUrl "x" becomes "Job failed, see x" in the base client.
     */
    protected String getBaseMessage(Map<String, String> msgParams) {
        String msgTemplate = msgParams.get("baseMessage");

        // replace the URL placeholder with a link in the client's own format
        if (msgTemplate.contains(":driven_url")) {
            msgTemplate = msgTemplate.replace(":driven_url",
                    formatLink(msgParams.get("drivenUrl")));
        }

        return msgTemplate;
    }

    /**
     * The default leaves the URL as plain text, and subclasses override it to wrap the URL in
     * their own markup.
     */
    protected String formatLink(String link) {
        return link;
    }

    public abstract void validateParams();

    private void validateBaseParams(Map<String, String> params, Map<String, String> msgParams) {
        String msg = null;

        // Both maps must be non-null and non-empty before the message text is checked.
        if (params == null || params.isEmpty() || msgParams == null || msgParams.isEmpty())
            msg = "Params are missing";
        else if(StringUtils.isEmpty(msgParams.get("baseMessage")))
            msg = "Message text is missing";

        if (msg != null)
            throw new RuntimeException(msg);
    }
}
