/*
 * A sticker picker with a row of category tabs, each showing a label and a currency icon, and a
 * grid of sticker images for the selected tab. Categories come from a static cache shared by all
 * instances, then from JSON saved in UserSession under "stickers", and otherwise from the server's
 * /assets/stickers/v2.json. A successful fetch refills the cache, saves the JSON and its version,
 * and redraws the tabs. Swipe-to-refresh always fetches again. Choosing a sticker hides the dialog
 * and passes the sticker's string to onStickerPicked.
 */
package app.dialogs;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.http.ApiCaller;
import app.ui.ToastWrapper;
import app.user.UserSession;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorlemex.loto.R;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import net.garrobex.GameClient;
import com.lorlemex.util.EmailUtil;
import util.VersionInfo;
import settings.DeviceSettings;

import java.util.ArrayList;

public class StickersDialog extends AlertDialog {
    /**
     * The log tag is the runtime class's simple name, so it changes for a subclass.
     */
    private String tag = this.getClass().getSimpleName();

    private SwipeRefreshLayout refreshLayout;

    LinearLayout categoryLayout;
    GridView stickerGrid;
    StickerAdapter stickerAdapter;
    /**
     * Applied to both the width and the height of each grid cell when that cell's view is created.
     */
    int stickerSize;

    class StickerAdapter extends ArrayAdapter<String> {
        private final ArrayList<String> items;

        public StickerAdapter(Context context, ArrayList<String> items) {
            super(context, R.layout.sticker_categ_item, items);
            this.items = items;
        }

        class ViewHolder {
            public ImageView image;
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            String item = items.get(position);

            // A string starting with "/" is made absolute with the game client's HTTP base, so
            // "/a.png" becomes base + "/a.png", and other strings are used as given. Only the
            // image load uses this form, and the item click passes the raw string from the
            // adapter.
            if (item.startsWith("/"))
                item = GameClient.getInstance().getHttpUrl() + item;

            ViewHolder holder;
            // reuse views
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The root is inflated with the grid as parent but not attached, so it receives
                // AbsListView.LayoutParams. That is what allows the cast below.
                rowView = inflater.inflate(R.layout.item_sticker, parent, false);
                // configure view holder
                holder = new ViewHolder();
                // The inflated root is itself the ImageView, so the holder needs no lookup.
                holder.image = (ImageView) rowView;

                AbsListView.LayoutParams params = (AbsListView.LayoutParams) holder.image.getLayoutParams();
                params.width = params.height = stickerSize;
                holder.image.setLayoutParams(params);

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            ImageLoader.getInstance().displayImage(item, holder.image);
            return rowView;
        }
    }

    /**
     * Built from a JSON object whose "currency" and "price" are longs, "label" is a string and
     * "items" is an array of strings. A missing currency or price key makes its unboxing cast
     * throw, and a wrongly typed value throws ClassCastException.
     */
    class Category {
        public String label;
        public int currencyType;
        public ArrayList<String> items;

        public Category(JSONObject item) {
            currencyType = (int) (long) item.get("currency");
            long itemPrice = (long) item.get("price");
            label = (String) item.get("label");
            items = new ArrayList<>();
            for (Object o : (JSONArray) item.get("items")) {
                items.add((String) o);
            }
        }
    }

    /**
     * Static, so the parsed categories outlive each dialog and are shared by every instance in the
     * process.
     */
    private static ArrayList<Category> cachedCategories = new ArrayList<>();

    public StickersDialog(Context context, int size) {
        super(context);
        LayoutInflater inflater = getLayoutInflater();
        View contentView = inflater.inflate(R.layout.popup_stickers, null);
        setView(contentView);

        setCancelable(true);
        this.stickerSize = size;

        categoryLayout = (LinearLayout) contentView.findViewById(R.id.llCategories);
        stickerGrid = (GridView) contentView.findViewById(R.id.gridViewMain);
        stickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hide();
                onStickerPicked(stickerAdapter.getItem(position));
            }
        });

        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(tag, "onRefresh called from SwipeRefreshLayout");
                fetchStickerConfig();
            }
        });

        if (cachedCategories != null && cachedCategories.size() > 0) {
            showCategories();
        } else {
            // On a cache miss, the saved JSON is tried before the network. A missing entry, or a
            // parse result of null, triggers a fetch instead.
            String stickers = UserSession.readString("stickers");

            if (stickers == null)
                fetchStickerConfig();
            else {
                JSONArray items = (JSONArray) JSONValue.parse(stickers);
                if (items == null) {
                    fetchStickerConfig();
                } else {
                    loadCategories(items);
                    showCategories();
                }
            }
        }
        // Shows a suggestion toast and opens the same feedback email form that RatingDialog uses.
        View addStButton = contentView.findViewById(R.id.addStickerButton);
        addStButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastWrapper.makeTextResource(getContext(), R.string.suggest_sticker);
                EmailUtil.sendEmail(getContext(), (getContext().getPackageName() + "/feedback/" + VersionInfo.getVersionName())+"/"+DeviceSettings.getDeviceInfo(), R.string.reports_email);
            }
        });
    }

    /**
     * Rebuilds every tab from the cache, stops the refresh spinner and installs a fresh, empty
     * sticker adapter. It then selects the saved category.
     */
    private void showCategories() {
        refreshLayout.setRefreshing(false);
        categoryLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < cachedCategories.size(); i++) {
            View categoryView = inflater.inflate(R.layout.sticker_categ_item, categoryLayout, false);
            TextView currencyValueV = (TextView) categoryView.findViewById(R.id.currencyValue);
            ImageView coinImage = (ImageView) categoryView.findViewById(R.id.currencyType);

            Category category = cachedCategories.get(i);
            currencyValueV.setText(category.label);

            final int index = i;
            Log.i(tag, "getView currency=" + category.currencyType);

            categoryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The index is saved first, so the next dialog opens on the same tab.
                    UserSession.setLastStickerCategory(index);
                    selectCategory(index);
                }
            });
            // A currencyType of 1 shows the coin icon, and any other value shows the crystal icon.
            coinImage.setBackgroundResource(category.currencyType == 1 ? R.drawable.icon_coin : R.drawable.icon_crystal_magenta);
            categoryLayout.addView(categoryView);
        }

        stickerAdapter = new StickerAdapter(getContext(), new ArrayList<String>());
        stickerGrid.setAdapter(stickerAdapter);

        Log.i(tag, "drawUI categories=" + cachedCategories.size());
        // The saved index is kept within the list, which may have shrunk below it.
        if (cachedCategories.size() > 0)
            selectCategory(Math.min(UserSession.readLastStickerCategory(), cachedCategories.size() - 1));
    }

    /**
     * Receives the raw sticker string, which may still be a path starting with "/". Throws a
     * NullPointerException unless overridden.
     */
    public void onStickerPicked(String item) {
        throw null;
    }

    /**
     * Replaces the whole cache with the categories from data, in array order.
     */
    private void loadCategories(JSONArray data) {
        if (cachedCategories.size() > 0)
            cachedCategories.clear();
        for (Object obj : data) {
            cachedCategories.add(new Category((JSONObject) obj));
        }
    }

    /**
     * Swaps the grid contents to the category at index, which must lie within the cache.
     * ArrayAdapter's clear and addAll notify the grid by default.
     */
    private void selectCategory(int index) {
        Category categ = cachedCategories.get(index);
        stickerAdapter.clear();
        stickerAdapter.addAll(categ.items);
    }

    /**
     * fetchStickerConfig relies on constructing this loader alone, with the URL, the callbacks and
     * the GET method all passed to ApiCaller.
     */
    class StickerConfigLoader extends ApiCaller<JSONObject> {
        public StickerConfigLoader() {
            super(GameClient.getInstance().getHttpUrl() + "/assets/stickers/v2.json", new ApiCaller.ResponseCallback<JSONObject>() {
                @Override
                public void onFailure(int errorCode) {
                    // On failure only the spinner stops, and the cache and saved JSON stay as they
                    // were.
                    refreshLayout.setRefreshing(false);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    // The version "v" is stored as an int. The category array is parsed into the
                    // cache first and then saved as JSON text, which later dialogs read on a cache
                    // miss without a fetch.
                    long version = (long) response.get("v");
                    UserSession.writeInt("stickers_v", (int) version);
                    JSONArray data = (JSONArray) response.get("data");
                    loadCategories(data);
                    UserSession.writeString("stickers", data.toJSONString());
                    Log.i(tag, "stickers config loaded items=" + data.size());
                    showCategories();
                }
            }, ApiCaller.Method.GET);
        }
    }

    private void fetchStickerConfig() {
        // request json file
        new StickerConfigLoader();
    }
}
