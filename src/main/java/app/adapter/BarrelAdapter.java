/*
 * Shows drawn numbers as fixed-size cells with their number as text. The cell at position 0 gets
 * text enlarged by scaleFactor and its own animation. The cell at BARRELS_COUNT - 1 gets the
 * last-item animation, and every other cell gets the middle one. getView ignores convertView and
 * inflates a new view on each call, so each bind starts its animation again. Text size comes only
 * from setBarrelSize, so it should be called before cells are drawn; until then textSize is 0 and
 * cells are a seventh of the screen in each direction.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;

import java.util.ArrayList;

public class BarrelAdapter extends ArrayAdapter<Integer>{

    private final ArrayList<Integer> barrels;

    /**
     * Multiplies the first cell's text size, e.g. textSize 40 gives 52 px.
     */
    private float scaleFactor = 1.3f;

    private AbsListView.LayoutParams itemLayoutParams;

    /**
     * The last-item animation is chosen by this count, not by the list's size, so it runs only
     * when the list reaches position BARRELS_COUNT - 1.
     */
    private int barrelsCount = CurrentGameBean.BARRELS_COUNT;

    private int textSize;

    /**
     * Each kind is one Animation instance, shared by every cell it is started on.
     */
    Animation firstAnimation;
    Animation lastAnimation;
    Animation middleAnimation;

    public BarrelAdapter(Context context, ArrayList<Integer> values) {
        super(context, R.layout.listitem_barrel, values);
        barrels = values;
        // Default cell size: screen width / 7 by screen height / 7. setBarrelSize later replaces
        // it with a square.
        itemLayoutParams = new AbsListView.LayoutParams(ApplicationWrapper.screenWidth / 7, ApplicationWrapper.screenHeight / 7);

        firstAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.first_barrel_item);
        lastAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.last_barrel_item);
        middleAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.middle_barrel_item);
    }

    public void setBarrelSize(int size) {
        Log.i("BarrelAdapter", "barrelSize " + size);
        itemLayoutParams = new AbsListView.LayoutParams(size, size);
        // The text takes a fixed share of the cell, e.g. size 88 gives (int)(88 / 2.2) = 40 px.
        textSize = (int) (size / 2.2f);
    }

    public void calculateHalfSize(int size) {
        int barrelSize = size / 2;
    }


    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call, even when a recycled one is passed in.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listitem_barrel, parent, false);

            // 5. retrieve the TextView
            TextView textView = (TextView) convertView.findViewById(R.id.textView2);

            if(position == 0) { // first number - increase text size
                // COMPLEX_UNIT_PX makes the value pixels, the same unit as the size given to
                // setBarrelSize.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scaleFactor);
                textView.startAnimation(firstAnimation);
            } else { // just set the size of the number
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                // Unlike the first cell, where only the TextView animates, these branches animate
                // the whole cell view.
                if(position == barrelsCount - 1) { // last number
                    convertView.startAnimation(lastAnimation);
                } else {
                    convertView.startAnimation(middleAnimation);
                }
            }

        // Replaces the params from inflation with the single params object shared by all cells. If
        // this throws, the trace is printed and the cell keeps its inflated size.
        try {
            // set layout params to force barrel item size
            convertView.setLayoutParams(itemLayoutParams);
        }
        catch (Exception e) { e.printStackTrace(); }

            // 6. set the text for textView
            textView.setText(String.format("%d", barrels.get(position)));

        // 7. return rowView
        return convertView;
    }


}
