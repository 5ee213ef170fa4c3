/*
 * Holds an avatar image and a smaller badge image in one frame. On creation it reads the declared
 * layout width, inflates its child layout, sizes the avatar square to that width and the badge
 * square to half of it. Callers then either load a profile's avatar and badge through the shared
 * image loader or clear both images to transparent.
 */
package com.lorlemex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;

public class CompoundAvatarBadge extends FrameLayout {
    ImageView avatarView, badgeView;

    public CompoundAvatarBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView( context, attrs );
    }

    private void initView( Context context, AttributeSet attrs ) {
        final TypedArray styledAttributes = context.obtainStyledAttributes( attrs, new int[]{
                android.R.attr.layout_width,
                android.R.attr.layout_height
        } );

        // Index 0 is layout_width, the first entry of the requested attribute array. When that
        // attribute is absent, the WRAP_CONTENT constant is returned instead of a pixel size.
        int viewSize = styledAttributes.getDimensionPixelSize( 0, ViewGroup.LayoutParams.WRAP_CONTENT );
        styledAttributes.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.include_ava_badge, this, true );

        avatarView = findViewById( R.id.userAvatarImageView );
        setViewSize( avatarView, viewSize );

        badgeView = findViewById( R.id.badgeImageView );
        // The badge side is half the avatar side, truncated: 97 px gives 48 px.
        setViewSize( badgeView, (int)( viewSize * .5f ) );
    }

    public void resetImages() {
        avatarView.setImageResource( R.color.transparent );
        badgeView.setImageResource( R.color.transparent );
    }

    /**
     * The view must already have layout params, as views inflated into this frame do. Width and
     * height both get the same value, so the view is square.
     */
    public void setViewSize( View view, int value ) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = value;
        params.height = value;
        view.setLayoutParams( params );
    }

    public void setProfileData( BaseUserProfile profile ) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Pending loads for both views are cancelled first, so a slower earlier request cannot
        // overwrite the images of the new profile.
        imageLoader.cancelDisplayTask( avatarView );
        imageLoader.cancelDisplayTask( badgeView );

        imageLoader.displayImage( profile.avatar, avatarView );

        // No badge load is started when the profile has no badge; the earlier badge is cleared.
        if ( profile.badge != null )
            imageLoader.displayImage( profile.badge, badgeView );
        else
            badgeView.setImageResource( R.color.transparent );
    }
}
