package net.garrobex;

/**
 * Hears the socket's connection attempts, on the main thread.
 */
public interface StateCallback {
  void onConnecting();

  void onConnected();

  /**
   * Empty by default, so listeners may ignore failed attempts.
   */
  default void onConnectFailed() {
  }
}
