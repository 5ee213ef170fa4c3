/*
 * Runs on the main thread for messages whose "cmd" matches its registration.
 */
package net.garrobex;

import org.json.simple.JSONObject;

public interface CommandHandler {
  void handle(JSONObject message);
}
