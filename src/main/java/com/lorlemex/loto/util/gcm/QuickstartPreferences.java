/*
 * Shared string key names for registration status flags.
 */
package com.lorlemex.loto.util.gcm;

public class QuickstartPreferences {
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
