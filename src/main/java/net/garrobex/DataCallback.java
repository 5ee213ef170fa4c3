package net.garrobex;

/**
 * Gets the data passed to notifyListeners for its event name, on the main thread.
 */
public interface DataCallback<T> {
  void onData(T data);
}
