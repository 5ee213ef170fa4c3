/*
 * Binds card cells, each a pair of number and state, to grid cells: the number becomes the cell
 * text and the state picks the mask drawn over it.
 */
package com.lorlemex.loto.ui.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorlemex.loto.R;

import java.util.ArrayList;

public class CardListViewAdapter extends ArrayAdapter<Pair<Integer, Integer>> {
	private final Context context;
	/**
	 * In each pair, first is the number shown (0 for an empty cell) and second is the state code
	 * read in getView.
	 */
	private final ArrayList<Pair<Integer, Integer>> values;
	
	public CardListViewAdapter(Context context, ArrayList<Pair<Integer, Integer>> values) {
		super(context, R.layout.card_cell, values);
		
		this.context = context;
		this.values = values;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a missing view is inflated; a recycled convertView is bound to this position too.
		if(convertView==null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.card_cell, parent, false);
		}
			
			TextView textView = (TextView) convertView.findViewById(R.id.text1);
			
			// Both pair parts are boxed Integers, and the state is unboxed by the switch, so it
			// must not be null.
			Pair<Integer, Integer> cardCell = values.get(position);
			Integer value = cardCell.first;
			Integer state = cardCell.second;
			
			// A zero value leaves the cell blank; for example (0, 0) shows no text with a clear
			// mask, while (57, 1) shows 57 under a chip.
			String text=value==0?"":value.toString();
			textView.setText(text);
			
			int resId;
			// State 1 shows a chip and state 2 shows a fail mask. Any other state clears the mask.
			switch(state) {
			case 1:
				resId = R.drawable.chip;
				break;
			case 2:
				resId = R.drawable.cell_fail;
				break;
			default:
				resId = R.color.transparent;
			}
			(convertView.findViewById(R.id.maskImageView)).setBackgroundResource(resId);
		
		return convertView;
	}
	
}
