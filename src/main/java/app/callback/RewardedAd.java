/*
 * Contract for a showable ad that takes named event listeners and a RewardedVideoListener
 * controller.
 */
package app.callback;

import app.events.EventListener;

public interface RewardedAd {
  void bindEvent(String eventName, EventListener eventListener);

  void setController(RewardedVideoListener compositeRewardedVideoListener);

  void show();

  boolean isVisible();
}
