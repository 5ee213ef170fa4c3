/*
 * Lists user profiles with a name and an avatar loaded by the image loader from the profile's
 * avatar value. Rows are inflated once and reused through a holder in the tag. Each bind sets the
 * name and then either requests the avatar or clears the image view, so a recycled row never shows
 * a former profile's picture.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;

import java.util.ArrayList;

public class UserProfileTinyAdapter extends ArrayAdapter<BaseUserProfile> {
    private final Context context;
    private final ArrayList<BaseUserProfile> profiles;

    public UserProfileTinyAdapter(Context context, ArrayList<BaseUserProfile> values) {
        super(context, R.layout.listitem_userprofile_tiny, values);
        this.context = context;
        this.profiles = values;
    }

    static class UserViewHolder {
        public TextView nameView;
        public ImageView avatarView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        // define user to which the view corresponds
        BaseUserProfile profile = profiles.get(position);

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout_ attributes of the row's root are not applied.
            rowView = inflater.inflate(R.layout.listitem_userprofile_tiny, null, true);
            // configure view holder
            UserViewHolder viewHolder = new UserViewHolder();
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.name);
            viewHolder.avatarView = (ImageView) rowView.findViewById(R.id.avatar);
            rowView.setTag(viewHolder);
        }

        // fill data
        UserViewHolder holder = (UserViewHolder) rowView.getTag();

        // Set on every bind, replacing any name left from a recycled row.
        holder.nameView.setText(profile.name);


        // With a null avatar no load is requested, and the image of the profile a recycled row
        // showed before is cleared.
        if(profile.avatar != null) {// request image loading
            // reqeust image loading with imageloader
            ImageLoader.getInstance().displayImage(profile.avatar, holder.avatarView);
        } else {
            // Cancelling stops a load still pending for this view's previous profile from
            // finishing after the image has been cleared.
            ImageLoader.getInstance().cancelDisplayTask(holder.avatarView);
            // A colour resource works here as a drawable, leaving the avatar area see-through.
            holder.avatarView.setImageResource(R.color.transparent);
        }

        return rowView;
    }
}
