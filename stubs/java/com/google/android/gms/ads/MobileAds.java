// Stand-in for Google Mobile Ads' MobileAds (the ads SDK is not served here): there is no ad network
// to start, so initialising does nothing, and its rewarded video ad never loads: every load ends in
// onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL), so no video is shown and no reward is granted.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {
    private static RewardedVideoAd rewardedVideoAd;

    public static void initialize(Context context, String appId) {
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new NoFillRewardedVideoAd();
        }
        return rewardedVideoAd;
    }

    private static class NoFillRewardedVideoAd implements RewardedVideoAd {
        private RewardedVideoAdListener listener;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) {
                    listener.onRewardedVideoAdFailedToLoad(InterstitialAd.ERROR_CODE_NO_FILL);
                }
            });
        }

        @Override
        public boolean isLoaded() {
            return false;
        }

        @Override
        public void show() {
        }
    }
}
