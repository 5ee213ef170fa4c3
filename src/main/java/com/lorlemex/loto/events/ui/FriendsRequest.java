/*
 * Event carrying a single name string for a friends request.
 */
package com.lorlemex.loto.events.ui;

public class FriendsRequest {

    public String name;

    public FriendsRequest(String name) {
        this.name = name;
    }
}
