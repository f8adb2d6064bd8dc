/*
 * Drives the browser's overflow menu and the full-screen list panel it opens for bookmarks,
 * history and settings. init wires the options button to build a dialog whose buttons navigate the
 * shared web view, toggle a bookmark, the user agent or a proxy, or call one of the three open
 * methods. Each open method hides the progress bar and the main layout, shows the shared list
 * panel under a new title, fills its RecyclerView with a fresh adapter and swaps the one static
 * swipe helper. Bookmarks and history live as JSON strings in shared preferences, keyed by URL and
 * by millisecond timestamp, and every edit re-reads and rewrites that whole string.
 */
package zenrevan.org.deeproot;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import info.guardianproject.netcipher.proxy.OrbotHelper;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

import zenrevan.org.deeproot.Handlers.Functions;
import zenrevan.org.deeproot.Handlers.I2PHelper;
import zenrevan.org.deeproot.Handlers.ProxyInit;

public class OptionsDialog {

    /**
     * One swipe helper is shared by all three panels because they reuse one RecyclerView; each
     * open method detaches the previous helper before installing its own, so only the current
     * list's callback reacts to swipes.
     */
    public static ItemTouchHelper itemTouchHelper;

    /**
     * Shows the saved bookmarks as a swipeable list; swiping a row either way deletes that
     * bookmark from preferences and from the adapter's lists.
     */
    public static void openBookmarks() {
        final ProgressBar progressBar = Main.activity.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // The same hbView panel serves bookmarks, history and settings; bringing it to the front
        // and hiding rootLayout makes it replace the browser view until something shows rootLayout
        // again.
        final LinearLayout hbView = Main.activity.findViewById(R.id.hbView);
        hbView.bringToFront();
        hbView.setVisibility(View.VISIBLE);
        ((TextView) Main.activity.findViewById(R.id.hbTitle)).setText("Bookmarks");

        CoordinatorLayout rootLayout = Main.activity.findViewById(R.id.rootLayout);
        rootLayout.setVisibility(View.GONE);

        ArrayList<String> keyList = new ArrayList<String>();
        ArrayList<JSONObject> info = new ArrayList<JSONObject>();

        try {
            // Bookmarks are one JSON object mapping each URL to its title, url and icon fields, as
            // written by the favorite button in init; the "{}" default makes a missing preference
            // yield an empty list.
            JSONObject bookmarks = new JSONObject(Main.sharedPref.getString("bookmarks", "{}"));
            // keyList and info are filled in step, so row n's URL key and its data share index n;
            // an entry that fails to read stops the loop and keeps the entries gathered so far.
            for (Iterator<String> iter = bookmarks.keys(); iter.hasNext(); ) {
                String key = iter.next();
                keyList.add(key);
                info.add(bookmarks.getJSONObject(key));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        RecyclerView hbListView = Main.activity.findViewById(R.id.hbList);
        // A new layout manager and adapter are set on each open, replacing whatever the previous
        // panel put on the shared list.
        hbListView.setLayoutManager(new LinearLayoutManager(Main.activity.getApplicationContext()));
        hbListView.setItemAnimator(new DefaultItemAnimator());
        final HBList adapter = new HBList(keyList,info);
        hbListView.setAdapter(adapter);

        // Detaching the helper left by an earlier panel keeps its callback, which captured that
        // panel's adapter, from handling swipes on this new list.
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }
        // Zero drag directions and both swipe directions: rows can be swiped left or right but
        // never dragged, and onMove rejects any move.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int i) {
                try {
                    // The stored JSON is re-read rather than reusing the copy parsed when the
                    // panel opened, so bookmarks added or removed since then are kept when the
                    // result is written back.
                    JSONObject bookmarks = new JSONObject(Main.sharedPref.getString("bookmarks", "{}"));
                    // The key is looked up by layout position, the row as last drawn, while the
                    // lists are trimmed by adapter position; the two agree unless a layout pass is
                    // still pending.
                    bookmarks.remove(HBList.keyList.get(viewHolder.getLayoutPosition()));
                    // apply saves asynchronously, so the write does not block the swipe animation.
                    Main.ePref.putString("bookmarks", bookmarks.toString());
                    Main.ePref.apply();
                    Functions.makeToast("Deleted bookmark.");
                    // Both lists must lose the row before notifyItemRemoved, so the adapter's item
                    // count already matches when the RecyclerView animates the removal; removing
                    // from only one list would shift keys and data out of line for every later
                    // row.
                    HBList.info.remove(viewHolder.getAdapterPosition());
                    HBList.keyList.remove(viewHolder.getAdapterPosition());
                    adapter.notifyItemRemoved(viewHolder.getAdapterPosition());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(hbListView);

        // Focus leaves the search field and the soft keyboard is hidden through the decor view's
        // window token, so the keyboard does not cover the new list.
        Main.activity.findViewById(R.id.search).clearFocus();
        InputMethodManager imm = (InputMethodManager)Main.activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(Main.activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    /**
     * Shows browsing history newest first, with date header rows between days; swiping an entry
     * deletes it, while header rows cannot be swiped.
     */
    public static void openHistory() {
        final ProgressBar progressBar = Main.activity.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        final LinearLayout hbView = Main.activity.findViewById(R.id.hbView);
        hbView.bringToFront();
        hbView.setVisibility(View.VISIBLE);
        ((TextView) Main.activity.findViewById(R.id.hbTitle)).setText("History");

        CoordinatorLayout rootLayout = Main.activity.findViewById(R.id.rootLayout);
        rootLayout.setVisibility(View.GONE);

        ArrayList<String> keyList = new ArrayList<String>();
        ArrayList<JSONObject> info = new ArrayList<JSONObject>();

        try {
            // dateFormat gives a yyyyMMdd day string used only to test whether two entries share a
            // calendar day; dateFormatFinal renders the header label as full month name, day and
            // year.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat dateFormatFinal = new SimpleDateFormat("MMMM d, y");

            // cycDateString holds the day string of the latest header added and cycDate the
            // previous entry's time; both start empty, so the first entry never gets a header.
            String cycDateString = "";
            Date cycDate = null;

            JSONObject history = new JSONObject(Main.sharedPref.getString("history", "{}"));
            for (Iterator<String> iter = history.keys(); iter.hasNext(); ) {

                String key = iter.next();
                // Each key is read as milliseconds since the epoch; a non-numeric key throws, the
                // catch then skips the reversal, and the list shows the rows gathered so far in
                // unreversed order.
                Date newCycDate = new Date(Long.parseLong(key));
                if (cycDate == null) {
                    cycDate = newCycDate;
                }

                // Worked case, with keys arriving oldest first: entries A and B on one day and C
                // on the next. A sets cycDate to itself, so no header; B shares A's day, so none;
                // C's day differs from B's, so a header labelled with B's day goes in before C. A,
                // B, header, C reversed becomes C, header, B, A: the newest day has no header and
                // each older day's header sits above its entries.
                String newCycDateString = dateFormat.format(newCycDate);

                // On a day change, insert a header labelled with the previous entry's day
                if (!cycDateString.equals(newCycDateString) && !newCycDateString.equals(dateFormat.format(cycDate))) {
                    cycDateString = newCycDateString;

                    keyList.add("[DATE]");
                    JSONObject datePlaceholder = new JSONObject();
                    datePlaceholder.put("date", dateFormatFinal.format(cycDate));
                    info.add(datePlaceholder);
                }

                keyList.add(key);
                info.add(history.getJSONObject(key));
                cycDate = newCycDate;
            }

            // Reversing both lists together keeps keys and data paired while putting the newest
            // entries at the top.
            Collections.reverse(keyList);
            Collections.reverse(info);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        RecyclerView hbListView = Main.activity.findViewById(R.id.hbList);
        hbListView.setLayoutManager(new LinearLayoutManager(Main.activity.getApplicationContext()));
        hbListView.setItemAnimator(new DefaultItemAnimator());

        final HBList adapter = new HBList(keyList,info);
        hbListView.setAdapter(adapter);

        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }

        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Header rows are recognised by their "[DATE]" key; returning 0 gives them no
                // movement flags, so only real entries can be swiped.
                if (!HBList.keyList.get(viewHolder.getLayoutPosition()).equals("[DATE]")) {
                    return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
                } else {
                    return 0;
                }
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int i) {
                try {
                    JSONObject history = new JSONObject(Main.sharedPref.getString("history", "{}"));
                    // Only entry rows reach this handler, so the key removed is a stored
                    // timestamp; when the last entry of a day is deleted, that day's header row
                    // stays until the list is rebuilt.
                    history.remove(HBList.keyList.get(viewHolder.getLayoutPosition()));
                    Main.ePref.putString("history", history.toString());
                    Main.ePref.apply();
                    Functions.makeToast("Deleted history.");
                    HBList.info.remove(viewHolder.getAdapterPosition());
                    HBList.keyList.remove(viewHolder.getAdapterPosition());
                    adapter.notifyItemRemoved(viewHolder.getAdapterPosition());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(hbListView);

        Main.activity.findViewById(R.id.search).clearFocus();
        InputMethodManager imm = (InputMethodManager)Main.activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(Main.activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    /**
     * Shows a fixed settings list built from an inline JSON description and a parallel icon list;
     * no new swipe helper is attached, so its rows cannot be swiped.
     */
    public static void openSettings() {

        final ProgressBar progressBar = Main.activity.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        final LinearLayout hbView = Main.activity.findViewById(R.id.hbView);
        hbView.bringToFront();
        hbView.setVisibility(View.VISIBLE);
        ((TextView) Main.activity.findViewById(R.id.hbTitle)).setText("Settings");

        CoordinatorLayout rootLayout = Main.activity.findViewById(R.id.rootLayout);
        rootLayout.setVisibility(View.GONE);

        // Stays empty if the package lookup fails, so the Version row then reads just "Build: ".
        String versionName = "";

        try {
            final PackageInfo pInfo = Main.activity.getPackageManager().getPackageInfo(Main.activity.getPackageName(), 0);
            versionName = pInfo.versionName;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // Keys "0" to "10" give the row order; each row has a title t, an optional d line and a q
        // value passed to SettingsList, and the three rows without d carry q 1. The version name
        // is inserted without escaping, so the string parses only while that name holds no quote
        // or backslash.
        String generalSettings = "{\n" +
                "  \"0\":{\n" +
                "    \"t\":\"General\",\n" +
                "    \"q\":1\n" +
                "  },\n" +
                "  \"1\":{\n" +
                "    \"t\":\"Clear History\",\n" +
                "    \"d\":\"Clear history, this is irreversible!\",\n" +
                "    \"q\":0\n" +
                "  },\n" +
                "  \"2\":{\n" +
                "    \"t\":\"Clear Cache/Cookies\",\n" +
                "    \"d\":\"Clear cache and cookies, this is irreversible!\",\n" +
                "    \"q\":0\n" +
                "  },\n" +
                "  \"3\":{\n" +
                "    \"t\":\"Custom Proxy\",\n" +
                "    \"d\":\"Setup a custom proxy to route your traffic through.\",\n" +
                "    \"q\":0\n" +
                "  },\n" +
                "  \"4\":{\n" +
                "    \"t\":\"Javascript\",\n" +
                "    \"d\":\"Toggle javascript for all pages, websites will act differently if off.\",\n" +
                "    \"q\":2\n" +
                "  },\n" +
                "  \"5\":{\n" +
                "    \"t\":\"Appreciation\",\n" +
                "    \"q\":1\n" +
                "  },\n" +
                "  \"6\":{\n" +
                "    \"t\":\"Donate\",\n" +
                "    \"d\":\"Help buy the dev a coffee!\",\n" +
                "    \"q\":0\n" +
                "  },\n" +
                "  \"7\":{\n" +
                "    \"t\":\"Rate\",\n" +
                "    \"d\":\"Help by rating the app!\",\n" +
                "    \"q\":0\n" +
                "  },\n" +
                "  \"8\":{\n" +
                "    \"t\":\"Debug\",\n" +
                "    \"q\":1\n" +
                "  },\n" +
                "  \"9\":{\n" +
                "    \"t\":\"Report Bug/Error\",\n" +
                "    \"d\":\"Send an email of a bug or error that has occurred.\",\n" +
                "    \"q\":0\n" +
                "  },\n" +
                "  \"10\":{\n" +
                "    \"t\":\"Version\",\n" +
                "    \"d\":\"Build: " + versionName + "\",\n" +
                "    \"q\":0\n" +
                "  }\n" +
                "}";

        // Icons are matched to rows by index, so entry n belongs to key "n"; the -1 entries at 0,
        // 5 and 8 line up with the three q 1 rows. Adding a row means adding to both the JSON and
        // this list at the same position.
        ArrayList<Integer> iconList = new ArrayList<Integer>();
        iconList.add(-1);
        iconList.add(R.drawable.clear_history);
        iconList.add(R.drawable.cache_cookies);
        iconList.add(R.drawable.proxy_settings);
        iconList.add(R.drawable.js);
        iconList.add(-1);
        iconList.add(R.drawable.donate);
        iconList.add(R.drawable.rate);
        iconList.add(-1);
        iconList.add(R.drawable.error);
        iconList.add(R.drawable.build);

        try {
            RecyclerView hbListView = Main.activity.findViewById(R.id.hbList);
            hbListView.setLayoutManager(new LinearLayoutManager(Main.activity.getApplicationContext()));
            hbListView.setItemAnimator(new DefaultItemAnimator());

            hbListView.setAdapter(new SettingsList(new JSONObject(generalSettings), iconList));

            // Here the previous helper is only detached, so it no longer swipe-deletes rows of
            // this list through its stale adapter; itemTouchHelper still points at it, and the
            // next open method detaches it again before replacing it.
            if (itemTouchHelper != null) {
                itemTouchHelper.attachToRecyclerView(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Main.activity.findViewById(R.id.search).clearFocus();
        InputMethodManager imm = (InputMethodManager)Main.activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(Main.activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }


    /**
     * Installs the options button's click handler; each accepted click builds a new menu dialog,
     * so every listener below captures that dialog and its views afresh.
     */
    public static void init() {

        ImageButton options = Main.activity.findViewById(R.id.options);
        options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoordinatorLayout rootLayout = Main.activity.findViewById(R.id.rootLayout);

                // A "Processing" tag on rootLayout blocks the menu; a null tag or any other value
                // lets it open.
                if (rootLayout.getTag() == null || !rootLayout.getTag().equals("Processing")) {
                    final Dialog d = new Dialog(Main.activity, R.style.CustomDialog);

                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // The transparent background lets the layout's own shape show; top-right
                    // gravity anchors the menu at that corner of the screen, and clearing
                    // FLAG_DIM_BEHIND leaves the page undimmed behind it.
                    d.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
                    d.setContentView(R.layout.activity_options);

                    ViewGroup root = (ViewGroup) d.getWindow().getDecorView();
                    Animation pushDownAnim = AnimationUtils.loadAnimation(Main.activity, R.anim.top_expand);
                    root.getChildAt(0).startAnimation(pushDownAnim);

                    Window window = d.getWindow();
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.gravity = Gravity.RIGHT | Gravity.TOP;
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    window.setAttributes(wlp);

                    d.show();
                    // Touching outside the dialog cancels it; setting this after show still
                    // applies to later touches.
                    d.setCanceledOnTouchOutside(true);

                    final ImageButton back = d.findViewById(R.id.back);
                    final ImageButton fav = d.findViewById(R.id.favorite);
                    final ImageButton next = d.findViewById(R.id.next);

                    // The back and forward buttons keep their layout drawables and switch to back1
                    // and next1 only when the web view has history in that direction.
                    if (Main.hWebView.wv.canGoBack()) {
                        back.setBackgroundResource(R.drawable.back1);
                    }
                    if (Main.hWebView.wv.canGoForward()) {
                        next.setBackgroundResource(R.drawable.next1);
                    }

                    back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // After a step back, next switches to next1 at once, and back reverts
                            // only when no earlier page remains. The star is refreshed later
                            // because goBack returns before the web view has moved to the earlier
                            // page's URL.
                            if (Main.hWebView.wv.canGoBack()) {
                                Main.hWebView.wv.goBack();
                                next.setBackgroundResource(R.drawable.next1);
                                if (!Main.hWebView.wv.canGoBack()) {
                                    back.setBackgroundResource(R.drawable.back);
                                }

                                // Give the page time to change before refreshing the bookmark state
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The 500 ms wait runs on a worker thread so the UI
                                            // stays responsive; the check is posted back to the UI
                                            // thread because views and the web view must be
                                            // touched there. If the page has not changed within
                                            // that time, the star reflects the old URL.
                                            Thread.sleep(500);
                                            Main.activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        JSONObject bookmarks = new JSONObject(Main.sharedPref.getString("bookmarks", "{}"));
                                                        if (bookmarks.has(Main.hWebView.wv.getUrl())) {
                                                            fav.setBackgroundResource(R.drawable.favorite1);
                                                        }
                                                        else {
                                                            fav.setBackgroundResource(R.drawable.favorite);
                                                        }
                                                    } catch (Exception ex) {
                                                        // A failure while reading the stored JSON falls back
                                                        // to the unmarked star.
                                                        fav.setBackgroundResource(R.drawable.favorite);
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            });
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        }
                    });

                    next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Mirrors the back handler: next reverts once no later page remains,
                            // and the star is refreshed the same way after the same delay.
                            if (Main.hWebView.wv.canGoForward()) {
                                Main.hWebView.wv.goForward();
                                back.setBackgroundResource(R.drawable.back1);
                                if (!Main.hWebView.wv.canGoForward()) {
                                    next.setBackgroundResource(R.drawable.next);
                                }

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(500);
                                            Main.activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        JSONObject bookmarks = new JSONObject(Main.sharedPref.getString("bookmarks", "{}"));
                                                        if (bookmarks.has(Main.hWebView.wv.getUrl())) {
                                                            fav.setBackgroundResource(R.drawable.favorite1);
                                                        }
                                                        else {
                                                            fav.setBackgroundResource(R.drawable.favorite);
                                                        }
                                                    } catch (Exception ex) {
                                                        fav.setBackgroundResource(R.drawable.favorite);
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            });
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        }
                    });

                    try {
                        // Initial star state: the filled drawable is set only when the current URL
                        // is bookmarked; otherwise the layout's drawable stays.
                        JSONObject bookmarks = new JSONObject(Main.sharedPref.getString("bookmarks", "{}"));
                        if (bookmarks.has(Main.hWebView.wv.getUrl())) {
                            fav.setBackgroundResource(R.drawable.favorite1);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    fav.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggles the current URL: a bookmarked URL is removed and any other
                            // is added, with the star following; the whole map is rewritten each
                            // time.
                            try {
                                JSONObject bookmarks = new JSONObject(Main.sharedPref.getString("bookmarks", "{}"));
                                if (bookmarks.has(Main.hWebView.wv.getUrl())) {
                                    bookmarks.remove(Main.hWebView.wv.getUrl());
                                    Main.ePref.putString("bookmarks", bookmarks.toString());
                                    Main.ePref.apply();
                                    fav.setBackgroundResource(R.drawable.favorite);
                                }
                                else {
                                    JSONObject bookmarkData = new JSONObject();
                                    // Leading whitespace is trimmed from the title; a null title
                                    // or a URL that java.net.URL cannot parse throws, and the
                                    // catch then leaves the bookmarks unchanged.
                                    bookmarkData.put("title", Main.hWebView.wv.getTitle().replaceAll("^\\s+", ""));
                                    bookmarkData.put("url", Main.hWebView.wv.getUrl());
                                    // The icon name is the host with every character other than
                                    // letters, digits, whitespace and colon removed, e.g.
                                    // news.example.org gives newsexampleorg.png.
                                    String favicon = new URL(Main.hWebView.wv.getUrl()).getHost().replaceAll("[^a-zA-Z0-9\\d\\s:]", "");
                                    bookmarkData.put("icon", favicon + ".png");

                                    // The URL is both the map key and the url field; the has()
                                    // lookups in this dialog and the keys shown in the bookmarks
                                    // panel rely on that key.
                                    bookmarks.put(Main.hWebView.wv.getUrl(), bookmarkData);
                                    Main.ePref.putString("bookmarks", bookmarks.toString());
                                    Main.ePref.apply();
                                    fav.setBackgroundResource(R.drawable.favorite1);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                    ImageButton reload = d.findViewById(R.id.reload);
                    reload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each action dismisses the dialog first, so it does not stay over the
                            // page or over the panel it opens.
                            d.dismiss();
                            Main.hWebView.wv.reload();
                        }
                    });

                    Button newTab = d.findViewById(R.id.newTab);
                    newTab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                            // The two new-tab buttons differ only in the boolean passed to
                            // createWebView; both load the stored homepage, falling back to the
                            // built-in default until one is set.
                            Main.hWebView.createWebView(Main.sharedPref.getString("homepage", "https://duckduckgo.com"), false);
                        }
                    });

                    Button newIncognito = d.findViewById(R.id.newIncognito);
                    newIncognito.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                            Main.hWebView.createWebView(Main.sharedPref.getString("homepage", "https://duckduckgo.com"), true);
                        }
                    });




                    Button bookmarks = d.findViewById(R.id.bookmarks);
                    bookmarks.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                            openBookmarks();
                        }
                    });

                    Button history = d.findViewById(R.id.history);
                    history.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                            openHistory();
                        }
                    });

                    Button settings = d.findViewById(R.id.settings);
                    settings.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                            openSettings();
                        }
                    });

                    Button sethome = d.findViewById(R.id.sethome);
                    sethome.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();

                            // The current URL becomes the homepage that later new tabs open.
                            Main.ePref.putString("homepage", Main.hWebView.wv.getUrl());
                            Main.ePref.apply();
                        }
                    });

                    final Button desktop = d.findViewById(R.id.desktop);
                    final ImageView deskcheck = d.findViewById(R.id.deskcheck);

                    // Desktop mode is detected by exact comparison with this string, so changing
                    // it makes web views still using the old string read as not in desktop mode.
                    final String desktopUA = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36";

                    // The checked look is white text plus the check1 image; otherwise the layout
                    // defaults stay.
                    if (desktopUA.equals(Main.hWebView.wv.getSettings().getUserAgentString())) {
                        desktop.setTextColor(Color.parseColor("#ffffff"));
                        deskcheck.setImageResource(R.drawable.check1);
                    }

                    desktop.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();

                            if (desktopUA.equals(Main.hWebView.wv.getSettings().getUserAgentString())) {
                                // null restores the web view's default user agent.
                                Main.hWebView.wv.getSettings().setUserAgentString(null);
                            }
                            else {
                                Main.hWebView.wv.getSettings().setUserAgentString(desktopUA);
                            }

                            // Reloading fetches the page again so the site sees the new user
                            // agent.
                            Main.hWebView.wv.reload();
                        }
                    });

                    ImageButton tor = d.findViewById(R.id.tor);
                    // Main.proxy equal to 2 shows this button as checked; the values 10 and 30 do
                    // the same for the two buttons below.
                    if (Main.proxy == 2) {
                        tor.setBackgroundResource(R.drawable.torcheck1);
                    }
                    // When OrbotHelper reports its app installed, the button toggles through
                    // ProxyInit.toggleTor; otherwise it opens a store listing through a market:
                    // URI, which needs an app that handles that scheme.
                    if (OrbotHelper.isOrbotInstalled(Main.activity)) {
                        tor.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d.dismiss();
                                new ProxyInit().toggleTor();
                            }
                        });
                    }
                    else {
                        tor.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d.dismiss();
                                Uri uri = Uri.parse("market://details?id=org.torproject.android");
                                Intent torMarket = new Intent(Intent.ACTION_VIEW, uri);
                                Main.activity.startActivity(torMarket);
                            }
                        });
                    }

                    ImageButton i2p = d.findViewById(R.id.i2p);
                    if (Main.proxy == 10) {
                        i2p.setBackgroundResource(R.drawable.i2pcheck1);
                    }
                    // Same split through I2PHelper: toggle via ProxyInit.toggleI2p when installed,
                    // otherwise open the store listing.
                    if (I2PHelper.isI2PInstalled(Main.activity)) {
                        i2p.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d.dismiss();
                                new ProxyInit().toggleI2p();
                            }
                        });
                    }
                    else {
                        i2p.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d.dismiss();
                                Uri uri = Uri.parse("market://details?id=net.i2p.android");
                                Intent i2pMarket = new Intent(Intent.ACTION_VIEW, uri);
                                Main.activity.startActivity(i2pMarket);
                            }
                        });
                    }

                    ImageButton proxy = d.findViewById(R.id.customProxy);
                    if (Main.proxy == 30) {
                        proxy.setBackgroundResource(R.drawable.proxycheck1);
                    }
                    // The custom proxy button has no install check; each click toggles through
                    // ProxyInit.toggleCustomProxy.
                    proxy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                            new ProxyInit().toggleCustomProxy();
                        }
                    });
                }
            }
        });
    }
}
