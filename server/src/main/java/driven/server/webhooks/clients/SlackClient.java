/*
 * Posts a notification as a JSON object with a "text" field straight to the URL in the "baseUrl"
 * param, with no credentials added. WebhookClient.send calls validateParams, assembleMessageBody
 * and sendMessage in that order. formatLink renders the ":driven_url" placeholder in angle-bracket
 * link syntax.
 */
package driven.server.webhooks.clients;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlackClient extends WebhookClient {
    final static Logger LOG = LoggerFactory.getLogger(SlackClient.class);

    public SlackClient(Map<String, String> params, CloseableHttpClient httpClient) {
        super(params, httpClient);
    }

    @Override
    public void validateParams() {}

    @Override
    protected String assembleMessageBody(Map<String, String> msgParams) {
        String msgTemplate = getBaseMessage(msgParams);
        return "{\"text\": \"" + msgTemplate + "\"}";
    }

    @Override
    protected String formatLink(String link) {
        // For link "x" this yields <x| x>, with the link text after the pipe.
        return "<" + link + "| " + link + ">";
    }

    @Override
    protected HttpResponse sendMessage(String message) throws IOException {
        HttpPost post = new HttpPost(params.get("baseUrl"));
        post.setEntity(new StringEntity(message, ContentType.APPLICATION_JSON));

        CloseableHttpResponse response = httpClient.execute(post);

        try {
            // The entity is consumed and then closed in finally, so the connection is released
            // even if consuming fails.
            EntityUtils.consume(response.getEntity());
        } finally {
            response.close();
        }

        return response;
    }
}
