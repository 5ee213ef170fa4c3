package app.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorlemex.loto.R;

import java.util.ArrayList;

/**
 * Grid adapter for card cells; each pair holds the number and the mark state.
 */
public class CardCellAdapter extends ArrayAdapter<Pair<Integer, Integer>> {
  private final Context context;
  private final ArrayList<Pair<Integer, Integer>> cards;

  public CardCellAdapter(Context context, ArrayList<Pair<Integer, Integer>> cards) {
    super(context, R.layout.card_cell, cards);
    this.context = context;
    this.cards = cards;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Only inflating depends on convertView; a recycled view is bound to this position below.
    if(convertView == null) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    convertView = inflater.inflate(R.layout.card_cell, parent, false);
    }

    // 5. retrieve the TextView
    TextView textView = (TextView) convertView.findViewById(R.id.text1);
    Pair<Integer, Integer> cardpair = cards.get(position);
    Integer num = cardpair.first;
    Integer state = cardpair.second;

    // Zero marks an empty cell and shows no text.
    textView.setText(num != 0 ? num.toString() : ""); // if number is not zero, set it to the textview. Otherwise - set empty text
    // find imageview
    View iv = convertView.findViewById(R.id.maskImageView);

    // State 0 and unknown values clear the mask, so a recycled view drops the mark it showed.
    switch(state) {
      case 0:
      default: // not closed/marked
                iv.setBackgroundResource(R.color.transparent);
                break;
      case 1: // closed correctly
                iv.setBackgroundResource(R.drawable.chip);
                break;
      case 2: // closed with mistake
                iv.setBackgroundResource(R.drawable.cell_fail);
                break;
    }

    return convertView;
  }
}
