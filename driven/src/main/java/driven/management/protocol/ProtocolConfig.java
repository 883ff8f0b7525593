/*
 * Holds the negotiated options as string pairs in one mutable map, which getConfig exposes
 * directly. The map constructor copies its argument and accepts null. merge adds another map's
 * entries, replacing existing keys only when overwrite is true. isSuppressSlices is false when the
 * key is absent or its value is not "true".
 */
package driven.management.protocol;

import java.util.HashMap;
import java.util.Map;

/** The messaging options the plugin and the server agree on in the handshake. */
public class ProtocolConfig {
  public static final String SUPPRESS_SLICES = "suppressSlices";
  public static final String PLUGIN_ACTION = "pluginAction";

  final Map<String, String> config = new HashMap<String, String>();

  public ProtocolConfig() {
  }

  public ProtocolConfig(Map<String, String> config) {
    if (config != null) {
      this.config.putAll(config);
    }
  }

  public Map<String, String> getConfig() {
    return config;
  }

  public void merge(Map<String, String> other, boolean overwrite) {
    for (Map.Entry<String, String> entry : other.entrySet()) {
      if (overwrite || !config.containsKey(entry.getKey())) {
        config.put(entry.getKey(), entry.getValue());
      }
    }
  }

  public boolean isSuppressSlices() {
    return Boolean.parseBoolean(config.get(SUPPRESS_SLICES));
  }

  public void setPluginAction(ProtocolPluginAction pluginAction) {
    config.put(PLUGIN_ACTION, pluginAction.name());
  }
}
