/*
 * Supplies grid cells for asset Items: each cell is the item_asset layout, whose root is an
 * ImageView showing the item's drawable.
 */
package com.lorlemex.loto.ui.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.lorlemex.loto.R;

import java.util.ArrayList;

class ItemsAdapter extends ArrayAdapter<Item> {
    private final Context context;
    private final ArrayList<Item> values;

    public ItemsAdapter(Context context, ArrayList<Item> values) {
        super(context, R.layout.item_asset, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Item item = values.get(position);

        // Inflates only when no recycled cell is given; a reused cell just has its background
        // replaced.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_asset, parent, false);
        }
        // The cast requires item_asset's root view to be an ImageView; any other root throws
        // ClassCastException.
        ImageView imageView = (ImageView) convertView;
        imageView.setBackgroundResource(item.res);
        return convertView;
    }
}
