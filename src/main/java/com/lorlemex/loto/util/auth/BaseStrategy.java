/*
 * Error codes shared by the sign-in strategies and passed to their callbacks.
 */
package com.lorlemex.loto.util.auth;

public interface BaseStrategy {

    public final static String ERR_NO_INET = "err0";
    public final static String ERR_INVALID_CREDENTIALS = "Invalid Credentials";
}
