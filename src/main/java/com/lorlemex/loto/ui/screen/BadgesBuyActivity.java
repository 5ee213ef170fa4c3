/*
 * Shows the badges a player can buy and lets them buy one. On resume the catalog comes from the
 * static list if it is filled, else from the JSON cached in UserSession, else from the server.
 * BadgesLoadTask fetches the catalog, and its success callback parses it into items, caches the
 * raw JSON and posts drawUI, which copies items into the adapter. A row's buy button opens a
 * confirmation dialog that sends a buy_badge command. The server's reply reaches the buy_badge
 * handler registered in onResume and removed in onPause, which calls selectBadge to move the
 * purchased mark.
 */
package com.lorlemex.loto.ui.screen;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.http.ApiCaller;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import app.user.UserSession;

import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.internal.UserProfile;
import com.lorlemex.ui.ProfileView;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.garrobex.GameClient;
import net.garrobex.RequestBuilder;
import net.garrobex.CommandHandler;

import java.util.ArrayList;

public class BadgesBuyActivity extends BaseScreenActivity {

    /**
     * Static, so the parsed catalog outlives a recreated activity; onResume draws straight from it
     * whenever it is non-empty. The adapter keeps its own list, refilled from this one by drawUI.
     */
    private static ArrayList<BadgeItem> items = new ArrayList<>();

    ListView gridView;
    BadgeAdapter adapter;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Read from UserSession in onCreate and again in onResume; parseItems compares its badgeId to
     * flag the owned badge, and selectBadge writes the newly bought badge into it in memory only.
     */
    UserProfile profile;

    class BadgeItem {
        public long id;

        public int currency;

        public String url;

        public String label;

        public boolean purchased;

        public int ttl;

        /**
         * Expects "id", "currency" and "ttl" as JSON integers, which json-simple gives as Long,
         * and "label" and "url" as strings; a missing key makes a cast, an unboxing or startsWith
         * throw. A url beginning with "/" is made absolute, e.g. "/img/b.png" becomes getHttpUrl()
         * + "/img/b.png".
         */
        public BadgeItem(JSONObject jsonMap) {
            this.id = (Long)jsonMap.get("id");
            // Unboxes the Long first, then narrows it to int.
            this.currency = (int)(long)((Long)jsonMap.get("currency"));
            this.ttl =  (int)(long)((Long)jsonMap.get("ttl"));
            this.label = (String)jsonMap.get("label");
            this.url = (String)jsonMap.get("url");
            if (this.url.startsWith("/")) {
                this.url = GameClient.getInstance().getHttpUrl() + this.url;
            }

            long price = (Long)jsonMap.get("price");
        }
    }

    class BadgeAdapter extends ArrayAdapter<BadgeItem> {

        /**
         * The same list is passed to super, so the clear and addAll in drawUI change what this
         * field sees.
         */
        private final ArrayList<BadgeItem> items;

        public BadgeAdapter(Context context, ArrayList<BadgeItem> values) {
            super(context, R.layout.item_buy_badges, values);
            this.items = values;
        }

        class ViewHolder {
            public ImageView image;
            public ImageView currencyIcon;
            public TextView details;
            public View button;
        }

        /**
         * Reuses recycled rows through the ViewHolder stored as the view's tag, so the
         * findViewById lookups run only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BadgeItem item = items.get(position);

            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_buy_badges, parent, false);

                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.currencyIcon = (ImageView) convertView.findViewById(R.id.currencyImageView);
                holder.details = (TextView) convertView.findViewById(R.id.detailsTextView);
                holder.button = convertView.findViewById(R.id.button);


                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Runs on every bind, so a recycled row switches to the current item's image.
            ImageLoader.getInstance().displayImage(item.url, holder.image);

            // An owned badge hides its buy button and blanks the currency icon. The else branch
            // makes the button visible again, because the row may be recycled from an owned one.
            if (item.purchased) {
                holder.details.setText(R.string.purchased);
                holder.button.setVisibility(View.GONE);
                holder.currencyIcon.setBackgroundResource(R.color.transparent);
            } else {
                holder.button.setVisibility(View.VISIBLE);
                // Currency 1 shows a coin and 2 a crystal; any other value leaves whatever icon
                // the recycled row had.
                switch (item.currency) {
                    case 1:
                        holder.currencyIcon.setBackgroundResource(R.drawable.icon_coin);
                        break;
                    case 2:
                        holder.currencyIcon.setBackgroundResource(R.drawable.icon_crystal_magenta);
                        break;
                }

                // Fills the "$1" placeholder with ttl, so a ttl of 7 puts "7" in its place under
                // the label.
                holder.details.setText(item.label + "\n" + getContext().getString(R.string.ttl_for).replace("$1", "" + item.ttl));

                // Copied into a final local so the click listener can capture the id.
                final long badgeId = item.id;

                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmBuy(badgeId);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * The constructor starts the request. On failure it shows a toast and stops the refresh
     * spinner; on success the spinner is stopped later by drawUI.
     */
    class BadgesLoadTask extends ApiCaller<JSONArray> {

        public BadgesLoadTask() {
            super(GameClient.getInstance().getHttpUrl()+"/assets/badges.json", new ApiCaller.ResponseCallback<JSONArray>() {
                @Override
                public void onFailure(int status) {
                    toastResource(R.string.failed_to_load_list_of_items_to_buy);
                    refreshLayout.setRefreshing(false);
                }

                @Override
                public void onSuccess(JSONArray json) {
                    parseItems(json);
                    // The raw response is stored so the next onResume with an empty static list
                    // can draw without the network.
                    UserSession.writeString(SKEY_BADGES_TO_BUY, json.toJSONString());

                    Log.i(tag,"stickers config loaded items="+json.size());

                    // Goes through scheduleDraw, so the adapter is changed from the content view's
                    // message queue on the UI thread.
                    scheduleDraw();
                }
            }, ApiCaller.Method.GET);
        }
    }

    /**
     * Rebuilds the static list from scratch. Only an entry whose id equals profile.badgeId is
     * marked as purchased; an element that is not a JSON object throws ClassCastException.
     */
    private void parseItems(JSONArray json) {
        if (items.size()>0) items.clear();
        for (Object o:json) {
            BadgeItem item = new BadgeItem((JSONObject)o);
            if (profile.badgeId==item.id) {
                item.purchased = true;
            }
            items.add(item);
        }
    }

    private void showProfile(UserProfile userProfile) {
        ProfileView profileView = (ProfileView)findViewById(R.id.userProfileView);
        profileView.setProfileData(userProfile);
    }

    private void fetchItems() {
        // the request is started by its constructor
        new BadgesLoadTask();
    }

    /**
     * Called after a successful buy reply. Every item with that id is marked as purchased and all
     * others are unmarked, so earlier ownership is dropped.
     */
    private void selectBadge(long id) {
        for (BadgeItem item : items) {
            if (item.id == id) {
                profile.badgeId = (int) id;
                profile.badge = item.url;
                item.purchased = true;
            } else {
                item.purchased = false;
            }
        }

        // The adapter holds the same BadgeItem objects, because addAll copies references, so
        // redrawing picks up the new flags.
        adapter.notifyDataSetChanged();
    }

    /**
     * Stops the refresh indicator and replaces the adapter's contents with the current items.
     */
    public void drawUI() {

        refreshLayout.setRefreshing(false);

        adapter.clear();
        adapter.addAll(items);

        Log.i(tag, "drawUI buyItems=" + items.size());

    }

    /**
     * Posting to the content view defers drawUI to the UI thread's queue, whichever thread calls
     * this.
     */
    protected void scheduleDraw() {
        View content = findViewById(android.R.id.content);
        content.post(new Runnable() {
            @Override
            public void run() {
                drawUI();
            }
        });
    }
    /**
     * Only "yes" sends the command, which carries the badge id; the answer arrives through the
     * buy_badge handler, not here. "No" has a null listener and just dismisses.
     */
    public void confirmBuy(final long id) {

        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogStyle))
                .setMessage(R.string.buy_item_question)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        GameClient.getInstance().send(RequestBuilder.buildMap("cmd","buy_badge", "id", id));
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    /**
     * UserSession key under which the raw catalog JSON is cached.
     */
    private static final String SKEY_BADGES_TO_BUY = "badges_to_buy";
    @Override
    protected void onProfileUpdated(UserProfile profile) {
        super.onProfileUpdated(profile);
        showProfile(profile);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, StartActivity is opened explicitly.
        openScreen(StartActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_badges_buy);
        profile = UserSession.readProfile();

        gridView = (ListView)findViewById(R.id.gridViewMain);

        findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(tag, "onRefresh called from SwipeRefreshLayout");
                // The rows empty right away; the static items are only replaced once parseItems
                // runs on a successful fetch.
                adapter.clear();
                fetchItems();
            }
        });

        // The adapter starts with its own empty list and is filled by drawUI.
        adapter = new BadgeAdapter(this, new ArrayList<BadgeItem>());
        gridView.setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the handler so buy replies that arrive while paused do not reach this
        // screen.
        client.setMessageHandler("buy_badge", null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        profile = UserSession.readProfile();
        showProfile(profile);

        // A reply containing "err" changes nothing; otherwise "id" must be present as a Long, or
        // the unboxing throws.
        client.setMessageHandler("buy_badge", new CommandHandler() {
            @Override
            public void handle(JSONObject psen) {
                if (psen.containsKey("err")) {
                    String err = (String)psen.get("err");
                    // purchase errors are not shown to the user
                    switch (err) {
                    }

                } else {
                    long id = (Long) psen.get("id");
                    selectBadge(id);
                }
            }
        });

        // Show from memory
        if (items!=null && items.size()>0) {
            drawUI();
        } else {
            // Falls back to the cached JSON. If nothing is stored, or JSONValue.parse returns null
            // for unparsable text, the catalog is fetched instead.
            String s = UserSession.readString(SKEY_BADGES_TO_BUY);
            if (s == null) {
                fetchItems();
            } else {
                JSONArray json = (JSONArray) JSONValue.parse(s);
                if (json==null) {
                    fetchItems();
                } else {
                    parseItems(json);
                    drawUI();
                }
            }
        }

    }
}
