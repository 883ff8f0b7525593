/*
 * Provides a base for Jackson serializers, with static helpers that write shared JSON pieces: a
 * type/id object, the owner field, a parsed call-site trace object and domain tags grouped by
 * domain. It can also merge two comma-separated tag strings. Each instance holds a
 * ProtocolConfigProvider that starts as a fresh provider and can be replaced through
 * setProtocolConfigProvider, and getProtocolConfig asks whichever provider is current at call
 * time.
 */
package driven.management.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.google.common.collect.Maps;

import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.protocol.ProtocolConfigurable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;

public abstract class CascadingSerializer<T> extends JsonSerializer<T> implements ProtocolConfigurable {

  /**
   * Each array is read as a key at index 0 and a value at index 1, and extra elements are ignored;
   * a repeated key keeps its last value, so pairs {"a","1"} and {"a","2"} give {a=2}.
   */
  protected static HashMap<String, Object> map(String[]... nameValues) {
    HashMap<String, Object> result = map();
    for (String[] nameValue : nameValues) {
      result.put(nameValue[0], nameValue[1]);
    }
    return result;
  }

  protected static HashMap<String, Object> map() {
    return new HashMap<String, Object>();
  }

  /**
   * Writes a standalone object, not a named field, so the generator must be at a value position; a
   * null id writes nothing, not even an empty object.
   */
  protected static void writeTypeID(JsonGenerator gen, String type, String id)
      throws IOException {
    if (id == null) {
      return;
    }

    gen.writeStartObject();

    gen.writeStringField(CascadingFields.TYPE, type);
    gen.writeStringField(CascadingFields.ID, id);

    gen.writeEndObject();
  }

  /**
   * Writes a field, so an object must already be open; the value is the user.name system property
   * of this JVM, not data from the serialized value.
   */
  protected static void writeOwner(JsonGenerator gen)
      throws IOException {
    gen.writeStringField(CascadingFields.OWNER, System.getProperty("user.name"));
  }

  public static void writeElementTrace(JsonGenerator gen, String trace) throws IOException {
    // The trace is parsed even when gen is null, so a null generator only causes the parse and its
    // logged warnings.
    TraceParse parse = TraceParse.fromTrace(trace);
    if (gen != null) {
      gen.writeObjectFieldStart("trace");
      gen.writeStringField("className", parse.getClassName());
      gen.writeStringField("methodName", parse.getMethodName());
      gen.writeStringField("source", parse.formattedSource());
      gen.writeEndObject();
    }
  }

  /**
   * Example: "PIG:1,ENTITY:x,PIG:2,bad" writes {"PIG":"1,2","ENTITY":"x"}; "bad" is dropped for
   * lacking a colon, values for one domain join in input order, and field order follows the
   * HashMap.
   */
  protected static void writeDomainTags(JsonGenerator gen, String tags) throws IOException {
    if (tags == null || tags.trim().length() <= 0) {
      return; // get out quick
    }

    String[] domainTags = tags.split(",");
    if (domainTags != null) {

      // split and cleanup tags
      Map<String, String> tagDomains = Maps.newHashMap();
      for (String tag : domainTags) {
        int i = tag.lastIndexOf(":");
        // Splitting at the last colon lets the domain keep its own colons; i > 0 drops tags with
        // no colon or an empty domain, while a trailing colon gives an empty value.
        if ((i > 0) && (i < tag.length())) {

          String domain = tag.substring(0, i);
          String value = tag.substring(i + 1);
          // URLCodec turns %XX escapes into bytes and '+' into a space; if decoding fails, the raw
          // text is kept.
          try {
            // parse and translate url encoded characters in the domain value
            value = new String(URLCodec.decodeUrl(value.getBytes()));
          } catch (DecoderException e) {
            // ignore
          }

          // handle tags with the same domain, i.e., PIG:123,PIG:456
          if (tagDomains.containsKey(domain)) {
            String prevTag = tagDomains.get(domain);
            if (prevTag != null) {
              value = prevTag + "," + value;
            }
          }

          // put domain:value, i.e., PIG:123 or PIG:<noval>
          tagDomains.put(domain, value);
        }
      }

      // write the tags as an object keyed by domain, i.e.,
      // {
      // "ENTITY": "MyEntityName",
      // "PIG": "script_id_abc123"
      // }
      gen.writeObjectFieldStart(InfoFields.DOMAIN_TAGS);
      for (String domain : tagDomains.keySet()) {
        gen.writeStringField(domain, tagDomains.get(domain));
      }
      gen.writeEndObject();
    }
  }

  /**
   * Blank inputs count as absent: (null,"b") gives "b", ("a"," ") gives "a", ("a","b") gives
   * "a,b", and two blanks give null.
   */
  protected static String mergeTags(String tagsA, String tagsB)
      throws IOException {
    // need to merge the tags/labels, only if one is not null
    String mergedTags = null; // the result
    if ((tagsA != null) && !tagsA.trim().isEmpty()) {
      // keep as default
      mergedTags = tagsA;
    }
    if ((tagsB != null) && !tagsB.trim().isEmpty()) {
      // check to merge or replace
      if (mergedTags == null) {
        // replace
        mergedTags = tagsB;
      } else {
        // merge/append
        mergedTags = mergedTags + "," + tagsB;
      }
    }
    return mergedTags;
  }

  public String getDocumentType() {
    return null; // skip by default
  }

  @Override
  public void setProtocolConfigProvider(ProtocolConfigProvider protocolConfigProvider) {
    this.protocolConfigProvider = protocolConfigProvider;
  }

  public ProtocolConfig getProtocolConfig() {
    return this.protocolConfigProvider.get();
  }

  /**
   * Set here so that getProtocolConfig has a provider to ask even if setProtocolConfigProvider is
   * never called.
   */
  ProtocolConfigProvider protocolConfigProvider = new ProtocolConfigProvider();

}
