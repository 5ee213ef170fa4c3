/*
 * Builds one result row per player with name, signed reward and avatar, inflating a fresh row on
 * every call and sliding it in with one shared animation. The user's own row is underlined by
 * comparing each bean's id with the profile id read when the adapter is created.
 */
package com.lorlemex.loto.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.user.GameResultsBean;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GameResultsGridViewAdapter extends ArrayAdapter<GameResultsBean> {

	private final Context context;
	private final ArrayList<GameResultsBean> values;
	/**
	 * This is read once at construction, so getUserProfile must return a profile by then, and
	 * later changes to it are not seen.
	 */
	long selfUserId = BeanStoreManager.getUserProfile().id;
	
	public GameResultsGridViewAdapter(Context context, ArrayList<GameResultsBean> values) {
		super(context, R.layout.results_gridview_item, values);
		this.context = context;
		this.values = values;
		animation = AnimationUtils.loadAnimation(getContext(), R.anim.slidein_from_right);
	}
	
	Animation animation;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GameResultsBean currentItem = values.get(position);
		
		View rowView;
		LayoutInflater inflater = (LayoutInflater) this.context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rowView = inflater.inflate(R.layout.results_gridview_item,
				parent, false);
		
		TextView playerName_TextView = (TextView) rowView.findViewById(R.id.textView1);
		if (selfUserId==currentItem.id) {
			// setPaintFlags replaces the view's paint flags with the underline flag alone instead
			// of adding it.
			playerName_TextView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		}
		playerName_TextView.setText(currentItem.name);
		
		TextView score_TextView = (TextView) rowView.findViewById(R.id.textView2);
		// Positive rewards get a plus sign, so 15 shows +15, -5 shows -5 and 0 shows 0.
		score_TextView.setText(currentItem.reward>0?"+"+currentItem.reward:currentItem.reward.toString());
		
		ImageView iconView = (ImageView) rowView.findViewById(R.id.imageView);
		
		rowView.startAnimation(animation);
		
		// The image loader loads the avatar from the URI in avatar and sets it into iconView.
		ImageLoader.getInstance().displayImage(currentItem.avatar, iconView);

		return rowView;
	}
}
