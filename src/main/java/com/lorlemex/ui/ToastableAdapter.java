/*
 * ArrayAdapter that can also show a short toast in its own context, from a string resource id
 * (public) or literal text (subclasses only).
 */
package com.lorlemex.ui;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.util.List;

public class ToastableAdapter<T> extends ArrayAdapter<T> {
    public ToastableAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    public void showToast(int msg){
        Toast.makeText(this.getContext(), msg, Toast.LENGTH_SHORT ).show();
    }

    protected void showToast(String msg){
        Toast.makeText(this.getContext(), msg, Toast.LENGTH_SHORT ).show();
    }
}
