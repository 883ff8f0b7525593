package driven.management.protocol;

/** What the server tells a plugin of a given version to do. */
public enum ProtocolPluginAction {
  /**
   * These lower-case names are the text that ProtocolConfig stores under pluginAction.
   */
  allow,
  deny
}
