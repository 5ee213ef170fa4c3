/*
 * Shared error strings for auth strategies: no internet, invalid credentials.
 */
package com.lorlemex.util.auth;

public interface BaseStrategy {
    String ERR_NO_INET = "err0";
    String ERR_INVALID_CREDENTIALS = "Invalid Credentials";
}
