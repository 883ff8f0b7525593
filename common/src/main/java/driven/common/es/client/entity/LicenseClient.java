/*
 * Keeps one license text as a single JSON document under a fixed id, type and index. write calls
 * delete before indexing a new map that holds the id and the text. read fetches that same id and
 * returns the text, or null. delete relies on read to decide whether to send a delete request.
 */
package driven.common.es.client.entity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.client.Client;

public class LicenseClient {

    public Client client;

    private static final String TYPE = "License";
    private static final String INDEX = "current_entity";
    private static final String ID = "0";

    final ObjectMapper mapper = new ObjectMapper();
    final ObjectWriter writer = mapper.writerWithType(Map.class);
    final ObjectReader reader = mapper.reader(Map.class);

    public LicenseClient(Client client) {
        this.client = client;
    }

    public void write(String licenseText) throws IOException {
        delete();
        Map<String, String> license = new HashMap<String, String>();
        license.put("id", ID);
        license.put("text", licenseText);
        client.prepareIndex(INDEX, TYPE, ID).setSource(writer.writeValueAsString(license)).execute().actionGet();
    }

    public String read() throws IOException {
        GetResponse response = client.prepareGet(INDEX, TYPE, ID).execute().actionGet();
        if (response.isExists()) {
            Map license = reader.readValue(response.getSourceAsString());
            // A stored null text comes back as the string "null", because String.valueOf receives
            // an Object.
            return license.containsKey("text") ? String.valueOf(license.get("text")) : null;
        } else {
            return null;
        }
    }

    public void delete() throws IOException {
        // If the document exists but has no text field, read returns null, so the document is not
        // deleted here.
        if (read() != null) {
            client.prepareDelete(INDEX, TYPE, ID).execute().actionGet();
        }
    }

}
