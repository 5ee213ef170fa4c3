/*
 * Callback contract of eight hooks: one receives a RewardInfo, another an integer level.
 */
package app.callback;

public interface RewardedVideoListener {
  void onStart();
  void onEnd();

  void onGo();
  void onHalt();
  void onDescriptor(RewardInfo rewardInfo);

  void onLevel(int level);
  void onUpdate();
  void onYield();

}
