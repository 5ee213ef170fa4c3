/*
 * Shows the end-of-game screen: either one winner or two tied winners with names and avatars, and
 * a grid listing the numbers passed in barrelsLeft. Back and outside touches don't close it. The
 * close and next buttons both dismiss it and then call onOk, an empty hook that subclasses
 * override to continue.
 */
package com.lorlemex.loto.ui.dialog;

import android.content.Context;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.user.GameResultsBean;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GameOverDialog extends AlertDialog {

    public GameOverDialog(Context context, ArrayList<GameResultsBean> results, ArrayList<Integer> barrelsLeft) {
        super(context);
        setCancelable(false);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.dialog_winner, null);

        v.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onOk();
            }
        });

        // Winners are all results whose reward equals the first result's reward, so results must
        // hold at least one entry. Example: rewards 500, 500, 100 give two winners; 500, 200 gives
        // one.
        long maxReward = results.get(0).reward;
        ArrayList<GameResultsBean> beans = new ArrayList<>();

        for (int i = 0; i < results.size(); i++) {
            GameResultsBean gameResultsBean = results.get(i);
            if (gameResultsBean.reward == maxReward)
                beans.add(gameResultsBean);
        }
        // A sole winner is shown as "you win" when their id matches the signed-in auth id,
        // otherwise by name in the _wins text, and the second avatar view is hidden.
        if (beans.size() == 1) {
            TextView winnerLabel = (TextView) v.findViewById(R.id.winnerNameTextView);
            GameResultsBean bean = beans.get(0);
            if (BeanStoreManager.getAuthId() == bean.id)
                winnerLabel.setText(R.string.you_win);
            else
                winnerLabel.setText(context.getString(R.string._wins).replace("%s", bean.name));
            ImageLoader.getInstance().displayImage(bean.avatar, ((ImageView) v.findViewById(R.id.winnerAvatarImageView1)));
            v.findViewById(R.id.winnerAvatarImageView2).setVisibility(View.GONE);
        } else {
            // With ties, only the first two winners are named and shown; a third tied entry is
            // left out.
            TextView winnerLabel = (TextView) v.findViewById(R.id.winnerNameTextView);
            winnerLabel.setText(
                    context.getString(R.string.wins_plural).replaceFirst("%s", beans.get(0).name).replaceFirst("%s", beans.get(1).name));

            ImageLoader.getInstance().displayImage(beans.get(0).avatar,
                    ((ImageView) v.findViewById(R.id.winnerAvatarImageView1)
                    ));
            ImageLoader.getInstance().displayImage(beans.get(1).avatar,
                    ((ImageView) v.findViewById(R.id.winnerAvatarImageView2)
                    ));

        }

        v.findViewById(R.id.buttonNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onOk();
            }
        });

        GridView gridView = (GridView) v.findViewById(R.id.gridView2);
        Log.i("GameOverDialog", "barrels "+ barrelsLeft.size() );
        BarrelViewAdapter adapter = new BarrelViewAdapter(context, barrelsLeft);

        gridView.setAdapter(adapter);

        setView(v);
    }

    /**
     * Inflates a fresh text view for each position without reusing convertView. Each cell shows
     * one number through toString.
     */
    private class BarrelViewAdapter extends ArrayAdapter<Integer> {

        private final List<Integer> values;

        public BarrelViewAdapter(Context context, List<Integer> values) {
            super(context, R.layout.listitem_barrel_small, values);
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            TextView rowView = (TextView) inflater.inflate(R.layout.listitem_barrel_small, parent, false);

            rowView.setText(values.get(position).toString());

            return rowView;
        }
    }

    /**
     * Empty hook run after either button dismisses the dialog.
     */
    public void onOk() {}
}
