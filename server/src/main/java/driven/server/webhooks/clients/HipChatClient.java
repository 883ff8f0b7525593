/*
 * Posts a notification as a JSON object with a single "message" field to the URL in the "baseUrl"
 * param, and passes the "auth_token" param as a query parameter. WebhookClient.send drives the
 * flow. It calls validateParams, then assembleMessageBody, which builds on getBaseMessage and uses
 * formatLink to turn the ":driven_url" placeholder into an HTML anchor, and then sendMessage.
 */
package driven.server.webhooks.clients;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HipChatClient extends WebhookClient {
    final static Logger LOG = LoggerFactory.getLogger(HipChatClient.class);

    public HipChatClient(Map<String, String> params, CloseableHttpClient httpClient) {
        super(params, httpClient);
    }

    @Override
    public void validateParams() {
        // StringUtils.isEmpty treats a missing key and an empty value alike, so either one stops
        // the send.
        if(StringUtils.isEmpty(params.get("auth_token")))
            throw new RuntimeException("AuthToken param is missing");
    }

    @Override
    protected String assembleMessageBody(Map<String, String> msgParams) {
        String msgTemplate = getBaseMessage(msgParams);
        // The template text goes in unchanged between the quotes and becomes the JSON string
        // value.
        return "{\"message\":\"" + msgTemplate + "\"}";
    }

    @Override
    protected String formatLink(String link) {
        // For link "x" this yields <a href=x>x</a>.
        return "<a href=" + link + ">" + link + "</a>";
    }

    @Override
    protected HttpResponse sendMessage(String message) throws IOException {
        HttpPost post = new HttpPost(params.get("baseUrl") + "?auth_token=" + params.get("auth_token"));
        post.setEntity(new StringEntity(message, ContentType.APPLICATION_JSON));

        CloseableHttpResponse response = httpClient.execute(post);

        try {
            // The entity is consumed and then closed in finally, so the connection is released
            // even if consuming fails. send reads only the status line of the returned response.
            EntityUtils.consume(response.getEntity());
        } finally {
            response.close();
        }

        return response;
    }
}
