package com.lorlemex.loto.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Facts about the device the screens adapt to.
 */
public class SysInfo {

    /** Whether Google Play services are installed and usable here. */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        // Any result but SUCCESS counts as unavailable, including when Play services are missing,
        // disabled or need an update.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }
}
