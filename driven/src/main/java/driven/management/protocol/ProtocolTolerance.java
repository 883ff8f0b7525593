package driven.management.protocol;

/** The server's tolerance of one plugin version. */
public class ProtocolTolerance {
  /**
   * Not checked in the constructor, so it may be null.
   */
  final ProtocolPluginAction pluginAction;

  public ProtocolTolerance(ProtocolPluginAction pluginAction) {
    this.pluginAction = pluginAction;
  }

  public ProtocolPluginAction getPluginAction() {
    return pluginAction;
  }
}
