/*
 * Draws a two-state switch inside a RelativeLayout. init inflates the toggle_button layout, reads
 * the styled attributes, sizes the knob and two stacked tracks, paints them with shape drawables
 * built in code, and prepares two fixed knob-slide animators. A click on the container flips the
 * checked flag, then animateToggle slides the knob, cross-fades from one track to the other and
 * swaps the state label, and the listener is told the new state. setChecked runs the same path
 * with a zero-length cross-fade and does not notify the listener. The animators and the animating
 * flag are shared, so an incoming toggle can stop whatever is still running.
 */
package com.lorlemex.lemon.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlemex.loto.R;

public class ToggleButton extends RelativeLayout implements View.OnClickListener {
    View offBackground;
    View onBackground;
    View knob;
    FrameLayout container;
    TextView staticLabel;
    TextView stateLabel;
    private boolean checked;
    int knobSize;
    int trackWidth;
    String textOn;
    String textOff;
    private ObjectAnimator onAnimator;
    private ObjectAnimator offAnimator;
    CompoundButton.OnCheckedChangeListener checkedChangeListener;
    /**
     * Set while a cross-fade runs and cleared when the hidden track finishes fading, so toggles
     * that arrive mid-animation stop it first.
     */
    private Boolean animating = false;

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private Drawable createThumbDrawable(int thumbColor, int thumbSize) {
        OvalShape thumbOval = new OvalShape();
        thumbOval.resize(thumbSize, thumbSize);

        ShapeDrawable thumbDrawable = new ShapeDrawable(thumbOval);
        thumbDrawable.getPaint().setColor(thumbColor);
        thumbDrawable.setBounds(0, 0, thumbSize, thumbSize);

        return thumbDrawable;
    }

    /**
     * Builds a pill from three layers in one colour: a circle on the left, a rectangle in the
     * middle and a circle on the right. The layers are placed by insets relative to whatever
     * bounds the view gives. The callers pass knobSize as trackHeight on a view trackWidth wide.
     */
    private Drawable createTrackDrawable(int trackColor, int trackHeight) {
        final int centerWidth = trackHeight / 2;

        OvalShape leftRoundShape = new OvalShape();
        leftRoundShape.resize(trackHeight, trackHeight);

        ShapeDrawable leftRoundRect = new ShapeDrawable(leftRoundShape);
        leftRoundRect.getPaint().setColor(trackColor);

        RectShape rectShape = new RectShape();
        ShapeDrawable centerRect = new ShapeDrawable(rectShape);
        centerRect.getPaint().setColor(trackColor);

        OvalShape rightRoundShape = new OvalShape();
        leftRoundShape.resize(trackHeight, trackHeight);

        ShapeDrawable rightRoundRect = new ShapeDrawable(rightRoundShape);
        rightRoundRect.getPaint().setColor(trackColor);

        LayerDrawable trackDrawable = new LayerDrawable(new Drawable[] {
                leftRoundRect, centerRect, rightRoundRect
        });
        // With trackHeight 40 on an 80-pixel-wide view, layer 0 spans x 0 to 40, layer 1 spans 20
        // to 60 and layer 2 spans 40 to 80, so the circles cap the rectangle's ends.
        trackDrawable.setLayerInset(0, 0, 0, trackHeight, 0);
        trackDrawable.setLayerInset(1, centerWidth, 0, centerWidth, 0);
        trackDrawable.setLayerInset(2, trackHeight, 0, 0, 0);

        return trackDrawable;
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the layout's views children of this RelativeLayout, so the
        // findViewById calls below find them.
        inflater.inflate(R.layout.toggle_button, this, true);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ToggleButton);
        textOn = a.getString(R.styleable.ToggleButton_textOn);
        textOff = a.getString(R.styleable.ToggleButton_textOff);
        offBackground = findViewById(R.id.offBackground);
        onBackground = findViewById(R.id.onBackground);
        knob = findViewById(R.id.knob);
        staticLabel = findViewById(R.id.staticLabel);
        stateLabel = findViewById(R.id.stateLabel);
        // The resource-id-only setTextAppearance exists from API 23, so older versions use the
        // Context-taking form; both fall back to the platform small text appearance.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            staticLabel.setTextAppearance(context, a.getResourceId(R.styleable.ToggleButton_labelTextAppearance,
                    android.R.style.TextAppearance_Small));
            stateLabel.setTextAppearance(context, a.getResourceId(R.styleable.ToggleButton_stateTextAppearance,
                    android.R.style.TextAppearance_Small));
        } else {
            staticLabel.setTextAppearance(a.getResourceId(R.styleable.ToggleButton_labelTextAppearance,
                    android.R.style.TextAppearance_Small));
            stateLabel.setTextAppearance(a.getResourceId(R.styleable.ToggleButton_stateTextAppearance,
                    android.R.style.TextAppearance_Small));
        }
        String staticLabelText = a.getString(R.styleable.ToggleButton_labelText);
        // Without a labelText attribute the static label is removed from layout rather than shown
        // empty.
        if (staticLabelText != null) {
            staticLabel.setText(staticLabelText);
        } else {
            staticLabel.setVisibility(GONE);
        }
        container = findViewById(R.id.container);
        RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) container.getLayoutParams();
        int px = a.getDimensionPixelSize(R.styleable.ToggleButton_containerMargin, 0);
        lp.setMargins(0, px, 0, px);
        container.setLayoutParams(lp);
        trackWidth = (int)a.getDimension(R.styleable.ToggleButton_trackWidth, 0);
        knobSize = (int)a.getDimension(R.styleable.ToggleButton_knobSize, 0);
        // A positive trackWidth wins and sets knobSize to half of it, e.g. trackWidth 100 gives
        // knobSize 50; otherwise trackWidth is knobSize doubled. With neither attribute set, both
        // stay 0.
        if(trackWidth <= 0) {
            trackWidth = knobSize * 2;
        } else {
            knobSize = trackWidth / 2;
        }
        // setBackground is unavailable below API 16, so the deprecated setBackgroundDrawable gets
        // the same drawables there.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { //noinspection deprecation
            // Colours default to opaque white.
            knob.setBackgroundDrawable(createThumbDrawable(a.getColor(R.styleable.ToggleButton_knobColor,
                    Color.WHITE), knobSize));
            //noinspection deprecation
            onBackground.setBackgroundDrawable(createTrackDrawable(
                    a.getColor(R.styleable.ToggleButton_onColor, Color.WHITE), knobSize));
            //noinspection deprecation
            offBackground.setBackgroundDrawable(createTrackDrawable(
                    a.getColor(R.styleable.ToggleButton_offColor, Color.WHITE), knobSize));
        } else {
            knob.setBackground(createThumbDrawable(a.getColor(R.styleable.ToggleButton_knobColor,
                    Color.WHITE), knobSize));
            onBackground.setBackground(createTrackDrawable(a.getColor(R.styleable.ToggleButton_onColor, Color.WHITE),
                    knobSize));
            offBackground.setBackground(createTrackDrawable(a.getColor(R.styleable.ToggleButton_offColor, Color.WHITE),
                    knobSize));
        }
        // Both tracks get the same size, so they overlap exactly in the container and the
        // cross-fade swaps one for the other in place.
        offBackground.setLayoutParams(new FrameLayout.LayoutParams(trackWidth, knobSize));
        onBackground.setLayoutParams(new FrameLayout.LayoutParams(trackWidth, knobSize));
        knob.setLayoutParams(new FrameLayout.LayoutParams(knobSize, knobSize));
        container.setOnClickListener(this);
        a.recycle();
        // Both animators name their start and end x, so each start() first puts the knob at its
        // start value, then slides it trackWidth / 2 pixels in 250 ms, e.g. 0 to 40 on an 80-pixel
        // track.
        offAnimator = ObjectAnimator.ofFloat(knob,
                "x", (float)(trackWidth / 2), 0)
                .setDuration(250);
        onAnimator = ObjectAnimator.ofFloat(knob, "x", 0,
                (float)(trackWidth / 2))
                .setDuration(250);
    }

    /**
     * Fades toShow in from zero alpha and toHide out over the same duration. Only toHide's
     * listener clears animating. toShow's listener is set to null so that a listener left from an
     * earlier fade, when this view was hidden, no longer fires and hides it.
     */
    private void crossFade(final View toShow, final View toHide, int duration) {
        animating = true;
        toShow.setAlpha(0f);
        toShow.setVisibility(VISIBLE);
        toShow.animate()
                .alpha(1f)
                .setDuration(duration)
                .setListener(null);

        toHide.animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // INVISIBLE rather than GONE keeps the hidden track's space, so the container does
                // not change size between states.
                toHide.setVisibility(INVISIBLE);
                animating = false;
            }
        });
    }

    /**
     * While any animation runs, it is stopped where it is, and the knob, tracks and state label
     * then move to the new checked state.
     */
    private void animateToggle(boolean animate) {
        if (offAnimator.isRunning() || onAnimator.isRunning() || animating) {
            offAnimator.cancel();
            onAnimator.cancel();
            onBackground.animate().cancel();
            offBackground.animate().cancel();
        }
        // Only the cross-fade length depends on animate: 400 ms to the on track or 110 ms to the
        // off track, and 0 for either when not animated. The knob slide takes 250 ms in both
        // cases.
        if (checked) {
            onAnimator.start();
            crossFade(onBackground, offBackground, animate ? 400 : 0);
            stateLabel.setText(textOn);
        } else {
            offAnimator.start();
            crossFade(offBackground, onBackground, animate ? 110 : 0);
            stateLabel.setText(textOff);
        }
    }

    @Override
    public void onClick(View v) {
        checked = !checked;
        animateToggle(true);
        if (checkedChangeListener != null) {
            // The listener receives null in place of a CompoundButton, so it can rely only on the
            // boolean.
            checkedChangeListener.onCheckedChanged(null, checked);
        }
    }

    /**
     * Always runs animateToggle, even when the value is unchanged, and never calls the
     * checked-change listener.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        animateToggle(false);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }
}
