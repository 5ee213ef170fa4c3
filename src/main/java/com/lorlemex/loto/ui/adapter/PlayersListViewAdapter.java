/*
 * Lists players as an avatar beside a name. Rows are recycled through a ViewHolder kept in the
 * view tag, so each inflated row looks up its two views only once. Every call rebinds the name and
 * the avatar, which replaces whatever the recycled row showed.
 */
package com.lorlemex.loto.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.user.PlayerInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class PlayersListViewAdapter extends ArrayAdapter<PlayerInfo> {

	private final Context context;
	private final ArrayList<PlayerInfo> values;
	
	public PlayersListViewAdapter(Context context, ArrayList<PlayerInfo> values) {
		super(context, R.layout.image_textview_listitem, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View rowView = view;
		PlayerInfo playerInfo = values.get(position);
		
		ViewHolder holder;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.image_textview_listitem,
					parent, false);
			// These lookups run only when a row is first inflated; later calls take the views from
			// the tag.
			TextView textView = (TextView) rowView.findViewById(R.id.textView2);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
			holder = new ViewHolder(imageView, textView);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		holder.textView.setText(playerInfo.name);
		// This runs on every bind, not only after inflation, because a recycled row still holds
		// the previous player's image.
		ImageLoader.getInstance().displayImage(playerInfo.avatar, holder.imageView);

		return rowView;
	}
	
	static class ViewHolder {
		public ImageView imageView;
		public TextView textView;
		
		public ViewHolder(ImageView imageView, TextView textView) {
			this.imageView = imageView;
			this.textView = textView;
		}
	}
}
