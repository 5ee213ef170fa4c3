/*
 * Builds an ad request that marks the emulator and three listed device ids as test devices, so
 * those get test ads.
 */
package com.lorlemex.util.ads;

import com.google.android.gms.ads.AdRequest;

public class CustomAdRequestBuilder {

    public static AdRequest build(){
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice( AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("B0B83479D49E93799A37AE5B6B00CDC1")
                .addTestDevice("FA6D110CAD56C1B93773794AA3F422BE")
                .addTestDevice("C15AE5820881FEB087E9E494FB6690BB")
                .build();
        return adRequest;
    }
}
