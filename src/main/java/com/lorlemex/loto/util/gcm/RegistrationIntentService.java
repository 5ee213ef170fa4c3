/*
 * Fetches this device's GCM token on a worker thread, saves it through BeanStoreManager and passes
 * it to the default LotoGameConnector. It then records in the default SharedPreferences whether
 * those steps completed.
 */
package com.lorlemex.loto.util.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.lorlemex.loto.R;
import com.lorlemex.loto.net.websocket.LotoGameConnector;
import com.lorlemex.loto.util.storage.BeanStoreManager;

import java.io.IOException;

/**
 * Gets this device's GCM token, stores it and hands it to the connector, which sends it to the
 * game server once authorised.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    /**
     * IntentService calls this on its worker thread, so the blocking getToken call can run here
     * without stalling the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        boolean stored = false;
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            BeanStoreManager.putGCMToken(token);
            LotoGameConnector.getDefault().trySendPushToken(token);
            stored = true;
        } catch (IOException e) {
            Log.w(TAG, "no token: " + e);
        }
        // This runs after success and after an IOException alike. An IOException leaves stored
        // false, so SENT_TOKEN_TO_SERVER reads false until a later run gets a token.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, stored).apply();
    }
}
