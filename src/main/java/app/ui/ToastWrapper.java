/*
 * Wraps a Toast so that showing a new one first cancels the one shown before it. A static weak
 * reference records the last wrapper whose show ran, and show and showWithCancel read and replace
 * it. Once that wrapper has been garbage-collected, the reference yields null and nothing is
 * cancelled.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class ToastWrapper {
	private Toast toast;
	/**
	 * Weak, so this record alone does not keep an old toast or its context in memory; volatile, so
	 * a reader sees the latest write.
	 */
	private static volatile WeakReference<ToastWrapper> currentToast;
	
	private ToastWrapper(Toast toast) {
		if (toast == null) throw new NullPointerException("Boast.Boast(Toast) requires a non-null parameter.");
        this.toast = toast;
    }
    
    private static ToastWrapper getCurrentToast() {
        // Null both before the first show and after the recorded wrapper is collected.
        return (currentToast == null) ? null : currentToast.get();
    }
    
    @SuppressLint("ShowToast")
    public static ToastWrapper makeTextResource(Context context, int resource_id) {
        Toast toast = Toast.makeText(context, resource_id, Toast.LENGTH_SHORT);
        return new ToastWrapper(toast);
    }
    
    @SuppressLint("ShowToast") 
    public static ToastWrapper makeTextResourceWithDuration(Context context, int resource_id, int duration) {
        Toast toast = Toast.makeText(context, resource_id, duration);
        return new ToastWrapper(toast);
    }
    
    @SuppressLint("ShowToast")
    public static ToastWrapper makeText(Context context, CharSequence text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        return new ToastWrapper(toast);
    }
    
    @SuppressLint("ShowToast") 
    public static ToastWrapper makeTextWithDuration(Context context, CharSequence text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        return new ToastWrapper(toast);
    }
    
    private static void setCurrentToast(ToastWrapper toast) {
        currentToast = new WeakReference<ToastWrapper>(toast);
    }
    
    public void cancel() {
    	toast.cancel();
    }
    
    public void show() {
        showWithCancel(true);
    }
    
    /**
     * With cancelCurrent false the previous toast keeps showing, but this wrapper still becomes
     * the one a later show cancels.
     */
    public void showWithCancel(boolean cancelCurrent) {
        if (cancelCurrent) {
            ToastWrapper currentToast = getCurrentToast();
            if (currentToast != null) currentToast.cancel();
        }
        // Recorded before show, so the next show call can cancel this toast.
        setCurrentToast(this);
        toast.show();
    }
    
}
