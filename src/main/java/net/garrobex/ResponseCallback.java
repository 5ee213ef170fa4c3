package net.garrobex;

/**
 * Gets either the matched reply or an int error code, such as 500.
 */
public interface ResponseCallback {
  void onReply(d5.c_2 response);

  void onError(int errorType);
}
