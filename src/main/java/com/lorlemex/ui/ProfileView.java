/*
 * Shows the user's name, two currency balances and an avatar with badge, plus a button that opens
 * the billing screen. Construction reads one text color and applies it to all three labels.
 * setProfileData then fills every child from a UserProfile and wires the button.
 */
package com.lorlemex.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.UiUtils;

import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.screen.BillingScreen;
import com.lorlemex.loto.util.beans.internal.UserProfile;

public class ProfileView extends RelativeLayout {
    TextView currency1TextView, currency2TextView, usernameTextView;
    CompoundAvatarBadge avatarBadge;

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Index 0 (android:textColor) is read as a color. Black is used when the attribute is
        // absent, and it tints all three text views.
        final TypedArray styledAttributes = context.obtainStyledAttributes( attrs, R.styleable.ProfileView, 0, 0 );
        int color = styledAttributes.getColor( R.styleable.ProfileView_android_textColor, Color.BLACK );
        styledAttributes.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.include_profile, this, true );

        currency1TextView = findViewById( R.id.currency1TextView );
        currency1TextView.setTextColor( color );

        currency2TextView = findViewById( R.id.currency2TextView );
        currency2TextView.setTextColor( color );

        usernameTextView = findViewById( R.id.usernameTextView );
        usernameTextView.setTextColor( color );

        avatarBadge = findViewById( R.id.avatarContainer );
    }

    public void setProfileData( UserProfile profile ) {
        // The name goes through an HTML-aware helper rather than plain setText. The balances are
        // formatted by formatScaled before display.
        UiUtils.setHtmlText( profile.name, usernameTextView );

        currency1TextView.setText( UiUtils.formatScaled( profile.currency1 ) );
        currency2TextView.setText( UiUtils.formatScaled( profile.currency2 ) );

        // The UserProfile is passed on as the base profile, so its avatar and badge fields drive
        // the image loads.
        avatarBadge.setProfileData( profile );

        // Each call installs a new listener, replacing the one set by the previous call. A tap
        // plays the button sound and then starts BillingScreen from this view's context.
        findViewById( R.id.buttonAddCoins ).setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( android.view.View v ) {
                SoundManager.getInstance().play( R.raw.sound_button );

                Context context = getContext();
                Intent intent = new Intent( context, BillingScreen.class );
                context.startActivity( intent );
            }
        } );
    }
}
