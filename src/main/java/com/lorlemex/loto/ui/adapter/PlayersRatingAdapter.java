/*
 * Lists rating entries as a player name and a count formatted by UiTools.formatNumber, recycling
 * rows through a ViewHolder kept in the view tag.
 */
package com.lorlemex.loto.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.UiTools;
import com.lorlemex.loto.util.beans.user.PlayerGamesCount;

import java.util.ArrayList;

public class PlayersRatingAdapter extends ArrayAdapter<PlayerGamesCount> {
	
	private final Context context;
	private final ArrayList<PlayerGamesCount> values;
		
	public PlayersRatingAdapter(Context context, ArrayList<PlayerGamesCount> values) {
		super(context, R.layout.rating_playername_gamescount, values);
		this.context = context;
		this.values = values;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		ViewHolder holder;
		if(rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Inflated without a parent, so layout params from the item's root XML are not
			// applied.
			rowView = inflater.inflate(R.layout.rating_playername_gamescount, null, true);
			holder = new ViewHolder();
			holder.textView1 = (TextView) rowView.findViewById(R.id.playername);
			holder.textView2 = (TextView) rowView.findViewById(R.id.count);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		PlayerGamesCount playerInfo = values.get(position);
		// Names longer than 20 characters become their first 19 plus an ellipsis, so a
		// 25-character name shows 22 characters, while a name of exactly 20 stays whole. name must
		// not be null.
		holder.textView1.setText(playerInfo.name.length()>20?(playerInfo.name.substring(0, 19)+"..."):playerInfo.name);
		holder.textView2.setText(UiTools.formatNumber(playerInfo.cnt));
		return rowView;
	}
	
	static class ViewHolder {
		public TextView textView1;
		public TextView textView2;
	}
}
