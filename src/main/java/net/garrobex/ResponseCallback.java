/*
 * Receives a request's reply, or the code 500 that RequestBuilder uses for failures.
 */
package net.garrobex;

import org.json.simple.JSONObject;

public interface ResponseCallback {
  void onResult(JSONObject response);

  void onError(int errorType);
}
