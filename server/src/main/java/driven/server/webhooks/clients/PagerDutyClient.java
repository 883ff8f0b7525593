/*
 * Triggers an incident event by posting a JSON payload to a fixed events endpoint, which a system
 * property can override. The payload carries the "auth_token" param as the service key, the event
 * type "trigger", and the rendered base message as the description. When the "issueKey" param is
 * present, it also carries an incident key. WebhookClient.send calls validateParams, then
 * assembleMessageBody, then sendMessage. Because formatLink is not overridden, a ":driven_url"
 * placeholder becomes the bare URL.
 */
package driven.server.webhooks.clients;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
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

public class PagerDutyClient extends WebhookClient {
    final static Logger LOG = LoggerFactory.getLogger(PagerDutyClient.class);

    /**
     * Each client has its own Jackson mapper, which serializes the payload map so the description
     * is written as a JSON string.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    private static final String SERVICE_KEY = "service_key";
    private static final String INCIDENT_KEY = "incident_key";
    private static final String EVENT_TYPE = "event_type";
    private static final String EVENT_TYPE_TRIGGER = "trigger";
    private static final String DESCRIPTION = "description";

    /**
     * Read once when the class loads, so setting the system property later does not change the
     * endpoint.
     */
    private static final String PAGER_DUTY_API_URL = System.getProperty("driven.webhooks.pagerduty.url", "https://events.pagerduty.com/generic/2010-04-15/create_event.json");

    public PagerDutyClient(Map<String, String> params, CloseableHttpClient httpClient) {
        super(params, httpClient);
    }

    @Override
    public void validateParams() {
        // The service key is read from the "auth_token" param, and this check requires that param.
        if (StringUtils.isEmpty(params.get("auth_token")))
            throw new RuntimeException("service_key param is missing");
    }

    @Override
    protected String assembleMessageBody(Map<String, String> msgParams) throws Exception {
        String msgTemplate = getBaseMessage(msgParams);

        Map<String, Object> payLoad = new HashMap<String, Object> ();
        payLoad.put(SERVICE_KEY, params.get("auth_token"));
        payLoad.put(EVENT_TYPE, EVENT_TYPE_TRIGGER);
        payLoad.put(DESCRIPTION, msgTemplate);

        // containsKey also accepts a key mapped to null, and in that case incident_key is written
        // as JSON null.
        if (params.containsKey("issueKey"))
            payLoad.put(INCIDENT_KEY, params.get("issueKey"));

        return objectMapper.writeValueAsString(payLoad);
    }

    @Override
    protected HttpResponse sendMessage(String message) throws IOException {
        HttpPost post = new HttpPost(PAGER_DUTY_API_URL);
        post.setEntity(new StringEntity(message, ContentType.APPLICATION_JSON));

        CloseableHttpResponse response = httpClient.execute(post);

        try {
            // The entity is consumed before close in finally, so the connection is released even
            // if consuming fails. send reads only the status line of the returned response.
            EntityUtils.consume(response.getEntity());
        } finally {
            response.close();
        }

        return response;
    }
}
