/*
 * Shows each player in a game as an avatar badge with a three-bar row indicator and a mask that is
 * tinted while the player is disconnected. Row views are inflated once and reused through a holder
 * kept in the tag. Each bind sets every bar, the badge data and the mask, so a recycled row never
 * keeps another player's state. The bar colours are instance fields, read on each bind.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlemex.loto.util.beans.user.PlayerInfo;
import android.widget.ArrayAdapter;
import com.lorlemex.loto.R;
import com.lorlemex.ui.CompoundAvatarBadge;

import java.util.ArrayList;

public class GameAvatarAdapter extends ArrayAdapter<PlayerInfo> {

  private final ArrayList<PlayerInfo> items;

  static class AvatarBadgeViewHolder {
    public CompoundAvatarBadge avatarBadge;
    public View actionMask;
    public ViewGroup rowsIndicator;
  }

  public GameAvatarAdapter(Activity activity, ArrayList<PlayerInfo> values) {
    super(activity, R.layout.gamescreen_avatar_image_listitem, values);
    this.items = values;
  }

  /**
   * Colour for rows counted as partial but not full.
   */
  int partialColor = Color.WHITE;
  int filledColor = 0xFF58C04E;
  int emptyColor = Color.TRANSPARENT;

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // define user to which the view corresponds
    PlayerInfo item = items.get(position);

    // reuse views
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.gamescreen_avatar_image_listitem, parent, false);
      // configure view holder
      AvatarBadgeViewHolder viewHolder = new AvatarBadgeViewHolder();
      viewHolder.avatarBadge = (CompoundAvatarBadge) convertView.findViewById(R.id.avatarContainer);
      viewHolder.actionMask = convertView.findViewById(R.id.actionMask);
      viewHolder.rowsIndicator = (ViewGroup) convertView.findViewById(R.id.rows_indicator);
      convertView.setTag(viewHolder);
    }

    // fill data
    AvatarBadgeViewHolder holder = (AvatarBadgeViewHolder) convertView.getTag();

    int lines_partial = item.getRowsPartial();
    int lines_full = item.getRowsFull();

    // set line colors
    for (int i = 1 ; i <= 3 ; i++) {
      // A full count takes precedence over a partial count. For example, full 1 and partial 2 give
      // bar 1 filled, bar 2 partial and bar 3 empty. A partial count no greater than the full
      // count never shows the partial colour. rows_indicator needs at least three children.
      if(i <= lines_full) {
        holder.rowsIndicator.getChildAt(i-1).setBackgroundColor(filledColor);
      } else if (i <= lines_partial) {
        holder.rowsIndicator.getChildAt(i-1).setBackgroundColor(partialColor);
      } else {
        holder.rowsIndicator.getChildAt(i-1).setBackgroundColor(emptyColor);
      }
    }

    holder.avatarBadge.setProfileData(item);

    // Only state 1 tints the mask, and any other state clears it.
    if(item.state == 1) { // connection disconnected
      holder.actionMask.setBackgroundResource(R.color.playerDisconnected);
    } else {
      holder.actionMask.setBackgroundResource(R.color.transparent);
    }

    return convertView;
  }
}
