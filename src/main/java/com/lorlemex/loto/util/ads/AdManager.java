/*
 * Singleton that loads one interstitial ad at a time, shows it, and reports load, failure and
 * close to a single listener. init must run first: it supplies the Context for new ads and creates
 * the Handler that delivers notifications. prepareInterstitial reuses a loaded or loading ad and
 * retries an idle one with the same unit. Otherwise it builds a new ad, and a failed load falls
 * back once to the fallback unit. showAd shows only a loaded ad.
 */
package com.lorlemex.loto.util.ads;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lorlemex.util.Analytics;
import com.lorlemex.util.ads.CustomAdRequestBuilder;

public class AdManager {
    private static String LOG = "AdManager";
    public static String billingScreenAd100Coins = "<BILLING_SCREEN_100_COINS_AD_UNIT_ID>";
    public static String billingScreenAd1Ruby = "<BILLING_SCREEN_1_RUBY_AD_UNIT_ID>";
    public static String resultScreenAd = "<RESULT_SCREEN_AD_UNIT_ID>";
    public static String fallbackFullScreenAd = "<FALLBACK_FULL_SCREEN_AD_UNIT_ID>";
    public static String AD_UNIT_REWARDED = "<REWARDED_VIDEO_AD_UNIT_ID>";
    public final static int AD_READY_TO_SHOW = -1;
    public final static int AD_CLOSED_BY_USER = -2;

    public static AdManager getInstance() {
        return ourInstance;
    }

    /**
     * Created eagerly, but its fields stay null until init.
     */
    private static AdManager ourInstance = new AdManager();

    private Context context;
    private Handler uiHandler;
    private AdLoadResult mGUIListener;

    InterstitialAd mInterstitialAd;

    private AdManager() {
    }


    public void init(Context cnt) {
        context = cnt;
        // new Handler() binds to the calling thread's looper, so listener callbacks run on the
        // thread that called init.
        uiHandler = new Handler();
    }

    /**
     * Only one listener is kept; a new one replaces the old, and null stops further callbacks.
     */
    public synchronized void setGUICommandListener(AdLoadResult listener) {
        mGUIListener = listener;
    }

    protected synchronized void notifyLoaded() {
        if (mGUIListener != null) {
            // The listener is checked again when the runnable runs, so one cleared after posting
            // receives nothing.
            uiHandler.post(new AdLoadedUICallback());
        }
    }

    protected synchronized void notifyLoadError(int errorCode) {
        if (mGUIListener != null) {
            uiHandler.post(new AdLoadFailedUICallback(errorCode));
        }
    }

    protected synchronized void notifyClosedByUser() {
        if (mGUIListener != null) {
            uiHandler.post(new AdShownUICallback());
        }
    }


    public boolean showAd() {
        boolean r = false;
        if (canBeShown()) {
            mInterstitialAd.show();
            Analytics.sendScreenChangeEvent("com.google.android.gms.ads.AdActivity");
            r = true;
        } else {
            Log.i(LOG, "ad is not loaded");
            // Showing with nothing loaded is reported through onLoadFailed with code 2, like a
            // load error.
            notifyLoadError(2);
        }
        return r;
    }

    public void prepareInterstitial(String pubId) {
        final String finalPubId = pubId;
        Log.i(LOG, "preparing interstitial " + pubId);
        // A loaded ad is reported at once, even if its unit differs from pubId. For example,
        // asking for "A" while "B" is loaded notifies loaded for "B". A loading ad returns, since
        // its own listener will report. An idle ad with the same unit is re-requested.
        if (mInterstitialAd != null) {
            if (mInterstitialAd.isLoaded()) {
                Log.i(LOG, "preparing interstitial " + finalPubId + " loaded already " + mInterstitialAd.getAdUnitId());
                notifyLoaded();
                return;
            } else {
                Log.i(LOG, "preparing interstitial " + finalPubId + " loading=" + mInterstitialAd.isLoading());
                if (mInterstitialAd.isLoading()) {
                    return;
                } else {
                    if (mInterstitialAd.getAdUnitId().equals(finalPubId)) {
                        requestAd();
                        return;
                    }
                }
            }
        }
        // Reached when no ad exists or the idle ad has a different unit; the new ad replaces the
        // old one.
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(finalPubId);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.i(LOG, "ad loaded " + finalPubId);
                notifyLoaded();
                Analytics.sendGAEvent("ads", "load ok", finalPubId);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.i(LOG, "ad closed");
                notifyClosedByUser();
                Analytics.sendGAEvent("ads", "closed", finalPubId);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.i(LOG, "ad failed to load " + finalPubId + " " + errorCode);
                Analytics.sendGAEvent("ads", "" + errorCode, finalPubId);
                // fall back to the default unit once before reporting the failure
                try {
                    // For example, if unit X fails, a new ad for the fallback unit is prepared. If
                    // that also fails, the fallback's error code is what the listener receives.
                    if (!fallbackFullScreenAd.equals(mInterstitialAd.getAdUnitId())) {
                        prepareInterstitial(fallbackFullScreenAd);
                    } else {
                        notifyLoadError(errorCode);
                    }
                } catch (Exception e) {
                    // Any exception while setting up the fallback reports the original error code
                    // instead.
                    notifyLoadError(errorCode);
                }

            }
        });
        requestAd();
    }

    private void requestAd() {
        Log.i(LOG, "requesting Ad " + mInterstitialAd.getAdUnitId());
        AdRequest adRequest = CustomAdRequestBuilder.build();
        mInterstitialAd.loadAd(adRequest);
    }

    public boolean canBeShown() {
        return mInterstitialAd != null && mInterstitialAd.isLoaded();
    }

    public interface AdLoadResult {
        void onLoaded();

        void onLoadFailed(int reason);

        void onClosedByUser();
    }

    class AdLoadedUICallback implements Runnable {

        @Override
        public void run() {
            if (mGUIListener != null) {
                mGUIListener.onLoaded();
            }
        }
    }

    class AdShownUICallback implements Runnable {

        @Override
        public void run() {
            if (mGUIListener != null) {
                mGUIListener.onClosedByUser();
            }
        }
    }

    class AdLoadFailedUICallback implements Runnable {
        /**
         * Always set by the constructor; the 0 default is never delivered.
         */
        int code = 0;

        public AdLoadFailedUICallback(int code) {
            this.code = code;
        }

        @Override
        public void run() {
            if (mGUIListener != null) {
                mGUIListener.onLoadFailed(code);
            }
        }
    }
}
