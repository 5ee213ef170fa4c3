/*
 * Has one public method with an empty body, so calling it does nothing.
 */
package app.callback;

public class Notifier {

  public void requestNotificationPermissionByUser() {

  }
}
