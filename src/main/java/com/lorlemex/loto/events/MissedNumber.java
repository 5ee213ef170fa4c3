/*
 * Carries one int value in a public, mutable field.
 */
package com.lorlemex.loto.events;

public class MissedNumber {
    public int value;

    public MissedNumber(int value) {
        this.value = value;
    }
}
