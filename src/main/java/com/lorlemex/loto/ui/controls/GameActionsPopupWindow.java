/*
 * Shows a full-width drop-down grid of game actions. Tapping a cell sends that action's code
 * through the shared LotoGameConnector and closes the popup. The constructor fills the action list
 * with one GameAction for each number from 1 to 44. ItemsAdapter draws each entry as an image
 * background in that same list order, so a grid position maps straight to a list index. A
 * transparent background together with outside-touchable lets a tap outside the popup dismiss it.
 */
package com.lorlemex.loto.ui.controls;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.lorlemex.loto.R;
import com.lorlemex.loto.events.game.GameAction;
import com.lorlemex.loto.net.websocket.LotoGameConnector;

import java.util.ArrayList;

public class GameActionsPopupWindow extends PopupWindow {
    private String LOG = getClass().getSimpleName();
    /**
     * Handed to ItemsAdapter, which reads it by position; the list is not changed after the
     * constructor fills it.
     */
    private ArrayList<GameAction> actions = new ArrayList<>();
    ItemsAdapter adapter;

    public GameActionsPopupWindow(Context context) {

        super(context);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.popup_game_actions, null);
        setContentView(popupView);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        View close = popupView.findViewById(R.id.buttonPopupClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The bounds are inclusive, so this makes 44 cells, and position 0 holds GameAction(1).
        for (int i = 1; i <= 44; ++i) {
            actions.add(new GameAction(i));
        }



        GridView gridView = (GridView) popupView.findViewById(R.id.actionsGridView);
        adapter = new ItemsAdapter(context, actions);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // adapter.getItem(position) reads the same list as actions, so tapping the third
                // cell sends the code of GameAction(3).
                LotoGameConnector.getDefault().sendGameAction(adapter.getItem(position).code);
                dismiss();
            }
        });

    }


    @Override
    public void showAsDropDown(View anchor) {
        // The animation style is set just before the call to super so that it applies to this
        // appearance of the popup.
        setAnimationStyle(R.style.WindowAnimation);
        super.showAsDropDown(anchor);
    }

    class ItemsAdapter extends ArrayAdapter<GameAction> {
        private final Context context;
        private final ArrayList<GameAction> values;

        public ItemsAdapter(Context context, ArrayList<GameAction> values) {
            super(context, R.layout.item_game_action, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final GameAction item = values.get(position);

            // A new view is inflated only when no recycled view is passed in; a recycled cell
            // keeps its view and only gets a new background.
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_game_action, parent, false);
            }


            // This cast requires the root of item_game_action to be an ImageView; any other root
            // type throws ClassCastException here.
            ImageView view = (ImageView) convertView;

            view.setBackgroundResource(item.res);

            return convertView;
        }


    }
}
