package com.lorlemex.ui;

/**
 * Callback that takes an int message id, returning a boolean.
 */
public interface UIToastCallback{
    boolean handleMessage(final int msgId);
}
