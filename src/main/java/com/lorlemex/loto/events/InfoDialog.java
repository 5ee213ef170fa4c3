/*
 * Wraps a single int value in a public field for the receiver.
 */
package com.lorlemex.loto.events;

public class InfoDialog {
    public int value;

    public InfoDialog(int value) {
        this.value = value;
    }
}
