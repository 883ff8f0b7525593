/*
 * Serializes a collection of maps as tab-separated UTF-8 text. A first pass gathers the union of
 * all keys to form the header. A second pass writes one line per map, with a value for each header
 * field.
 */
package driven.server.rest;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringUtils;

/**
 * Writes a list of flat maps (the all-apps export) as tab-separated values: a header row of field names, then a row per map.
 */
@Provider
@Produces("text/tab-separated-values")
public class TSVWriter implements MessageBodyWriter<Collection<Map<String, Object>>> {

    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return Collection.class.isAssignableFrom(type);
    }

    public long getSize(Collection<Map<String, Object>> rows, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Returning -1 leaves the length unknown to JAX-RS, since the text is only built while
        // writing.
        return -1;
    }

    public void writeTo(Collection<Map<String, Object>> rows, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> headers, OutputStream output) throws IOException {
        // Keys keep the order in which they are first seen. Rows {a:1,b:2} and {b:3,c:4} give
        // header a,b,c and lines "1,2," and ",3,4" with tabs for commas, because a missing key
        // yields null and join writes null as empty.
        Set<String> fields = new LinkedHashSet<String>();
        for (Map<String, Object> row : rows) {
            fields.addAll(row.keySet());
        }
        Writer writer = new OutputStreamWriter(output, "UTF-8");
        writer.write(StringUtils.join(fields, '\t') + "\n");
        for (Map<String, Object> row : rows) {
            List<Object> values = new ArrayList<Object>();
            for (String field : fields) {
                // a tab or a line break in a value would shift its columns or split its row
                values.add(row.get(field) == null ? null : String.valueOf(row.get(field)).replaceAll("[\t\r\n]", " "));
            }
            writer.write(StringUtils.join(values, '\t') + "\n");
        }
        // Flushing pushes the buffered characters into the output; the stream itself is left open.
        writer.flush();
    }
}
