/*
 * String constants naming the message fields for protocol version, plugin version and original
 * source, plus two property names.
 */
package driven.management.meta;

/**
 * Constants for field names defined by client publish/sub.
 */
public class DrivenFields
  {
  public static final String DRIVEN_PROTOCOL_VERSION = "messagingProtocolVersion";
  public static final String DRIVEN_PLUGIN_VERSION = "pluginVersion";
  public static final String DRIVEN_ORIGINAL_SOURCE = "drivenOriginalSource";

  public final static String DRIVEN_DATA_PROPERTY = "drivenData";
  public final static String TRIGGERED_MSG_RULES_PROPERTY = "triggeredMsgRules";

  }
