/*
 * Lists blocked users from an id-to-name map in an AlertDialog, one row per entry, each with a
 * button that removes it. Removal edits both the row container and the map the caller passed in,
 * so the caller can read the remaining entries after the dialog closes. An empty map, whether
 * empty from the start or after the last removal, shows the empty-list text.
 */
package com.lorlemex.loto.ui.dialog;

import android.content.Context;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlemex.loto.R;

import java.util.HashMap;

public class BlackListDialog extends AlertDialog {
    /**
     * Ties a row's text view to the user id it shows; stored as the row's tag.
     */
    static class ViewHolder {
        public TextView textView;
        public long id;

        public ViewHolder(TextView t, long id) {
            this.textView = t;
            this.id = id;
        }
    }

    public BlackListDialog(final Context context, final HashMap<Long, String> items) {
        super(context);
        View v = getLayoutInflater().inflate(R.layout.dialog_blacklist, null);
        setCancelable(true);
        setView(v);
        final LinearLayout itemsContainer = (LinearLayout) v.findViewById(R.id.blacklist_Items);

        v.findViewById(R.id.blacklist_ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        if (items.size() == 0) {
            v.findViewById(R.id.blacklist_emptyListTextView).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.blacklist_emptyListTextView).setVisibility(View.GONE);

        // fill the layout
            LayoutInflater inflater = getLayoutInflater();
            // Rows follow HashMap key order, which is not sorted by id or name.
            for (final Long id: items.keySet()) {
                final RelativeLayout convertView = (RelativeLayout) inflater.inflate(R.layout.listitem_blacklist, null);

                TextView t = (TextView) convertView.findViewById(R.id.textView);

                convertView.setTag(new ViewHolder(t, id));

                final ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.textView.setText(items.get(id));
                itemsContainer.addView(convertView);
                convertView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This removes the entry from the caller's own map; when no entries are
                        // left, the empty-list label is shown again.
                        itemsContainer.removeView(convertView);
                        items.remove(id);
                        if (items.size() == 0) {
                            findViewById(R.id.blacklist_emptyListTextView).setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }
}
