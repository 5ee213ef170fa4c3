package com.lorlemex.ui;

/**
 * Receives the object a request answered with and reports whether it was handled.
 */
public interface UIObjectCallback<T> {
    /**
     * Return true when the message was handled.
     */
    boolean handleMessage(T msg);
}
