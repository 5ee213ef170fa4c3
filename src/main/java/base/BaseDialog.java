/*
 * Gives AlertDialog subclasses shared helpers, with sounds played through the SoundManager
 * instance and messages shown as ToastWrapper toasts, and turns the dialog's start and stop into
 * onShown and onHidden hooks that subclasses override.
 */
package base;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import app.ui.ToastWrapper;
import com.lorlemex.ui.SoundManager;

/**
 * Dialog with button sounds, short messages, and hooks for when it is shown and hidden.
 */
public class BaseDialog extends AlertDialog {

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void playSound(int resId) {
        SoundManager.getInstance().play(resId);
    }

    public void showMessage(int resId) {
        ToastWrapper.makeTextResource(getContext(), resId).show();
    }

    /**
     * Errors look the same as messages: a toast of the string resource.
     */
    public void showError(int resId) {
        showMessage(resId);
    }

    public void showText(String text) {
        ToastWrapper.makeText(getContext(), text).show();
    }

    /**
     * The superclass runs first, so the dialog has started before the hook runs; onStop likewise
     * calls onHidden after stopping.
     */
    @Override
    protected void onStart() {
        super.onStart();
        onShown();
    }

    @Override
    protected void onStop() {
        super.onStop();
        onHidden();
    }

    protected void onShown() {
    }

    protected void onHidden() {
    }
}
