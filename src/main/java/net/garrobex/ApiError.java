/*
 * Six connection states; RequestBuilder.connectionState starts as NO_INET.
 */
package net.garrobex;

public enum ApiError {
  NO_SERVERSLIST,
  CONNECTED,
  DISCONNECTED,
  DISCONNECTED_TIMEOUT,
  NO_INET,
  READY;
}
