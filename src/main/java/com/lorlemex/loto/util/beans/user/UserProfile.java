/*
 * Holds the user's full profile as used by the app: session token, registration and last dates,
 * two currency balances, game counters, flags and achievement ids.
 */
package com.lorlemex.loto.util.beans.user;

import com.lorlemex.loto.util.beans.internal.BaseUserProfile;

import java.util.ArrayList;

public class UserProfile extends BaseUserProfile {

    public String token;
    public String dtreg, lastdt;
    public Long currency1, currency2, st_id;
    public Long games_all, games_profit;
    public boolean played_last_time, premium;
    public boolean moderator;
    public ArrayList<Integer> achievements;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Prints only lastdt, token, dtreg and the two currencies; id, name and the other fields are
     * left out.
     */
    @Override
    public String toString() {
        return "UserProfile{" +
                ", lastdt='" + lastdt + '\'' +
                ", token='" + token + '\'' +
                ", dtreg='" + dtreg + '\'' +
                ", currency1=" + currency1 +
                ", currency2=" + currency2 +
                '}';
    }
}
