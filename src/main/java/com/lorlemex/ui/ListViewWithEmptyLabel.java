/*
 * Combines a list, a text label and a circular progress spinner, all inflated from one shared
 * layout. That layout must contain views with the progressView, listView and textView ids. The
 * host fills the list through getListView and toggles the label and spinner as loading goes on.
 */
package com.lorlemex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

public class ListViewWithEmptyLabel extends RelativeLayout {
    CircularProgressView progressView;
    ListView listView;
    TextView textView;

    public ListViewWithEmptyLabel(Context context, AttributeSet attrs) {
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

        progressView = findViewById( R.id.progressView );
        listView = findViewById( R.id.listView );
        textView = findViewById( R.id.textView );
    }

    public void hideText() {
        textView.setVisibility( GONE );
    }

    /**
     * Has the same effect as setText(int): both pass the resource id to the label.
     */
    public void setTextResource( int resId ) {
        textView.setText( resId );
    }

    /**
     * Returns the inflated list itself, so adapters and listeners are set on it directly.
     */
    public ListView getListView() {
        return listView;
    }

    public void setProgressViewState( boolean state ) {
        // False uses GONE, so the hidden spinner takes no space in the layout.
        progressView.setVisibility( state ? VISIBLE : GONE );
    }

    public void setText( int textResId ) {
        textView.setText( textResId );
    }

    public void setText( String text ) {
        textView.setText( text );
    }
}
