/*
 * Restarts registration whenever the instance ID token is refreshed, by starting
 * RegistrationIntentService with a plain intent.
 */
package com.lorlemex.loto.util.gcm;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "InstanceIDService";

    @Override
    public void onTokenRefresh() {
        Log.i(TAG, "onTokenRefresh");

        // The intent carries no extras, only the target service class.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

    public MyInstanceIDListenerService() {
        Log.i(TAG, "started");
    }
}
