/*
 * Shows a full-screen popup grid of the user's assets, fetched fresh each time it is opened. The
 * constructor inflates the layout and binds a grid to an adapter over the items list.
 * showAtLocation then requests the assets and shows the window right away. The later response
 * refills that same list and asks the adapter to redraw. Both the close button and the surrounding
 * drop area dismiss the popup.
 */
package com.lorlemex.loto.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.util.beans.user.Asset;
import com.lorlemex.ui.ToastablePopupWindow;
import com.lorlemex.ui.UIObjectErrCallback;

import java.util.ArrayList;

public class AssetsPopupWindow extends ToastablePopupWindow {
    /**
     * Backing list shared with the adapter. It is changed in place rather than replaced, so the
     * adapter keeps seeing its current contents.
     */
    private ArrayList<Item> items = new ArrayList<Item>();
    private String LOG = this.getClass().getSimpleName();

    ItemsAdapter adapter;
    GridView gridView;
    TextView noItemsTextView;

    public AssetsPopupWindow(final Context context) {
        super(context);

        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        this.setFocusable(true);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_assets, null);
        this.setContentView(layout);

        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));

        View.OnClickListener closeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };

        layout.findViewById(R.id.buttonPopupClose).setOnClickListener(closeClick);
        layout.findViewById(R.id.popupDrop).setOnClickListener(closeClick);

        gridView = (GridView) layout.findViewById(R.id.itemsListView);
        noItemsTextView = (TextView) layout.findViewById(R.id.noItemsTextView);
        adapter = new ItemsAdapter(context, items);
        gridView.setAdapter(adapter);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        this.setAnimationStyle(R.style.WindowAnimation);
        // The window is shown before the request completes, so it opens with the previous contents
        // until the callback runs.
        ApplicationWrapper.getInstance().getProtocol().loadAssets(new UIObjectErrCallback<String, Asset[]>() {
            @Override
            public boolean onError(String err) {
                // A failed load keeps the items already listed and only shows a connection toast.
                showToastNonUI(R.string.check_inet_connection);
                return false;
            }

            @Override
            public boolean onSuccess(Asset[] data) {
                // The list is cleared on every response, so an empty one leaves only the "no items"
                // text.
                items.clear();
                if (data.length == 0) {
                    noItemsTextView.setVisibility(View.VISIBLE);
                } else {
                    noItemsTextView.setVisibility(View.GONE);
                }
                for (int i = 0; i < data.length; i++) {
                    items.add(new Item(data[i]));
                }
                // The adapter refresh is posted to the grid so it runs on the UI thread, after the
                // list has been rebuilt.
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                return false;
            }

        });

        super.showAtLocation(parent, gravity, x, y);
    }
}
