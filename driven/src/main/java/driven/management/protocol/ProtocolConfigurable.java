package driven.management.protocol;

/** Something that reads the protocol config. */
public interface ProtocolConfigurable {
  /**
   * Gets the provider rather than a config, so it sees a config set later.
   */
  void setProtocolConfigProvider(ProtocolConfigProvider protocolConfigProvider);
}
