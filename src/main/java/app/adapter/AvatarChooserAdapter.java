/*
 * Binds an array of avatar options to cells that each show the option's image as a background and
 * a checkbox for its selected flag. getView inflates a cell only when no recycled view is passed
 * in, keeps its two child views in a holder stored as the view's tag, and then binds both from the
 * option at that position on every call. The array reference is kept as given, so a changed
 * selected flag shows the next time that cell is bound.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.screen.setup.RegisterScreen;

public class AvatarChooserAdapter extends BaseAdapter{

    private Context context;
    private final RegisterScreen.AvatarOption[] avatars;

    @Override
    public int getCount() {
        return avatars.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the option, so a caller must index the avatars
        // array to get the option.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    static class AvatarViewHolder{
        public ImageView avatarView;
        public CheckBox selectBox;

        public AvatarViewHolder(ImageView avatarView, CheckBox selectBox) {
            this.avatarView = avatarView;
            this.selectBox = selectBox;

        }
    }

    public AvatarChooserAdapter(Context context, RegisterScreen.AvatarOption[] avatars) {
        this.context = context;
        this.avatars = avatars;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.avatar_chooser, parent, false);

                ImageView image = (ImageView) convertView.findViewById(R.id.icon);
                CheckBox selectBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                AvatarViewHolder holder = new AvatarViewHolder(image, selectBox);
                convertView.setTag(holder);
        }

        // The tag is set when the view is created, so the holder exists for fresh and recycled
        // views alike. Both the image and the check state are set every time, so a recycled cell
        // never keeps another option's values.
        AvatarViewHolder holder = (AvatarViewHolder) convertView.getTag();
        holder.avatarView.setBackgroundResource(avatars[position].avatarRes);
        holder.selectBox.setChecked(avatars[position].selected);
        return convertView;
    }
}
