/*
 * Lists players with their name and games count, one row per list entry, in the list's order. Rows
 * are inflated once and reused through a holder in the tag, and both texts are set on every bind.
 */
package app.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.ui.UiUtils;
import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.user.PlayerGamesCount;

import java.util.ArrayList;

public class RatingPlayerAdapter extends ArrayAdapter<PlayerGamesCount> {
  private final Context context;
  private final ArrayList<PlayerGamesCount> players;

  static class RatingViewHolder {
    public TextView playerNameView;
    public TextView gamesCountView;
  }

  /**
   * TargetApi only tells lint to treat this constructor as built for that API level. It does not
   * change where it can run.
   */
  @TargetApi(Build.VERSION_CODES.N)
  public RatingPlayerAdapter(Context context, ArrayList<PlayerGamesCount> values) {
    super(context, R.layout.rating_playername_gamescount, values);
    this.context = context;
    this.players = values;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View rowView = convertView;

    // reuse views
    if (rowView == null) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // With a null parent, the layout_ attributes of the row's root are not applied.
      rowView = inflater.inflate(R.layout.rating_playername_gamescount, null, true);
      // configure view holder
      RatingViewHolder viewHolder = new RatingViewHolder();
      viewHolder.playerNameView = (TextView) rowView.findViewById(R.id.playername);
      viewHolder.gamesCountView = (TextView) rowView.findViewById(R.id.count);
      rowView.setTag(viewHolder);
    }

    // fill data
    RatingViewHolder holder = (RatingViewHolder) rowView.getTag();
    // The row order is the order of the list passed in. The adapter does not sort.
    PlayerGamesCount player = players.get(position);
    holder.playerNameView.setText(player.name);
    // The count is shown as it came; FormattedRatingFragment has shortened large values already.
    holder.gamesCountView.setText(UiUtils.identity(player.cnt));
    return rowView;
  }
}
