/*
 * Immutable handshake message that Jackson both writes and reads. Field visibility ANY lets all
 * six final fields be written without getters, while the JsonCreator constructor maps each named
 * property back, and unknown properties are ignored when reading. isError and isWarning compare
 * statusCode with ERROR and WARN and are marked JsonIgnore so they add nothing to the output; a
 * null statusCode makes both false. hasMessage is true only for a non-empty body.
 */
package driven.management.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/** The JSON body of the handshake between the plugin and the server, in both directions. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class HandshakeData {
  public static final String ERROR = "ERROR";
  public static final String WARN = "WARN";

  final String messagingProtocolVersion;
  final String peerVersion; // the version of the side being answered
  final String pluginVersion; // the sender's own version
  final String statusCode;
  final String messageBody;
  /**
   * Not copied, and null when the JSON leaves it out.
   */
  final Map<String, String> messageParameters;

  @JsonCreator
  public HandshakeData(@JsonProperty("messagingProtocolVersion") String messagingProtocolVersion,
                       @JsonProperty("peerVersion") String peerVersion,
                       @JsonProperty("pluginVersion") String pluginVersion,
                       @JsonProperty("statusCode") String statusCode,
                       @JsonProperty("messageBody") String messageBody,
                       @JsonProperty("messageParameters") Map<String, String> messageParameters) {
    this.messagingProtocolVersion = messagingProtocolVersion;
    this.peerVersion = peerVersion;
    this.pluginVersion = pluginVersion;
    this.statusCode = statusCode;
    this.messageBody = messageBody;
    this.messageParameters = messageParameters;
  }

  public String getPluginVersion() {
    return pluginVersion;
  }

  public String getMessageBody() {
    return messageBody;
  }

  public Map<String, String> getMessageParameters() {
    return messageParameters;
  }

  public boolean hasMessage() {
    return messageBody != null && !messageBody.isEmpty();
  }

  @JsonIgnore
  public boolean isError() {
    return ERROR.equals(statusCode);
  }

  @JsonIgnore
  public boolean isWarning() {
    return WARN.equals(statusCode);
  }
}
