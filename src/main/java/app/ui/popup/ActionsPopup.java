/*
 * Shows a grid of Smiley entries in a drop-down popup and sends the tapped entry's index to the
 * game server through the GameClient singleton, then closes. The constructor builds the whole
 * window: it inflates the layout, wires the close button, fills the list and binds it to the
 * GridView through the inner ActionAdapter. The item-click listener also reads that adapter to map
 * a grid position back to its Smiley. showAsDropDown sets the window animation before each show.
 */
package app.ui.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.lorlemex.loto.R;

import game.Smiley;
import net.garrobex.GameClient;

import java.util.ArrayList;

public class ActionsPopup extends PopupWindow {

    ActionAdapter adapter;
    private ArrayList<Smiley> actions;

    public ActionsPopup(final Context context) {
        super(context);
        actions = new ArrayList<>();
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layoutView = inflater.inflate(R.layout.popup_game_actions, null);
        setContentView(layoutView);
        setOutsideTouchable(true);
        // The window needs a background drawable for the outside-touchable setting to dismiss it
        // on outside touches, and a transparent one leaves the layout's own look unchanged.
        setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        layoutView.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Adds one Smiley for each value from 0x01 through 0x2c inclusive, 44 entries in order, so
        // grid position 0 holds the Smiley built from 1.
        for (int i = 0x01; i <= 0x2c; i++) {
            actions.add(new Smiley(i));
        }

        GridView actionsGridView = (GridView) layoutView.findViewById(R.id.actionsGridView);
        adapter = new ActionAdapter(context, actions);
        actionsGridView.setAdapter(adapter);
        actionsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Reads the Smiley back through the adapter at the tapped position, sends its
                // index, then dismisses, so each tap sends one action.
                GameClient.getInstance().sendGameAction(adapter.getItem(position).index);
                ActionsPopup.this.dismiss();
            }
        });
    }

    @Override
    public void showAsDropDown(View anchor) {
        setAnimationStyle(R.style.WindowAnimation);
        super.showAsDropDown(anchor);
    }

    /**
     * Sets only each cell's background to the Smiley's icon resource. A recycled convertView is
     * reused, and a cell is inflated only when none is given.
     */
    class ActionAdapter extends ArrayAdapter<Smiley> {

        private final Context context;
        private final ArrayList<Smiley> items;

        public ActionAdapter(Context context, ArrayList<Smiley> items) {
            super(context, R.layout.item_game_action, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Smiley item = items.get(position);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_game_action, parent, false);
            }

            convertView.setBackgroundResource(item.icon);

            return convertView;
        }
    }
}
