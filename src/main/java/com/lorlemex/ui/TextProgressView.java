/*
 * Shows a text label with a circular progress spinner, both inflated from the same layout as
 * ListViewWithEmptyLabel. Only the label is kept in a field, so callers can change its text but
 * not the spinner's visibility.
 */
package com.lorlemex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

public class TextProgressView extends RelativeLayout {
    TextView textView;

    public TextProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView( context, attrs );
    }

    private void initView( Context context, AttributeSet attrs ) {
        final TypedArray styledAttributes = context.obtainStyledAttributes( attrs, new int[]{
                android.R.attr.layout_width,
                android.R.attr.layout_height
        } );
        styledAttributes.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.include_text_progress, this, true );

        // The spinner is looked up only into a local variable, so it stays as the layout defines
        // it.
        CircularProgressView progressView = findViewById( R.id.progressView );
        textView = findViewById( R.id.textView );
    }

    public void setText( int textResId ) {
        textView.setText( textResId );
    }

    public void setText( String text ) {
        textView.setText( text );
    }
}
