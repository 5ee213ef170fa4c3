/*
 * Binds a list of user profiles to list rows, showing each name cut to 11 characters plus "..."
 * and loading the avatar through the shared ImageLoader. Rows are inflated from a different layout
 * than the one passed to the superclass. A ViewHolder stored as the view tag lets recycled rows
 * skip the findViewById lookups.
 */
package com.lorlemex.loto.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;

import java.util.ArrayList;

/**
 * Адаптер для вывода списка заявок в друзья
 */
public class FriendRequestsConfirmationListViewAdapter extends ArrayAdapter<BaseUserProfile> {
	private final Context context;
	private final ArrayList<BaseUserProfile> values;

	/**
	 * The list is kept by reference and shared with ArrayAdapter, so changes made through either
	 * one are seen by getView.
	 */
	public FriendRequestsConfirmationListViewAdapter(Context context, ArrayList<BaseUserProfile> values) {
		super(context, R.layout.image_textview_listitem, values);
		this.context = context;
		this.values = values;
	}

	static class ViewHolder {
		public TextView textView;
		public ImageView imageView;
		public Button button;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseUserProfile playerInfo = values.get(position);
		ViewHolder holder;
		// A recycled row already carries its ViewHolder as its tag, so only a fresh row is
		// inflated and looked up.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.roundimage_textview_button_listitem, null, true);
			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.textView);
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.button = (Button) convertView.findViewById(R.id.ratingByGamesButton);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String name = playerInfo.name;
		// Example: a 14-character name shows its first 11 characters followed by "...", 14
		// characters in all. A name of 11 characters or fewer is shown unchanged.
		if (name.length() > 11) {
			holder.textView.setText(playerInfo.name.substring(0, 11) + "...");
		} else {
			holder.textView.setText(playerInfo.name);
		}

		// Called on every bind, so a recycled row gets the avatar of its new profile.
		ImageLoader.getInstance().displayImage(playerInfo.avatar, holder.imageView);
		return convertView;
	}
}
