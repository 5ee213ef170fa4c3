/*
 * Shows each player in the game as an avatar with three row indicators and a disconnect mask.
 * Indicator i is green when i is at most the full-row count, white when it is at most the
 * partial-row count, and transparent otherwise, so full rows take precedence. Rows are recycled
 * through a ViewHolder stored in the view tag. Every indicator and the mask are set on each call,
 * so nothing carries over from the row's previous player.
 */
package com.lorlemex.loto.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.user.PlayerInfo;
import com.lorlemex.ui.ToastableAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class PlayerGameStatusListViewAdapter extends ToastableAdapter<PlayerInfo> {

	private final ArrayList<PlayerInfo> values;
	/**
	 * Row indicator colours are ARGB ints.
	 */
	int row_partial = Color.WHITE,
		row_full = 0xFF58C04E, // green
		transparent = Color.TRANSPARENT;
	
	public PlayerGameStatusListViewAdapter(Activity context, ArrayList<PlayerInfo> values) {
		super(context, R.layout.gamescreen_avatar_image_listitem, values);
		this.values = values;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View rowView = view;
		PlayerInfo playerInfo = values.get(position);
		
		ViewHolder holder;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.gamescreen_avatar_image_listitem,
					parent, false);
			holder = new ViewHolder();
			holder.imageView = (ImageView) rowView.findViewById(R.id.imageView);
			holder.actionMask = rowView.findViewById(R.id.actionMask);
			// rows_indicator must hold at least three children, one per card row, because
			// getChildAt(0) through getChildAt(2) are used without checks.
			holder.rowsIndicator = (ViewGroup)rowView.findViewById(R.id.rows_indicator);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		int rowsPartial = playerInfo.getRowsPartial(),
			rowsFull = playerInfo.getRowsFull();
		// For example, rowsFull 1 with rowsPartial 2 gives green, white, transparent, and rowsFull
		// 2 with rowsPartial 1 gives green, green, transparent.
		for (int i=1;i<=3;i++) {
			if (i <= rowsFull) { // full rows
				holder.rowsIndicator.getChildAt(i-1).setBackgroundColor(row_full);
			}
			else {
				if (i <= rowsPartial) { // partial rows
					holder.rowsIndicator.getChildAt(i-1).setBackgroundColor(row_partial);
				}
				else { // no rows
					holder.rowsIndicator.getChildAt(i-1).setBackgroundColor(transparent);
				}
			}
		}
		ImageLoader.getInstance().displayImage(playerInfo.avatar, holder.imageView);
		// Only state 1 shows the disconnected colour; any other state sets the mask transparent.
		if (playerInfo.state==1) { // player disconnected
			holder.actionMask.setBackgroundResource(R.color.playerDisconnected);
		}
		else {
			holder.actionMask.setBackgroundResource(R.color.transparent);
		}

		return rowView;
	}
	
	static class ViewHolder {
		public ImageView imageView;
		public View actionMask;
		public ViewGroup rowsIndicator;
	}
}
