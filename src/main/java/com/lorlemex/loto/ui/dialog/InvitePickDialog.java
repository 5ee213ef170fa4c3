/*
 * Lets the user tick up to a set number of profiles and reports the ticked ones. The constructor
 * wraps the given list in CustomAdapter, which unticks profiles beyond the cap. Row taps then flip
 * each profile's picked flag in place. OK dismisses and passes the ticked profiles, in list order,
 * to onUsersSelected. The adapter works on the caller's own list, so the flags stay changed on
 * those objects after the dialog closes.
 */
package com.lorlemex.loto.ui.dialog;

import android.content.Context;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlemex.loto.R;
import app.ui.ToastWrapper;
import com.lorlemex.loto.util.beans.internal.PickProfile;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class InvitePickDialog extends AlertDialog {

	/**
	 * Hook for subclasses; the base does nothing. It receives an empty list when nothing is
	 * ticked.
	 */
	public void onUsersSelected(ArrayList<PickProfile> selected) {}

	public InvitePickDialog(final Context context, final ArrayList<PickProfile> profiles, int maxPicked) {
		super(context);
		View view = getLayoutInflater().inflate(R.layout.dialog_invite_pick, null);
		setCancelable(true);

		final CustomAdapter customAdapter = new CustomAdapter(context, profiles, maxPicked);
		((ListView)view.findViewById(R.id.listView)).setAdapter(customAdapter);
		setView(view);
		view.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				ArrayList<PickProfile> pickedList = new ArrayList<>();
				for (PickProfile value : customAdapter.values)
				{
					if (value.picked)
						pickedList.add(value);
				}
				onUsersSelected(pickedList);

			}
		});
	}


	class CustomAdapter extends ArrayAdapter<PickProfile>	{
		private final Context context;

		/**
		 * The very list passed to the constructor, not a copy.
		 */
		public final ArrayList<PickProfile> values;

		/**
		 * The 5 is only an initial value; the constructor always replaces it. With 0, every
		 * pre-ticked profile is unticked and no tap can tick one.
		 */
		int maxPicked = 5;
		public CustomAdapter(Context context, ArrayList<PickProfile> profiles, int maxPicked) {
			super(context, R.layout.listitem_userprofile_pick, profiles);
			this.maxPicked = maxPicked;
			this.context = context;
			this.values = profiles;
			// Enforces the cap on entry: with maxPicked = 2 and four pre-picked profiles, the third and
			// fourth are unpicked.
			int c = 0;
			for (PickProfile p : values)	{
				if (p.picked)    {
					c++;
					if (c > maxPicked)
						p.picked = false;
				}
			}
		}

		/**
		 * Counts ticked profiles with a full scan on each call.
		 */
		private int getPickedCount()	{
			int c = 0;
			for (PickProfile p : values)	{
				if (p.picked)
					c++;
			}
			return c;
		}

		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			final PickProfile profileItem = values.get(position);
			ViewHolder viewHolder;
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.listitem_userprofile_pick, null, true);

				viewHolder = new ViewHolder();
				viewHolder.name = (TextView) rowView.findViewById(R.id.name);
				viewHolder.avatar = (ImageView) rowView.findViewById(R.id.avatar);
				viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);
				rowView.setTag(viewHolder);
			}
			else
				viewHolder = (ViewHolder) rowView.getTag();

			// rebound on every call so a recycled row toggles the profile it currently shows
			final ViewHolder finalViewHolder = viewHolder;
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i("InvitePick", "picked "+getPickedCount()+" "+maxPicked);
					// Unticking is always allowed; ticking is allowed only while fewer than
					// maxPicked are ticked. With maxPicked 3 and three ticked, tapping an unticked
					// row shows max_pick_count with %s replaced by 3 and changes nothing.
					if ((profileItem.picked) || (getPickedCount() < maxPicked)) {
						profileItem.picked = !profileItem.picked;
						finalViewHolder.checkBox.setChecked(profileItem.picked);
					}
					else {
						String msg = context.getString(R.string.max_pick_count).replace("%s", "" + maxPicked);
						ToastWrapper.makeTextWithDuration(context, msg, Toast.LENGTH_SHORT).show();
					}
				}
			});

			viewHolder.name.setText(profileItem.name);
			viewHolder.checkBox.setChecked(profileItem.picked);
			// A null avatar hides the image view entirely; otherwise the image loader fills it.
			if (profileItem.avatar != null) {
				viewHolder.avatar.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(profileItem.avatar, viewHolder.avatar);
			} else
				viewHolder.avatar.setVisibility(View.GONE);

			Log.i("TinyListViewAdapter", "ava " + profileItem.avatar);
			return rowView;
		}
	}

	/**
	 * Caches a row's views in its tag so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		public TextView name;
		public ImageView avatar;
		public CheckBox checkBox;
	}
}
