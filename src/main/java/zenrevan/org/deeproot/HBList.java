/*
 * A RecyclerView adapter that lists JSON entries, showing those with a "date" key as date headers
 * and the rest as clickable items with a title, url, cached icon and a background chosen by host.
 * The entry lists are static, so every instance reads whichever lists the last constructor stored.
 * Clicking an item opens its url in a new web view through hWebView, hides the list panel with an
 * animation, and detaches this adapter 200 ms later. A "Processing" tag on the root layout blocks
 * further clicks until that delayed step clears it.
 */
package zenrevan.org.deeproot;

import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;

import zenrevan.org.deeproot.Handlers.LoadImage;
import zenrevan.org.deeproot.Handlers.SearchEditText;

import static zenrevan.org.deeproot.Main.activity;
import static zenrevan.org.deeproot.Main.hWebView;

public class HBList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static and overwritten by each constructor, so all instances share the newest key and entry
     * lists.
     */
    public static ArrayList<String> keyList;
    public static ArrayList<JSONObject> info;
    private File cachePath = new File(activity.getCacheDir(), ".DeepRoot");
    /**
     * Matches a host of one or two alphanumeric labels before "onion", with an optional scheme and
     * a trailing port or path; "abc.onion" and "x.abc.onion" match, but "a.b.c.onion" or a label
     * with a hyphen does not.
     */
    Pattern onion = Pattern.compile("(^((http([s]|):\\/\\/)|)(([a-zA-Z0-9]+)\\.)(([a-zA-Z0-9]+)\\.|)onion([:/?#].*|))");
    Pattern i2p = Pattern.compile("(^((http([s]|):\\/\\/)|)(([a-zA-Z0-9]+)\\.)(([a-zA-Z0-9]+)\\.|)i2p([:/?#].*|))");

    public HBList(ArrayList<String> keyL, ArrayList<JSONObject> infoL) {
        keyList = keyL;
        info = infoL;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Type 1 comes from getItemViewType for entries carrying a date, so those rows get the
        // header layout.
        if (type == 1) {
            View view = LayoutInflater.from(activity)
                    .inflate(R.layout.hb_list_title, parent, false);
            return new TitleViewAdapter(view);
        } else {
            View view = LayoutInflater.from(activity)
                    .inflate(R.layout.hb_list, parent, false);
            return new ItemViewAdapter(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // A failed lookup, such as a position past the end, falls back to the item row type 0.
            if (info.get(position).has("date")) {
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            final JSONObject json = info.get(position);
            if (holder.getItemViewType() == 0) {
                final ItemViewAdapter adapter = ((ItemViewAdapter) holder);
                // A missing "title" or "url" key throws here, and the outer catch leaves the row
                // partly bound.
                adapter.title.setText(json.getString("title"));
                adapter.desc.setText(json.getString("url"));
                // A url without a host gets the plain background.
                if (onion.matcher(String.valueOf(Uri.parse(json.getString("url")).getHost())).matches()) {
                    adapter.view.setBackgroundColor(Color.parseColor("#3c1754"));
                } else if (i2p.matcher(String.valueOf(Uri.parse(json.getString("url")).getHost())).matches()) {
                    adapter.view.setBackgroundColor(Color.parseColor("#20381a"));
                } else {
                    adapter.view.setBackgroundResource(R.drawable.tabs_tab_background);
                }
                // The tag holds the icon file path under cachePath, and the same ImageView is then
                // handed to LoadImage.
                adapter.icon.setTag(cachePath + "/" + json.getString("icon"));
                (new LoadImage(adapter.icon)).execute();
                adapter.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final CoordinatorLayout rootLayout = activity.findViewById(R.id.rootLayout);
                        // Only the first click since the last reset gets through; later clicks see
                        // "Processing" and do nothing.
                        if (rootLayout.getTag() == null || !rootLayout.getTag().equals("Processing")) {
                            rootLayout.setTag("Processing");
                            rootLayout.setVisibility(View.VISIBLE);
                            try {
                                // The second argument is true when the current web view is in the
                                // incognitos collection, so the new view follows its mode.
                                hWebView.createWebView(json.getString("url"), hWebView.incognitos.contains(hWebView.wv));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            hWebView.wv.setVisibility(View.VISIBLE);
                            ((SearchEditText) activity.findViewById(R.id.search)).setText(hWebView.wv.getUrl());
                            final LinearLayout hbView = activity.findViewById(R.id.hbView);
                            // Raising the panel keeps its exit animation drawn above the newly
                            // shown web view.
                            hbView.bringToFront();
                            hbView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.top_to_unknown));
                            (new Handler()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs once the 200 ms delay has let the animation play, then
                                    // removes the list and clears the tag so clicks are accepted
                                    // again.
                                    hbView.setVisibility(View.GONE);
                                    ((RecyclerView) activity.findViewById(R.id.hbList)).setAdapter(null);
                                    rootLayout.setTag("");
                                }
                            }, 200);
                        }
                    }
                });
            } else if (holder.getItemViewType() == 1) {
                ((TitleViewAdapter) holder).date.setText(json.getString("date"));
            }
        } catch (Exception e) {
            // A JSON error only stops binding for this row; the rest of the list still binds.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Counts headers and items together, because both live in the same list.
        return info.size();
    }

    /**
     * Holder for item rows: the whole row view takes the click and background, and the child views
     * show the title, url and icon.
     */
    public static class ItemViewAdapter extends RecyclerView.ViewHolder {
        public View view;
        public TextView title, desc;
        public ImageView icon;

        public ItemViewAdapter(View itemView) {
            super(itemView);
            view = itemView;
            title = itemView.findViewById(R.id.title);
            desc = itemView.findViewById(R.id.desc);
            icon = itemView.findViewById(R.id.icon);
        }
    }

    /**
     * Holder for header rows, which show only the entry's date text.
     */
    public static class TitleViewAdapter extends RecyclerView.ViewHolder {
        public View view;
        public TextView date;

        public TitleViewAdapter(View itemView) {
            super(itemView);
            view = itemView;
            date = itemView.findViewById(R.id.date);
        }
    }
}
