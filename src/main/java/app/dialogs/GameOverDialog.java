/*
 * Non-cancelable end-of-game dialog that names the winner or winners and lists the drawn barrels
 * in a grid. Winners are all players whose reward equals that of the first entry in playersArray,
 * so that list is expected to start with a winner. Close and Next both play the click sound,
 * dismiss the dialog and call onContinue, which callers override to move on.
 */
package app.dialogs;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.UiUtils;
import base.BaseDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.user.GameResultsBean;
import settings.DeviceSettings;

import java.util.ArrayList;
import java.util.List;

public class GameOverDialog extends BaseDialog {

    public GameOverDialog(Context context, ArrayList<GameResultsBean> playersArray, ArrayList<Integer> barrels){
        super(context);

        // Being non-cancelable, the dialog only closes through its two buttons, so onContinue runs
        // whenever it closes.
        setCancelable(false);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup backgroundView = (ViewGroup) inflater.inflate(R.layout.dialog_winner, null, false);

        backgroundView.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSound(R.raw.sound_button);
                dismiss();
                onContinue();
            }
        });

        // Throws if playersArray is empty. Example: rewards 300, 300, 0 give two winners; rewards
        // 300, 100 give one.
        long winningReward = playersArray.get(0).reward;
        ArrayList<GameResultsBean> winnerList = new ArrayList<>();
        for(int i = 0; i < playersArray.size(); i++)
        {
            GameResultsBean playerData = playersArray.get(i);
            // reward is a boxed Long, so longValue makes this a value comparison rather than a
            // reference one.
            if(playerData.reward.longValue() == winningReward)
                winnerList.add(playerData);
        }

        // The first entry always matches itself, so the list holds at least one winner and the
        // else branch sees two or more.
        if(winnerList.size() == 1) {
            TextView winnerName = (TextView) backgroundView.findViewById(R.id.winnerNameTextView);
            GameResultsBean player = winnerList.get(0);

            // The current user sees the "you win" text; for anyone else, their name replaces %s in
            // the template.
            if(DeviceSettings.currentUserId() == player.id)
                winnerName.setText(R.string.you_win);
            else winnerName.setText(context.getString(R.string._wins).replace("%s",player.name));

            ImageLoader.getInstance().displayImage(player.avatar, (ImageView) backgroundView.findViewById(R.id.winnerAvatarImageView1));
            backgroundView.findViewById(R.id.winnerAvatarImageView2).setVisibility(View.GONE);
        }
        else {
            // Only the first two winners are named and shown. Tags are stripped from the names
            // because this text is set as plain text.
            String text = context.getString(R.string.wins_plural);
            text = text.replaceFirst("%s", UiUtils.stripTags(winnerList.get(0).name));
            text = text.replaceFirst("%s", UiUtils.stripTags(winnerList.get(1).name));
            ((TextView)backgroundView.findViewById(R.id.winnerNameTextView)).setText(text);
            ImageLoader.getInstance().displayImage(winnerList.get(0).avatar, (ImageView) backgroundView.findViewById(R.id.winnerAvatarImageView1));
            ImageLoader.getInstance().displayImage(winnerList.get(1).avatar, (ImageView) backgroundView.findViewById(R.id.winnerAvatarImageView2));
        }
        backgroundView.findViewById(R.id.buttonNext).setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View view) {
                playSound(R.raw.sound_button);
                dismiss();
                onContinue();
            }
        });

        final GridView barrelsView = (GridView) backgroundView.findViewById(R.id.gridView2);
        Log.i("GameOverDialog", "barrels " + barrels.size());
        // Barrels appear in the grid in the order of the given list.
        barrelsView.setAdapter(new BarrelAdapter(context, barrels));
        setView(backgroundView);
    }

    // Overridden by the caller to go on once the dialog is closed.
    public void onContinue() {

    }

    /**
     * Inflates a fresh small cell for each position and shows the barrel number as text;
     * convertView is not reused.
     */
    private class BarrelAdapter extends ArrayAdapter<Integer> {
        private final List<Integer> barrels;

        BarrelAdapter(Context context, List<Integer> barrels) {
            super(context, R.layout.listitem_barrel_small, barrels);
            this.barrels = barrels;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView barrelView = (TextView) inflater.inflate(R.layout.listitem_barrel_small, parent, false);
            barrelView.setText(barrels.get(position).toString());

            return barrelView;
        }
    }
}
