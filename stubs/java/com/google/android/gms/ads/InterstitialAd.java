// Stand-in for Google Mobile Ads' InterstitialAd (the ads SDK is not served here). There is no ad
// network: every load ends in onAdFailedToLoad(ERROR_CODE_NO_FILL), or ERROR_CODE_NETWORK_ERROR
// while the device has no connection, as the SDK reports it; so no ad is ever shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    public static final int ERROR_CODE_NO_FILL = 3;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private String adUnitId;
    private AdListener listener;
    private boolean loading;

    private final Context context;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * No ad unit id is needed here; the SDK throws IllegalStateException when loading without one.
     */
    public void loadAd(AdRequest request) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            loading = false;
            if (listener != null) {
                NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                listener.onAdFailedToLoad(network != null && network.isConnected() ? ERROR_CODE_NO_FILL : ERROR_CODE_NETWORK_ERROR);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return loading;
    }

    public void show() {
    }
}
