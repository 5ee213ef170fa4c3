/*
 * Read-only view of a reward: a type string and an integer value.
 */
package app.callback;

public interface RewardInfo {
  String getType();
  int getReward();
}
