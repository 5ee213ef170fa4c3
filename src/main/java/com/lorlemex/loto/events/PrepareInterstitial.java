/*
 * Holds a pubId string, set through the constructor and publicly readable.
 */
package com.lorlemex.loto.events;

public class PrepareInterstitial {
    public String pubId;

    public PrepareInterstitial(String pubId) {
        this.pubId = pubId;
    }
}
