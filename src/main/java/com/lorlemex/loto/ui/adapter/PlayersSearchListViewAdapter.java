/*
 * Binds found players to list rows: each name is cut at 20 characters with "..." appended, and the
 * avatar is loaded through the shared ImageLoader. The inflater is fetched once in the constructor
 * and reused. Each new row keeps a ViewHolder as its tag, so later binds of recycled rows reuse
 * the looked-up views.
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;

import java.util.ArrayList;

/**
 * Адаптер для формирования списка найденных игроков для добавления в друзья
 */
public class PlayersSearchListViewAdapter extends ArrayAdapter<BaseUserProfile> {

    static class ViewHolder {
        public TextView textView;
        public ImageView imageView;
    }

	private String LOG = getClass().getSimpleName();
	private final Context context;
	private final ArrayList<BaseUserProfile> values;
    /**
     * Obtained once from the context in the constructor and used for every new row.
     */
    LayoutInflater inflater;

	public PlayersSearchListViewAdapter(Context context, ArrayList<BaseUserProfile> values) {
		super(context, R.layout.image_textview_listitem, values);
		this.context = context;
		this.values = values;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseUserProfile playerInfo = values.get(position);
		// Only a fresh row is inflated and given a holder; the tag is then read in both cases.
		// Every row reaching getView must therefore carry a holder from this adapter.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.roundimage_textview_button_listitem, null, true);
            ViewHolder holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.textView);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder)convertView.getTag();

		String name = playerInfo.name;
		// Example: a 25-character name shows 20 characters plus "...", 23 in all. A name of
		// exactly 20 characters is shown whole.
		if (name.length() > 20) {
			holder.textView.setText(name.substring(0,20) + "...");
		} else {
			holder.textView.setText(name);
		}

		// The avatar is fetched on every bind.
		ImageLoader.getInstance().displayImage(playerInfo.avatar, holder.imageView);
		return convertView;
	}
}
