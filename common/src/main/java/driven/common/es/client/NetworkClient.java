package driven.common.es.client;

/** A client holding a network connection. */
public interface NetworkClient {
  /**
   * Releases the connection; ESClient does nothing when it holds no client.
   */
  void close();
}
