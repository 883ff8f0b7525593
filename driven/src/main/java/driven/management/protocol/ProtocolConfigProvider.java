package driven.management.protocol;

/** Holds the current protocol config, replaced once the handshake resolves it. */
public class ProtocolConfigProvider {
  /**
   * Volatile, so a config set by one thread is seen by readers on others without locking. It
   * starts as an empty config.
   */
  private volatile ProtocolConfig config = new ProtocolConfig();

  public ProtocolConfig get() {
    return config;
  }

  public void set(ProtocolConfig config) {
    this.config = config;
  }
}
