package com.lorlemex.ui;

/**
 * Two-way result callback: success gets a T, error an E.
 */
public interface UIObjectErrCallback<E, T> {
    boolean onSuccess(T obj);
    boolean onError(E err);
}
