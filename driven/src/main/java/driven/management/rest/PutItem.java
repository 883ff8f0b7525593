package driven.management.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One document upsert sent by the plugin; its key is the document id, its routing and its guid. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PutItem {
  String apiKey; // the key the app is bound through, null for the Default team
  String appId;
  /**
   * A primitive, so a version absent from the JSON reads as 0, unlike the nullable timestamp.
   */
  long version;
  String type;
  String key;
  String parentKey;
  String scopeType;
  Long timestamp;
  String value;

  /**
   * Jackson can call this private constructor and then fill the fields directly; code builds items
   * through create.
   */
  private PutItem() {
  }

  public static PutItem create(String apiKey, String appId, long version, String type, String key, String parentKey,
                               String scopeType, Long timestamp, String value) {
    PutItem item = new PutItem();
    item.apiKey = apiKey;
    item.appId = appId;
    item.version = version;
    item.type = type;
    item.key = key;
    item.parentKey = parentKey;
    item.scopeType = scopeType;
    item.timestamp = timestamp;
    item.value = value;
    return item;
  }

  public String getApiKey() {
    return apiKey;
  }

  public String getAppId() {
    return appId;
  }

  public long getVersion() {
    return version;
  }

  public String getKey() {
    return key;
  }

  public String getParentKey() {
    return parentKey;
  }

  public String getScopeType() {
    return scopeType;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    // Null parts print as "null", e.g. scopeType "app", key "k1", version 3 and no value give "app
    // k1 v3: null".
    return scopeType + " " + key + " v" + version + ": " + value;
  }
}
