package net.garrobex;

/**
 * Runs on the main thread for messages whose cmd matches its registration.
 */
public interface CommandHandler {
  void handle(d5.c_2 message);
}
