/*
 * Adapts a list of WebView tabs into the switcher's grid cards, filling each card with a title, an
 * icon, a screenshot placeholder and a highlight for the current tab. The list is held statically
 * in wvs, so the swipe callbacks in TabsDialog read and shrink the same list this adapter shows.
 * Tapping a card makes its WebView current, moves it to the end of recents or irecents, sets
 * cookie acceptance for its mode, and closes the switcher after a 200 ms animation, using the same
 * rootLayout "Processing" tag as TabsDialog to block overlapping taps.
 */
package zenrevan.org.deeproot;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

import zenrevan.org.deeproot.Handlers.LoadTabImage;
import zenrevan.org.deeproot.Handlers.SearchEditText;

import static zenrevan.org.deeproot.Main.activity;
import static zenrevan.org.deeproot.Main.hWebView;

public class TabsList extends RecyclerView.Adapter<TabsList.RecyclerViewAdapter> {
    /**
     * Directory of stored favicons named by sanitized host, read when a WebView has no favicon of
     * its own.
     */
    private File cachePath = new File(activity.getCacheDir(), ".DeepRoot");
    /**
     * Despite its name this is the view holder, caching the card's title, icon and screenshot
     * views.
     */
    public static class RecyclerViewAdapter extends RecyclerView.ViewHolder {

        public TextView title;
        public ImageView icon, screenshot;
        public View view;

        public RecyclerViewAdapter(View itemView) {
            super(itemView);
            view = itemView;

            title = itemView.findViewById(R.id.title);
            icon = itemView.findViewById(R.id.icon);
            screenshot = itemView.findViewById(R.id.screenshot);
        }
    }

    /**
     * Static and overwritten by each constructor call, so it always refers to the list of the
     * adapter built most recently.
     */
    public static ArrayList<WebView> wvs;
    public TabsList(ArrayList<WebView> wvs) {
        TabsList.wvs = wvs;
    }

    @Override
    public RecyclerViewAdapter onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(activity).inflate(R.layout.tabs_list, viewGroup, false);
        return new RecyclerViewAdapter(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewAdapter viewHolder, int i) {
        final WebView wv = wvs.get(i);

        if (wv.getTitle() == null || wv.getTitle().equals("")) {
            try {
                if (wv.getUrl().toLowerCase().startsWith("http://") || wv.getUrl().toLowerCase().startsWith("https://")) {
                    URL wvurl = new URL(wv.getUrl());
                    viewHolder.title.setText(wvurl.getHost());
                } else if (wv.getUrl().toLowerCase().startsWith("file://")){
                    viewHolder.title.setText(wv.getUrl());
                } else {
                    viewHolder.title.setText("Couldn't load title");
                }
            } catch (Exception e) {
                viewHolder.title.setText("Couldn't load title");
                e.printStackTrace();
            }
        } else {
            viewHolder.title.setText(wvs.get(i).getTitle());
        }

        if (wv.getFavicon() == null) {
            try {
                URL wvurl = new URL(wv.getUrl());
                // Keeps only letters, digits, whitespace and colons from the host:
                // "news.example-site.org" maps to "newsexamplesiteorg.png".
                File icon = new File(cachePath + "/" + wvurl.getHost().replaceAll("[^a-zA-Z0-9\\d\\s:]", "") + ".png");
                if (icon.exists()) {
                    viewHolder.icon.setImageBitmap(BitmapFactory.decodeFile(icon.getPath()));
                } else
                    viewHolder.icon.setImageResource(R.mipmap.ic_launcher);
            } catch (Exception e){
                viewHolder.icon.setImageResource(R.mipmap.ic_launcher);
                e.printStackTrace();
            }
        } else {
            viewHolder.icon.setImageBitmap(wv.getFavicon());
        }


        // matches() must cover the whole URL. The trailing group takes a port, path, query or
        // fragment after "onion" or "i2p". A tab with no committed URL yet gets the plain picture.
        Pattern onion = Pattern.compile("(^((http([s]|):\\/\\/)|)(([a-zA-Z0-9]+)\\.)(([a-zA-Z0-9]+)\\.|)onion([:/?#].*|))");
        Pattern i2p = Pattern.compile("(^((http([s]|):\\/\\/)|)(([a-zA-Z0-9]+)\\.)(([a-zA-Z0-9]+)\\.|)i2p([:/?#].*|))");

        if (onion.matcher(String.valueOf(wvs.get(i).getUrl())).matches()) {
            viewHolder.screenshot.setImageResource(R.drawable.screenshot_onion);
        } else if (i2p.matcher(String.valueOf(wvs.get(i).getUrl())).matches()) {
            viewHolder.screenshot.setImageResource(R.drawable.screenshot_i2p);
        } else {
            viewHolder.screenshot.setImageResource(R.drawable.screenshot);
        }

        // The card's position is stored on the image view before LoadTabImage is started on it.
        viewHolder.screenshot.setTag(i);
        new LoadTabImage(viewHolder.screenshot).execute();



        // Reference comparison marks the card of the tab currently shown.
        if (hWebView.wv == wv) {
            viewHolder.screenshot.setBackgroundResource(R.drawable.screenshot_current);
        } else {
            viewHolder.screenshot.setBackgroundResource(R.drawable.screenshot_background);
        }

        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            private CoordinatorLayout rootLayout;
            @Override
            public void onClick(View view) {
                rootLayout = activity.findViewById(R.id.rootLayout);
                // Ignores taps while another switcher transition still holds the tag.
                if (rootLayout.getTag() != null && rootLayout.getTag().equals("Processing")) {
                    return;
                }
                rootLayout.setTag("Processing");
                rootLayout.setVisibility(View.VISIBLE);

                hWebView.wv = wv;
                hWebView.wv.setVisibility(View.VISIBLE);

                Button tabs = activity.findViewById(R.id.tabs);
                if (hWebView.incognitos.contains(hWebView.wv)) {
                    // The tab button shows the count for the tab's mode: with 7 webViews of which
                    // 2 are incognito, a normal tab shows "5".
                    tabs.setText(hWebView.incognitos.size() + "");
                    // Cookies are switched off for incognito tabs and back on for normal ones each
                    // time a tab is chosen.
                    CookieManager.getInstance().setAcceptCookie(false);
                    hWebView.irecents.remove(hWebView.wv);
                    // Removing and then appending moves the tab to the end, so the list runs from
                    // least to most recently used.
                    hWebView.irecents.add(hWebView.wv);
                } else {
                    tabs.setText((hWebView.webViews.size() - hWebView.incognitos.size()) + "");
                    CookieManager.getInstance().setAcceptCookie(true);
                    hWebView.recents.remove(hWebView.wv);
                    hWebView.recents.add(hWebView.wv);
                }

                ProgressBar progressBar = activity.findViewById(R.id.progressBar);
                // The progress bar is shown only while the chosen page is still loading.
                if (hWebView.wv.getProgress() < 100) {
                    progressBar.setProgress(hWebView.wv.getProgress());
                    progressBar.setVisibility(View.VISIBLE);
                }

                hWebView.tabSleep();
                // A "Reload" tag means the page is reloaded once now; clearing the tag keeps it
                // from reloading again.
                if (hWebView.wv.getTag() != null && hWebView.wv.getTag().toString().equals("Reload")) {
                    hWebView.wv.setTag("");
                    hWebView.wv.reload();
                }

                SearchEditText textSearch = activity.findViewById(R.id.search);
                textSearch.setText(hWebView.wv.getUrl());

                final RelativeLayout tabsView = activity.findViewById(R.id.tabsView);
                tabsView.bringToFront();
                tabsView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.top_to_unknown));
                // After 200 ms of top_to_unknown animation, the switcher is hidden, its adapter
                // dropped and the busy tag cleared.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        tabsView.setVisibility(View.GONE);
                        ((RecyclerView) activity.findViewById(R.id.tabsList)).setAdapter(null);
                        rootLayout.setTag("");
                    }
                }, 200);
            }
        });
    }

    @Override
    public int getItemCount() {
        return wvs.size();
    }

}
