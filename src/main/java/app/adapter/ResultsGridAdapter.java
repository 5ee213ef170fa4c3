/*
 * Fills a results grid with each player's avatar, name and reward, underlining the name when the
 * result belongs to the current user. Cells are inflated once and reused through a holder. A
 * fade-in whose delay grows with position is started only when a cell is inflated, so recycled
 * cells do not animate again. Avatars are loaded asynchronously by the image loader into the
 * holder's ImageView.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import anim.AnimationHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorlemex.loto.util.beans.user.GameResultsBean;
import app.ui.UiUtils;
import app.user.UserSession;
import com.lorlemex.loto.R;

import java.util.ArrayList;
import java.util.Random;

public class ResultsGridAdapter extends ArrayAdapter<GameResultsBean> {
  private final ArrayList<GameResultsBean> results;

  static class ResultViewHolder {
    public ImageView avatarView;
    public TextView nameView;
    public TextView scoreView;
  }

  public ResultsGridAdapter(Context context, ArrayList<GameResultsBean> results) {
    super(context, R.layout.results_gridview_item, results);
    this.results = results;

    new Random().nextBoolean();
  }

  /**
   * The field initializer runs after super() in the constructor, so the profile id is read once
   * per adapter and a later profile change is not seen.
   */
  long currentUserId = UserSession.readProfile().id;

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View rowView = convertView;

    // define user to which the view corresponds
    GameResultsBean result = results.get(position);

    // reuse views
    if (rowView == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rowView = inflater.inflate(R.layout.results_gridview_item, parent, false);
      // configure view holder
      ResultViewHolder viewHolder = new ResultViewHolder();
      viewHolder.avatarView = (ImageView) rowView.findViewById(R.id.imageView);
      viewHolder.nameView = (TextView) rowView.findViewById(R.id.textView1);
      viewHolder.scoreView = (TextView) rowView.findViewById(R.id.textView2);
      // items animate one after another
      AnimationHelper.fadeIn(rowView, position * 400, 400);
      rowView.setTag(viewHolder);
    }

    // fill data
    ResultViewHolder holder = (ResultViewHolder) rowView.getTag();

    // Only the underline flag changes; a recycled view drops it for another player.
    if (currentUserId == result.id) {
      // OR adds and AND-NOT removes only the underline bit, so other paint flags stay as they are.
      holder.nameView.setPaintFlags(holder.nameView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    } else {
      holder.nameView.setPaintFlags(holder.nameView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
    }

    UiUtils.setHtmlText(result.name, holder.nameView);
    String scoreString = UiUtils.formatSigned(result.reward);
    // "+" is added only when the reward is positive. Zero and negative rewards show exactly as
    // formatSigned returns them.
    holder.scoreView.setText(result.reward > 0 ? "+" + scoreString : scoreString);
    // reqeust image loading with imageloader
    ImageLoader.getInstance().displayImage(result.avatar, holder.avatarView) ;

    return rowView;
  }
}
