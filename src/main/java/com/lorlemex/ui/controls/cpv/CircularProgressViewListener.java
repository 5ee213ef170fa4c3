package com.lorlemex.ui.controls.cpv;

/**
 * Listener for a circular progress view's mode, reset and progress updates.
 */
public interface CircularProgressViewListener {

    void onModeChanged(boolean indeterminateMode);

    void onAnimationReset();

    void onProgressUpdate(float currentProgress);

    void onProgressUpdateEnd(float currentProgress);

}
