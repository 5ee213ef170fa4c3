/*
 * Shows a full-width popup with one line of text, anchored to a parent view at a given gravity,
 * and can hide it again after a delay. Each show method first sets the animation style and the
 * text. It then posts showAtLocation to the parent's queue instead of showing the window at once.
 * Both auto-hide variants share autoHideRunnable, which shows the window and later posts dismiss,
 * sending any exception from dismiss to Analytics.
 */
package com.lorlemex.loto.ui.popup;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.util.Analytics;

public class TopInfoPopupWindow extends PopupWindow
{
	/**
	 * The TextView from the inflated layout that every show method writes its text into.
	 */
	TextView text; 

	public TopInfoPopupWindow(Context context)
	{
		super(context);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// The popup never takes focus and never asks for the keyboard, so key input stays with the
		// window behind it.
		setFocusable(false); 
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.popup_top_info, null);
		text = (TextView)contentView.findViewById(R.id.textView);
		
		setContentView(contentView);
		setOutsideTouchable(false);
		setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
	}
	
	public void show(final View parent, final int stringRes, final int gravity)
	{
		setAnimationStyle(R.style.WindowAnimation);
		text.setText(stringRes);
		parent.post(new Runnable() {
			@Override
			public void run() {
				showAtLocation(parent, gravity, 0, 0);
			}	
		});
		
	}
	
	public void show(final View parent, final String infoText, final int gravity)
	{
		setAnimationStyle(R.style.WindowAnimation);
		text.setText(infoText);
		parent.post(new Runnable() {
			@Override
			public void run() {
				showAtLocation(parent, gravity, 0, 0);
			}
		});
	}
	
	/**
	 * Does nothing at all when parent is null: nothing is shown and nothing is scheduled.
	 * Otherwise the Handler is created inside the posted runnable, on the UI thread, and dismiss
	 * runs delay milliseconds after the window is shown.
	 */
	private void autoHideRunnable(final View parent, final int gravity, final int delay)
	{
		if(parent != null)
		{
			parent.post(new Runnable() {
				
				@Override
				public void run() {
					showAtLocation(parent, gravity, 0, 0);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							parent.post(new Runnable() {
								public void run() {
									try
									{
										dismiss();
									}
									catch(Exception e)
									{
										Analytics.sendException(e);
									}
								}
							});
						}	
					}, delay);
				}
			});
			
		}
	}
	public void showAutoHide(View parent, final int stringRes, final int gravity, final int delay)
	{
		setAnimationStyle(R.style.WindowAnimation);
		
		// Unlike the String overload, the resource text is set in a runnable posted to the text
		// view rather than right away.
		text.post(new Runnable() {
			
			@Override
			public void run() {
				text.setText(stringRes);	
			}
		});
		autoHideRunnable(parent, gravity, delay);
	}
	
	public void showAutoHide(View parent, final String infoText, final int gravity, final int delay)
	{
		setAnimationStyle(R.style.WindowAnimation);
		text.setText(infoText);
		autoHideRunnable(parent, gravity, delay);
	}
}
