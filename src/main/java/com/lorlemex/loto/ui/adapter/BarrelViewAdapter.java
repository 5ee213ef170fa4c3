/*
 * Adapts a list of drawn barrel numbers into list rows, inflating a fresh row for every position
 * and playing one of three animations chosen by that position. The first row gets enlarged text
 * and the first-item animation, the row at index barrelsCountMax-1 gets the last-item animation,
 * and all other rows get the middle one. Row size comes from itemLparams, which setBarrelSize
 * replaces. The adapter reads the same list it hands to ArrayAdapter, so the caller's list and
 * this adapter share it.
 */
package com.lorlemex.loto.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;

import java.util.ArrayList;

public class BarrelViewAdapter extends ArrayAdapter<Integer> {

	/**
	 * Multiplier for the first row's text size; with 1.2, a 20 px font becomes 24 px.
	 */
	private float scale = 1.2f;
	private int barrelsCountMax = CurrentGameBean.BARRELS_COUNT;
	
	/**
	 * The default row is a seventh of the screen in each dimension after integer division, so a
	 * 1080x1920 screen gives 154x274 px.
	 */
	private AbsListView.LayoutParams itemLparams = new AbsListView.LayoutParams(ApplicationWrapper.screenWidth/7, ApplicationWrapper.screenHeight/7);
	
	private final ArrayList<Integer> values;

	private int turnInterval;
	
	public BarrelViewAdapter(Context context, ArrayList<Integer> values) {
		super(context, R.layout.listitem_barrel, values);
		this.values = values;
		
		// Each animation is loaded once here, and every row of the same kind is started with that
		// same Animation object.
		firstItemAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.first_barrel_item);
		lastItemAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.last_barrel_item);
		middleAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.middle_barrel_item);
	}
	
	public void setTurnInterval(int value) {
		// Keeps half the given value, so 3000 becomes 1500; integer division drops an odd
		// remainder.
		this.turnInterval = value/2;
	}
	
	Animation firstItemAnimation;
	Animation lastItemAnimation;
	Animation middleAnimation;
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) this.getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and the passed view is not reused, so each row's
		// text size and animation start from the layout defaults.
		View rowView = inflater.inflate(R.layout.listitem_barrel, parent, false);
		TextView brlTextView = (TextView) rowView.findViewById(R.id.textView2);
		if (position == 0) { // first barrel item
			// getTextSize returns pixels, so the new size is set in COMPLEX_UNIT_PX to scale it
			// exactly.
			brlTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale*brlTextView.getTextSize());
			brlTextView.startAnimation(firstItemAnimation);
		}
		else if (position == barrelsCountMax-1) { // last barrel item
			rowView.startAnimation(lastItemAnimation);
		}
		else {
			rowView.startAnimation(middleAnimation);
		}
		
		try {
			rowView.setLayoutParams(itemLparams);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		brlTextView.setText(values.get(position).toString());
		return rowView;
	}
	
	public void setBarrelSize(int size) {
		Log.i("BarrelAdapter", "barrelSize "+size);
		// Builds a square of the given pixel size; rows already shown keep the old params until
		// they are requested again.
		this.itemLparams = new AbsListView.LayoutParams(size, size);
	}
}
