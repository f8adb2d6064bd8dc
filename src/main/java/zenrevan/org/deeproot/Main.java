/*
 * Runs a tabbed web browser. HWebView holds the tabs and the current one, `wv`. On start the
 * activity rebuilds the tabs saved by onPause, or it opens an incoming link or the homepage. The
 * address bar turns typed text into a URL, a search or a script. While it is edited, a background
 * thread builds suggestions from the clipboard and the stored history. A rating button builds a
 * privacy dashboard as a JSON string. Back presses close overlays, go back in page history, or
 * close the current tab after a second press. Shared state lives in static fields, so it can be
 * reached without an instance.
 */
package zenrevan.org.deeproot;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import zenrevan.org.deeproot.Handlers.Functions;
import zenrevan.org.deeproot.Handlers.HWebView;
import zenrevan.org.deeproot.Handlers.SearchEditText;
import zenrevan.org.deeproot.Handlers.Update;
import zenrevan.org.deeproot.Handlers.webChromeClient;

public class Main extends Activity {
    /**
     * Holds one string per tab, at the same index as the tab in hWebView.webViews. The dashboard
     * reads it with indexOf, and closing a tab removes the entry at that index. An empty string
     * means no trackers. Otherwise the dashboard counts the "• " separators and drops the final
     * character.
     */
    public static ArrayList<String> trackers = new ArrayList<String>();
    public static ArrayList<String> sslerror = new ArrayList<String>();
    public static ArrayList<String> sslproceed = new ArrayList<String>();
    /**
     * Holds the tabs. `wv` is the current tab, `webViews` holds all tabs, `incognitos` is a subset
     * of them, and `recents` and `irecents` give the order in which tabs are picked after a close.
     */
    public static HWebView hWebView;
    /**
     * Set to this instance in onCreate, before any tab is created. The anonymous listeners below
     * use it in place of Main.this.
     */
    public static Activity activity;
    /**
     * Opened as "DeepRoot" in private mode. It stores the keys "session", "homepage", "history"
     * and "version".
     */
    public static SharedPreferences sharedPref;
    /**
     * One editor is shared by every writer. Each change is committed with apply().
     */
    public static SharedPreferences.Editor ePref;
    /**
     * Marks the tab that got the first "close" back press. It is cleared after 2000 ms, or once
     * that tab is closed.
     */
    public static WebView closeView;
    /**
     * Read only by the dashboard here: 2 adds a TOR row, 10 adds an I2P row, and any other value
     * adds no proxy row.
     */
    public static int proxy;
    /**
     * Receives the file chooser result in onActivityResult under request code 0.
     */
    public static ValueCallback<Uri[]> fpathCallback;
    /**
     * The URL whose download is retried once a permission result arrives.
     */
    public static String downloadUrl;

    /**
     * Builds the first tabs, then wires up the address bar, its suggestion list and the dashboard
     * button, and finally starts Update. Tabs come from the saved session if it parses, else from
     * the launching link, else from the homepage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = Main.this;
        sharedPref = getSharedPreferences("DeepRoot", Context.MODE_PRIVATE);
        ePref = sharedPref.edit();

        hWebView = new HWebView();

        // The saved session is a JSON object, {"tabs":[urls], "cur":index}, written by onPause. An
        // empty string means no session was saved.
        if (!sharedPref.getString("session", "").equals("")) {
            try {
                final JSONObject session = new JSONObject(sharedPref.getString("session", ""));
                final JSONArray tabs = session.getJSONArray("tabs");
                if (tabs.length() > 0) {
                    // Before each restored tab is created, the current tab is stopped, tagged
                    // "Reload" and paused. So only the last tab created stays live, and a tab
                    // tagged this way is reloaded when it becomes current again, as onBackPressed
                    // does.
                    for (int i = 0; i < tabs.length(); i++) {
                        if (hWebView.wv != null) {
                            hWebView.wv.stopLoading();
                            hWebView.wv.setTag("Reload");
                            hWebView.wv.onPause();
                        }
                        hWebView.createWebView(tabs.get(i).toString(), false);
                    }
                    // An incoming link wins over the saved current tab. It opens as a new tab 400
                    // ms later, on top of the restored ones.
                    if (getIntent().getData() != null) {
                        final String intentUrl = getIntent().getData().toString();
                        // Only http, https, file and widget: links are acted on, and the match
                        // ignores case. A widget: link opens a blank "search:" tab with an empty
                        // address bar. Any other link is shown in the bar and loaded.
                        if (intentUrl.toLowerCase().startsWith("http://") || intentUrl.toLowerCase().startsWith("https://") || intentUrl.toLowerCase().startsWith("file://") || intentUrl.toLowerCase().startsWith("widget:")) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (intentUrl.toLowerCase().startsWith("widget:")) {
                                    hWebView.createWebView("search:", false);
                                    ((SearchEditText) findViewById(R.id.search)).setText("");
                                    } else {
                                        ((SearchEditText) findViewById(R.id.search)).setText(intentUrl);
                                        hWebView.createWebView(intentUrl, false);
                                    }
                                }
                            }, 400);
                        }
                    } else if (session.has("cur")) {
                        hWebView.wv.stopLoading();
                        hWebView.wv.setTag("Reload");
                        hWebView.wv.onPause();
                        hWebView.wv.setVisibility(View.GONE);
                        hWebView.wv = hWebView.webViews.get(session.getInt("cur"));
                        hWebView.wv.setVisibility(View.VISIBLE);
                        hWebView.wv.setTag("");
                        hWebView.wv.reload();
                        // The progress bar is shown only while the newly current page is still
                        // under 100.
                        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
                        if (hWebView.wv.getProgress() < 100) {
                            progressBar.setProgress(hWebView.wv.getProgress());
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        hWebView.tabSleep();
                    }
                } else {
                    if (getIntent().getData() != null) {
                        final String intentUrl = getIntent().getData().toString();
                        if (intentUrl.toLowerCase().startsWith("http://") || intentUrl.toLowerCase().startsWith("https://") || intentUrl.toLowerCase().startsWith("file://") || intentUrl.toLowerCase().startsWith("widget:")) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (intentUrl.toLowerCase().startsWith("widget:")) {
                                        hWebView.createWebView("search:", false);
                                        ((SearchEditText) findViewById(R.id.search)).setText("");
                                    } else {
                                        ((SearchEditText) findViewById(R.id.search)).setText(intentUrl);
                                        hWebView.createWebView(intentUrl, false);
                                    }
                                }
                            }, 400);
                        }
                    } else {
                        // The stored "homepage" is used when present, otherwise the built-in
                        // search address.
                        hWebView.createWebView(sharedPref.getString("homepage", "https://duckduckgo.com"), false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (getIntent().getData() != null) {
                    final String intentUrl = getIntent().getData().toString();
                    if (intentUrl.toLowerCase().startsWith("http://") || intentUrl.toLowerCase().startsWith("https://") || intentUrl.toLowerCase().startsWith("file://") || intentUrl.toLowerCase().startsWith("widget:")) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (intentUrl.toLowerCase().startsWith("widget:")) {
                                    hWebView.createWebView("search:", false);
                                    ((SearchEditText) findViewById(R.id.search)).setText("");
                                } else {
                                    ((SearchEditText) findViewById(R.id.search)).setText(intentUrl);
                                    hWebView.createWebView(intentUrl, false);
                                }
                            }
                        }, 400);
                    }
                } else {
                    hWebView.createWebView(sharedPref.getString("homepage", "https://duckduckgo.com"), false);
                }
            }
        } else {
            if (getIntent().getData() != null) {
                final String intentUrl = getIntent().getData().toString();
                if (intentUrl.toLowerCase().startsWith("http://") || intentUrl.toLowerCase().startsWith("https://") || intentUrl.toLowerCase().startsWith("file://") || intentUrl.toLowerCase().startsWith("widget:")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (intentUrl.toLowerCase().startsWith("widget:")) {
                                hWebView.createWebView("search:", false);
                                ((SearchEditText) findViewById(R.id.search)).setText("");
                            } else {
                                ((SearchEditText) findViewById(R.id.search)).setText(intentUrl);
                                hWebView.createWebView(intentUrl, false);
                            }
                        }
                    }, 400);
                }
            } else {
                hWebView.createWebView(sharedPref.getString("homepage", "https://duckduckgo.com"), false);
            }
        }

        // The default of version - 1 makes a first install count as an upgrade. Example: stored 41
        // and current 42 opens the "dr:updates" tab and stores 42. The next launch then reads 42
        // and opens nothing.
        try {
            int version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            if (sharedPref.getInt("version", version - 1) < version) {
                ePref.putInt("version", version);
                ePref.apply();
                hWebView.createWebView("dr:updates", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final SearchEditText search = findViewById(R.id.search);
        search.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is handled only on key-down, so the key-up of the same press does not
                // submit twice.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String url = search.getText().toString();
                    // The prefix check ignores case, and substring(11) strips the 11-character
                    // "javascript:" prefix. From API 19 the script runs through
                    // evaluateJavascript. Earlier versions re-add the prefix and pass it to
                    // loadUrl.
                    if (url.toLowerCase().startsWith("javascript:")) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                hWebView.wv.evaluateJavascript(url.substring(11), null);
                            } else {
                                hWebView.wv.loadUrl("javascript:" + url.substring(11));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://") && !url.toLowerCase().startsWith("file://") && !url.equals("dr:updates")) {
                            if (url.toLowerCase().contains(".") && !url.toLowerCase().contains(" ")) {
                                url = "http://" + url;
                                search.setText(url);
                            } else {
                                url = "https://duckduckgo.com?q=" + Uri.encode(url);
                                search.setText(url);
                            }
                        }
                        hWebView.wv.loadUrl(url);
                    }
                    // Clearing focus fires the focus listener below, which puts the current page
                    // URL back in the bar. The keyboard is then hidden using the window's token.
                    search.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
                }
                // Returning false does not consume the key, so the default handling of Enter still
                // runs.
                return false;
            }
        });

        final ImageButton clear = findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search.setText("");
            }
        });

        final RecyclerView resultList = findViewById(R.id.resultList);
        resultList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        resultList.setItemAnimator(new DefaultItemAnimator());

        final ImageButton rating = findViewById(R.id.rating);

        // Gaining focus switches the bar to edit mode: the icons are removed, room is made for the
        // clear button, and the app bar is expanded. Losing focus shows the current URL again and
        // hides the suggestions.
        search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    search.post(new Runnable() {
                        @Override
                        public void run() {
                            search.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            // The dp values are scaled by the system density. At density 2.0 the
                            // padding is 80 px on the left and 70 px on the right, versus 30 px on
                            // the right when not editing.
                            search.setPadding((int) (40 * Resources.getSystem().getDisplayMetrics().density), 0, (int) (35 * Resources.getSystem().getDisplayMetrics().density), 0);
                        }
                    });
                    ((AppBarLayout) activity.findViewById(R.id.appBar)).setExpanded(true);
                } else {
                    findViewById(R.id.titleOptions).setVisibility(View.VISIBLE);
                    search.setPadding((int) (40 * Resources.getSystem().getDisplayMetrics().density), 0, (int) (15 * Resources.getSystem().getDisplayMetrics().density), 0);
                    // The "search:" placeholder page shows as an empty bar rather than its
                    // internal address.
                    if ("search:".equals(hWebView.wv.getUrl())) {
                        search.setText("");
                    } else {
                        search.setText(hWebView.wv.getUrl());
                    }
                    clear.setVisibility(View.GONE);
                    resultList.setVisibility(View.GONE);
                    resultList.setAdapter(null);
                    search.setBackgroundResource(R.drawable.search);
                }
            }
        });
        // Edit mode is inferred from the keyboard being visible, because each layout pass is
        // checked. The count caps the reaction at two passes per keyboard appearance and resets
        // once the keyboard hides. Hiding the keyboard also clears focus. In landscape the
        // suggestions are simply kept hidden.
        search.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int count = 0;

            @Override
            public void onGlobalLayout() {
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    // The web view having focus means the keyboard belongs to the page, so the
                    // address bar is left alone.
                    if (keyboardShown(search.getRootView()) && !hWebView.wv.hasFocus() && count < 2) {
                        count++;
                        search.requestFocus();
                        search.setBackgroundResource(R.drawable.transparent);
                        findViewById(R.id.titleOptions).setVisibility(View.GONE);
                        resultList.setVisibility(View.VISIBLE);
                        resultList.bringToFront();
                        clear.setVisibility(View.VISIBLE);
                    } else if (!keyboardShown(search.getRootView())) {
                        count = 0;
                        search.clearFocus();
                    }
                } else {
                    resultList.setVisibility(View.GONE);
                    resultList.setAdapter(null);
                }
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            // Holds the most recent lookup thread. The check on the UI thread compares against it
            // to discard lists from stale lookups.
            private Thread thread;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke starts a new lookup thread. An earlier lookup that finishes later
                // finds it is no longer the latest and drops its list.
                if (thread != null) {
                    thread.interrupt();
                }
                thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            String query = search.getText().toString().replaceFirst("http://", "").replaceFirst("https://", "").toLowerCase();
                            int i = 0;
                            final ArrayList<JSONObject> responses = new ArrayList<JSONObject>();
                            final ArrayList<String> urls = new ArrayList<String>();
                            final Thread lookup = Thread.currentThread();

                            try {
                                // When the clipboard holds text, it goes first in the list as a
                                // "Link you copied" row. Any clipboard failure just leaves that
                                // row out.
                                ClipboardManager clipboard = (ClipboardManager)
                                        getSystemService(Context.CLIPBOARD_SERVICE);
                                if (clipboard.hasText()) {
                                    JSONObject response = new JSONObject();
                                    response.put("title", "Link you copied");
                                    response.put("url", clipboard.getText());
                                    responses.add(response);
                                }
                            } catch (Exception e) {
                            }

                            // Suggest up to a handful of history entries matching by url or title
                            JSONObject history = new JSONObject(sharedPref.getString("history", "{}"));
                            // Each history value supplies "url" and "title". A URL already listed
                            // is skipped. A site is matched by its URL without scheme, then by its
                            // title; an empty query matches every site. The loop stops once six
                            // matches are taken, so a list holds at most seven rows. A site whose
                            // URL does not match and that has no "title" throws, and the whole
                            // lookup then ends without a list.
                            Iterator<String> keys = history.keys();
                            while (keys.hasNext()) {
                                JSONObject site = history.getJSONObject(keys.next());
                                if (site.has("url") && !urls.contains(site.get("url").toString())) {
                                    if (site.get("url").toString().toLowerCase().replaceFirst("http://", "").replaceFirst("https://", "").startsWith(query)) {
                                        responses.add(site);
                                        urls.add(site.get("url").toString());
                                        i++;
                                    } else if (site.get("title").toString().toLowerCase().startsWith(query)) {
                                        responses.add(site);
                                        urls.add(site.get("url").toString());
                                        i++;
                                    }
                                    if (i > 5) {
                                        break;
                                    }
                                }
                            }
                            // The adapter is swapped on the UI thread, because RecyclerView may
                            // only be touched there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (lookup != thread) return;
                                    ResultsList resultsList = new ResultsList(responses);
                                    resultList.setAdapter(resultsList);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }


            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        OptionsDialog.init();
        TabsDialog.init();
        // Opens the privacy dashboard. The "Processing" tag on rootLayout is shared with
        // onBackPressed. It blocks a second open or close while the 200 ms animation runs, and is
        // cleared when the animation ends.
        rating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CoordinatorLayout rootLayout = findViewById(R.id.rootLayout);
                if (rootLayout.getTag() == null || !rootLayout.getTag().equals("Processing")) {
                    rootLayout.setTag("Processing");
                    findViewById(R.id.progressBar).setVisibility(View.GONE);

                    final LinearLayout hbView = findViewById(R.id.hbView);
                    hbView.bringToFront();
                    hbView.setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.hbTitle)).setText("Privacy Dashboard");
                    try {
                        int q = 0;
                        String sslResp = "";
                        String trackersResp = "";
                        String practices = "";
                        String options = "";
                        // With no page, or about:blank, every section reads "Coudn't Load..."; no
                        // proxy row is added.
                        if (hWebView.wv.getUrl() != null && !hWebView.wv.getUrl().equals("about:blank")) {
                            // Onion and I2P addresses are reported as secure
                            Pattern onion = Pattern.compile("(^((http([s]|):\\/\\/)|)(([a-zA-Z0-9]+)\\.)(([a-zA-Z0-9]+)\\.|)onion([:/?#].*|))");
                            Pattern i2p = Pattern.compile("(^((http([s]|):\\/\\/)|)(([a-zA-Z0-9]+)\\.)(([a-zA-Z0-9]+)\\.|)i2p([:/?#].*|))");
                            // java.net.URL throws for a scheme it does not know, such as
                            // "search:". That jumps to the catch, so the panel still slides in,
                            // but with no new list.
                            URL url = new URL(hWebView.wv.getUrl());
                            if (!onion.matcher(hWebView.wv.getUrl()).matches() && !i2p.matcher(hWebView.wv.getUrl()).matches()) {
                                // Plain http is checked first. Only https pages are then looked up
                                // in sslerror by host.
                                if (hWebView.wv.getUrl().startsWith("http://")) {
                                    sslResp = "Connection is routing over HTTP.";
                                } else if (sslerror.contains("https://" + url.getHost())) {
                                    sslResp = "Connection contains an invalid SSL certificate.";
                                } else {
                                    sslResp = "Connection contains a valid SSL certificate.";
                                }
                            } else {
                                sslResp = "Connection contains a valid SSL certificate.";
                            }
                            practices = "• " + sslResp + "\n";
                            // The tracker entry is found by the current tab's position in
                            // webViews, which keeps it in step with the trackers list.
                            if (!trackers.get(hWebView.webViews.indexOf(hWebView.wv)).equals("")) {
                                practices += "• Contains Trackers\n";
                                trackersResp = trackers.get(hWebView.webViews.indexOf(hWebView.wv)).substring(0, trackers.get(hWebView.webViews.indexOf(hWebView.wv)).length() - 1);
                            } else {
                                practices += "• No Trackers\n";
                                trackersResp = "No Trackers found";
                            }

                            String top = url.getHost().split("\\.")[url.getHost().split("\\.").length - 2] + "." + url.getHost().split("\\.")[url.getHost().split("\\.").length - 1];
                            // A line in the raw practices file that contains a space followed by
                            // that domain marks the site as storing data permanently. Scanning
                            // stops at the first hit.
                            Scanner scan = new Scanner(getResources().openRawResource(R.raw.practices));
                            while (scan.hasNextLine()) {
                                String line = scan.nextLine();
                                if (line.contains(" " + top)) {
                                    practices += "• Data is saved permanently";
                                    break;
                                }
                            }
                            scan.close();
                            // q records which proxy row was added: 1 for TOR, 2 for I2P, 0 for
                            // none. It later picks the matching icon.
                            if (proxy == 2) {
                                options = "  \"2\":{\n" +
                                        "    \"t\":\"TOR\",\n" +
                                        "    \"d\":\"Connecting via TOR, all data is encrypted!\",\n" +
                                        "    \"q\":0\n" +
                                        "  },\n";
                                q = 1;
                            } else if (proxy == 10) {
                                options = "  \"2\":{\n" +
                                        "    \"t\":\"I2P\",\n" +
                                        "    \"d\":\"Connecting via I2P, all data is encrypted!\",\n" +
                                        "    \"q\":0\n" +
                                        "  },\n";
                                q = 2;
                            }

                        } else {
                            trackersResp = "Coudn't Load...";
                            practices = "Coudn't Load...";
                            sslResp = "Coudn't Load...";
                        }
                        final String view;
                        // Rows are keyed "0", "1"… in display order. Headings carry q 1 and no
                        // "d". With a proxy row, that row takes key "2" and the later keys shift
                        // up by one. The count in the tracker heading is the number of "• "
                        // pieces. Example: "• x\n• y" splits into 3 parts, giving 2. Only the
                        // exact valid-certificate text is labelled Secure.
                        if (q > 0) {
                            view = "{\n" +
                                    "  \"0\":{\n" +
                                    "    \"t\":\"Connection\",\n" +
                                    "    \"q\":1\n" +
                                    "  },\n" +
                                    "  \"1\":{\n" +
                                    "    \"t\":\"" + (sslResp.equals("Connection contains a valid SSL certificate.") ? "Secure" : "Insecure") + "\",\n" +
                                    "    \"d\":\"" + sslResp + "\",\n" +
                                    "    \"q\":0\n" +
                                    "  },\n" +
                                    options +
                                    "  \"3\":{\n" +
                                    "    \"t\":\"Trackers\",\n" +
                                    "    \"q\":1\n" +
                                    "  },\n" +
                                    "  \"4\":{\n" +
                                    "    \"t\":\"" + (trackersResp.split("• ").length - 1) + " Trackers Found & Blocked\",\n" +
                                    "    \"d\":\"" + trackersResp + "\",\n" +
                                    "    \"q\":2\n" +
                                    "  },\n" +
                                    "  \"5\":{\n" +
                                    "    \"t\":\"Rating\",\n" +
                                    "    \"q\":1\n" +
                                    "  },\n" +
                                    "  \"6\":{\n" +
                                    "    \"t\":\"Rated for the following:\",\n" +
                                    "    \"d\":\"" + practices + "\",\n" +
                                    "    \"q\":2\n" +
                                    "  }\n" +
                                    "}";
                        } else {
                            view = "{\n" +
                                    "  \"0\":{\n" +
                                    "    \"t\":\"Connection\",\n" +
                                    "    \"q\":1\n" +
                                    "  },\n" +
                                    "  \"1\":{\n" +
                                    "    \"t\":\"" + (sslResp.equals("Connection contains a valid SSL certificate.") ? "Secure" : "Insecure") + "\",\n" +
                                    "    \"d\":\"" + sslResp + "\",\n" +
                                    "    \"q\":0\n" +
                                    "  },\n" +
                                    "  \"2\":{\n" +
                                    "    \"t\":\"Trackers\",\n" +
                                    "    \"q\":1\n" +
                                    "  },\n" +
                                    "  \"3\":{\n" +
                                    "    \"t\":\"" + (trackersResp.split("• ").length - 1) + " Trackers Found & Blocked\",\n" +
                                    "    \"d\":\"" + trackersResp + "\",\n" +
                                    "    \"q\":2\n" +
                                    "  },\n" +
                                    "  \"4\":{\n" +
                                    "    \"t\":\"Rating\",\n" +
                                    "    \"q\":1\n" +
                                    "  },\n" +
                                    "  \"5\":{\n" +
                                    "    \"t\":\"Rated for the following:\",\n" +
                                    "    \"d\":\"" + practices + "\",\n" +
                                    "    \"q\":2\n" +
                                    "  }\n" +
                                    "}";
                        }
                        final RecyclerView hbList = findViewById(R.id.hbList);
                        hbList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                        hbList.setItemAnimator(new DefaultItemAnimator());

                        // Holds one image per row, in the same order as the JSON rows. -1 stands
                        // for a heading. A proxy icon is added only when q added the proxy row,
                        // which keeps the two lists the same length.
                        ArrayList<Integer> images = new ArrayList<Integer>();
                        images.add(-1);
                        images.add(R.drawable.secure);
                        if (q == 1) {
                            images.add(R.drawable.torcheck1);
                        } else if (q == 2) {
                            images.add(R.drawable.i2pcheck1);
                        }

                        images.add(-1);
                        images.add(R.drawable.trackers);

                        images.add(-1);
                        // The rating button's tag is parsed as a drawable resource id. A missing
                        // tag throws, which ends in the catch.
                        images.add(Integer.parseInt(rating.getTag().toString()));

                        PrivacyList privacyList = new PrivacyList(new JSONObject(view), images);
                        hbList.setAdapter(privacyList);
                        // Detaches OptionsDialog's touch helper from whatever list it was attached
                        // to, so it does not act on the dashboard list.
                        if (OptionsDialog.itemTouchHelper != null) {
                            OptionsDialog.itemTouchHelper.attachToRecyclerView(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // After the panel slides up, the page and root layout are hidden 200 ms later,
                    // and only then is the guard released.
                    hbView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.bottom_to_top));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rootLayout.setVisibility(View.GONE);
                            hWebView.wv.setVisibility(View.GONE);
                            rootLayout.setTag("");
                        }
                    }, 200);
                    findViewById(R.id.search).clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
                }
            }
        });
        new Update().execute();
    }

    /**
     * Handles a link that arrives while the activity already exists. It resets the tab counter to
     * non-incognito tabs, closes the tabs and dashboard overlays and drops their adapters, then
     * opens the link 200 ms later in the same way onCreate does.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null) {
            final String intentUrl = intent.getData().toString();
            if (intentUrl.toLowerCase().startsWith("http://") ||
                    intentUrl.toLowerCase().startsWith("https://") ||
                    intentUrl.toLowerCase().startsWith("file://") ||
                    intentUrl.toLowerCase().startsWith("widget:")) {
                ((Button) findViewById(R.id.tabs)).setText("" + (hWebView.webViews.size() - hWebView.incognitos.size()));

                findViewById(R.id.tabsView).setVisibility(View.GONE);
                findViewById(R.id.hbView).setVisibility(View.GONE);
                findViewById(R.id.rootLayout).setVisibility(View.VISIBLE);

                ((RecyclerView) findViewById(R.id.tabsList)).setAdapter(null);
                ((RecyclerView) findViewById(R.id.hbList)).setAdapter(null);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (intentUrl.toLowerCase().startsWith("widget:")) {
                            hWebView.createWebView("search:", false);
                            ((SearchEditText) findViewById(R.id.search)).setText("");
                        } else {
                            ((SearchEditText) findViewById(R.id.search)).setText(intentUrl);
                            hWebView.createWebView(intentUrl, false);
                        }
                    }
                }, 200);
            }
        }
    }

    /**
     * Runs when the activity handles a configuration change itself. The tab grid uses 2 columns in
     * portrait and 3 in landscape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        RecyclerView tabsList = findViewById(R.id.tabsList);
        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            tabsList.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
        } else {
            tabsList.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        }
    }

    /**
     * The system menu is closed and replaced by a dialog chosen from the long-pressed element's
     * hit type: image, image inside a link, or plain link. Other hit types show nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, view, contextMenuInfo);
        menu.close();
        WebView.HitTestResult result = ((WebView) view).getHitTestResult();
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
            final Dialog d = new Dialog(this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
            d.setContentView(R.layout.contextmenu_img);
            Window window = d.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            // Clearing FLAG_DIM_BEHIND leaves the page undimmed behind the dialog.
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(wlp);
            d.findViewById(R.id.saveimg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                    // For image hit types, getExtra() supplies the image address, which is
                    // downloaded, opened in a new tab, or copied.
                    hWebView.downloadFile(result.getExtra());
                }
            });
            d.findViewById(R.id.viewimg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                    hWebView.createWebView(result.getExtra(), false);
                }
            });
            d.findViewById(R.id.iviewimg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                    hWebView.createWebView(result.getExtra(), true);
                }
            });
            d.findViewById(R.id.copyimg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("DeepRoot - Copy", result.getExtra());
                    clipboard.setPrimaryClip(clip);
                    Functions.makeToast("Url Copied");
                }
            });
            d.show();
        } else if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            final Dialog d = new Dialog(this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
            d.setContentView(R.layout.contextmenu_img_src);
            Window window = d.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(wlp);
            d.findViewById(R.id.opent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                    // For an image inside a link, getExtra() gives the image source, so the link
                    // itself is read from the "url" entry that requestFocusNodeHref puts in the
                    // message data. If that entry is null, nothing opens.
                    Message msg = hWebView.wv.getHandler().obtainMessage();
                    hWebView.wv.requestFocusNodeHref(msg);
                    String url = (String) msg.getData().get("url");
                    if (url != null) {
                        hWebView.createWebView(url, false);
                    }
                }
            });
            d.findViewById(R.id.openi).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                    Message msg = hWebView.wv.getHandler().obtainMessage();
                    hWebView.wv.requestFocusNodeHref(msg);
                    String url = (String) msg.getData().get("url");
                    if (url != null) {
                        hWebView.createWebView(url, true);
                    }
                }
            });
            d.findViewById(R.id.saveimg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                    hWebView.downloadFile(result.getExtra());
                }
            });
            d.findViewById(R.id.viewimg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                    hWebView.createWebView(result.getExtra(), false);
                }
            });
            d.findViewById(R.id.iviewimg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                    hWebView.createWebView(result.getExtra(), true);
                }
            });
            d.findViewById(R.id.copyimg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("DeepRoot - Copy", result.getExtra());
                    clipboard.setPrimaryClip(clip);
                    Functions.makeToast("Url Copied");
                }
            });
            d.findViewById(R.id.copyurl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                    // The copied link comes from requestFocusNodeHref, not from getExtra(). When
                    // no "url" is present, nothing is copied and no toast is shown.
                    Message msg = hWebView.wv.getHandler().obtainMessage();
                    hWebView.wv.requestFocusNodeHref(msg);
                    String url = (String) msg.getData().get("url");
                    if (url != null) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("DeepRoot - Copy", url);
                        clipboard.setPrimaryClip(clip);
                        Functions.makeToast("Url Copied");
                    }
                }
            });
            d.show();
        } else if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            final Dialog d = new Dialog(this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
            d.setContentView(R.layout.contextmenu_url);
            Window window = d.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(wlp);
            d.findViewById(R.id.opent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                    // For a plain link, getExtra() is the link address itself.
                    hWebView.createWebView(result.getExtra(), false);
                }
            });
            d.findViewById(R.id.openi).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                    hWebView.createWebView(result.getExtra(), true);
                }
            });
            d.findViewById(R.id.copyurl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("DeepRoot - Copy", result.getExtra());
                    clipboard.setPrimaryClip(clip);
                    Functions.makeToast("Url Copied");
                }
            });
            d.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the file chooser. A cancel or a missing result still calls the
        // callback, with null.
        if (requestCode == 0) {
            try {
                // Only the single data Uri is passed on. Example: RESULT_OK with a content Uri
                // gives an array of one. A cancel gives null.
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                fpathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The request code and result arrays are not read. The storage permission is checked directly,
     * and the pending downloadUrl is fetched once it is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            hWebView.downloadFile(downloadUrl);
        }
    }

    /**
     * Saves the session that onCreate restores. Tabs that are incognito, have no URL, or show
     * about:blank or "search:" are left out. When nothing qualifies, the session is cleared, so
     * the next launch starts fresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        ArrayList<String> tabs = new ArrayList<String>();
        int cur = -1;
        for (WebView webView : hWebView.webViews) {
            if (webView.getUrl() != null && !hWebView.incognitos.contains(webView) && !webView.getUrl().equals("about:blank") && !webView.getUrl().equals("search:")) {
                // cur is an index into the filtered list, not into webViews. Example: [A
                // incognito, B, C current] saves tabs [B,C] with cur 1.
                if (webView == hWebView.wv) cur = tabs.size();
                tabs.add(webView.getUrl());
            }
        }
        if (tabs.size() > 0) {
            try {
                JSONObject session = new JSONObject();
                session.put("tabs", new JSONArray(tabs));
                // "cur" is written only when the current tab itself passed the filter above.
                // Otherwise onCreate keeps the last restored tab.
                if (!hWebView.incognitos.contains(hWebView.wv) && hWebView.webViews.contains(hWebView.wv) && hWebView.wv.getUrl() != null && !hWebView.wv.getUrl().equals("about:blank") && !hWebView.wv.getUrl().equals("search:")) {
                    session.put("cur", cur);
                }
                ePref.putString("session", session.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ePref.putString("session", "");
        }
        ePref.apply();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each press does the first step that applies, in this order: close the tabs overlay, close
     * the dashboard, leave a fullscreen custom view, go back in page history, then close the
     * current tab on a second press.
     */
    @Override
    public void onBackPressed() {
        final RelativeLayout tabsView = findViewById(R.id.tabsView);
        final LinearLayout hbView = findViewById(R.id.hbView);
        // The tabs overlay closes only while the current tab still exists in webViews. Otherwise
        // this press does nothing.
        if (tabsView.getVisibility() == View.VISIBLE && hWebView.webViews.size() > 0) {
            if (hWebView.webViews.contains(hWebView.wv)) {
                final CoordinatorLayout rootLayout = findViewById(R.id.rootLayout);
                if (rootLayout.getTag() == null || !rootLayout.getTag().equals("Processing")) {
                    rootLayout.setTag("Processing");
                    rootLayout.setVisibility(View.VISIBLE);
                    hWebView.wv.setVisibility(View.VISIBLE);
                    tabsView.bringToFront();
                    Button tabs = activity.findViewById(R.id.tabs);
                    // The counter shows incognito tabs when the current tab is incognito,
                    // otherwise the other tabs.
                    if (hWebView.incognitos.contains(hWebView.wv)) {
                        tabs.setText("" + hWebView.incognitos.size());
                    } else {
                        tabs.setText("" + (hWebView.webViews.size() - hWebView.incognitos.size()));
                    }
                    tabsView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.top_to_unknown));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tabsView.setVisibility(View.GONE);
                            ((RecyclerView) findViewById(R.id.tabsList)).setAdapter(null);
                            rootLayout.setTag("");
                        }
                    }, 200);
                }
            }
        } else if (hbView.getVisibility() == View.VISIBLE) {
            final CoordinatorLayout rootLayout = findViewById(R.id.rootLayout);
            if (rootLayout.getTag() == null || !rootLayout.getTag().equals("Processing")) {
                rootLayout.setTag("Processing");
                rootLayout.setVisibility(View.VISIBLE);
                hWebView.wv.setVisibility(View.VISIBLE);
                hbView.bringToFront();
                hbView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.top_to_unknown));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hbView.setVisibility(View.GONE);
                        ((RecyclerView) findViewById(R.id.hbList)).setAdapter(null);
                        rootLayout.setTag("");
                    }
                }, 200);
            }
        } else if (webChromeClient.inCustomView()) {
            // A web chrome client wrapping the current tab is created to leave the custom view.
            new webChromeClient(hWebView.wv).onHideCustomView();
        } else if (!webChromeClient.inCustomView() && hWebView.wv.canGoBack()) {
            hWebView.wv.goBack();
        } else if ((!hWebView.incog && hWebView.webViews.size() - hWebView.incognitos.size() > 1) || (hWebView.incog && hWebView.incognitos.size() > 1)) {
            // A second back press within the timeout closes the current tab
            if (closeView == hWebView.wv) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                hWebView.tabSleep();
                if (hWebView.incognitos.contains(hWebView.wv) && hWebView.irecents.size() > 1) {
                    ((CoordinatorLayout) activity.findViewById(R.id.rootLayout)).removeView(hWebView.wv);
                    // The trackers entry is removed first, while indexOf can still find the tab in
                    // webViews. Removing it afterwards would return -1 and break the parallel
                    // lists.
                    trackers.remove(hWebView.webViews.indexOf(hWebView.wv));
                    hWebView.webViews.remove(hWebView.wv);
                    hWebView.incognitos.remove(hWebView.wv);
                    hWebView.irecents.remove(hWebView.wv);
                    // The most recent remaining incognito tab becomes current. It is reloaded if
                    // it was tagged "Reload" when put to sleep.
                    hWebView.wv = hWebView.irecents.get(hWebView.irecents.size() - 1);
                    hWebView.tabSleep();
                    if (hWebView.wv.getTag() != null && hWebView.wv.getTag().toString().equals("Reload")) {
                        hWebView.wv.setTag(null);
                        hWebView.wv.reload();
                    }
                    hWebView.wv.setVisibility(View.VISIBLE);
                    ((SearchEditText) activity.findViewById(R.id.search)).setText(hWebView.wv.getUrl());
                    ((Button) activity.findViewById(R.id.tabs)).setText("" + hWebView.incognitos.size());
                } else if (hWebView.recents.size() > 1) {
                    ((CoordinatorLayout) activity.findViewById(R.id.rootLayout)).removeView(hWebView.wv);
                    trackers.remove(hWebView.webViews.indexOf(hWebView.wv));
                    hWebView.webViews.remove(hWebView.wv);
                    hWebView.recents.remove(hWebView.wv);
                    hWebView.wv = hWebView.recents.get(hWebView.recents.size() - 1);
                    hWebView.tabSleep();
                    if (hWebView.wv.getTag() != null && hWebView.wv.getTag().toString().equals("Reload")) {
                        hWebView.wv.setTag(null);
                        hWebView.wv.reload();
                    }
                    hWebView.wv.setVisibility(View.VISIBLE);
                    ((SearchEditText) activity.findViewById(R.id.search)).setText(hWebView.wv.getUrl());
                    ((Button) activity.findViewById(R.id.tabs)).setText("" + (hWebView.webViews.size() - hWebView.incognitos.size()));
                }
                closeView = null;
            } else {
                // The first press arms closing for this tab. The delayed reset gives 2000 ms for a
                // second press.
                closeView = hWebView.wv;
                Functions.makeToast("Press again to close tab.");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeView = null;
                    }
                }, 2000);
            }
        }
    }

    /**
     * Treats the keyboard as shown when the visible window frame ends more than 100 dp above the
     * root view's bottom. Example: at density 2.75 the limit is 275 px. A root bottom of 2000 and
     * a visible bottom of 1200 give a gap of 800, so the result is true.
     */
    private boolean keyboardShown(View rootView) {
        final int softKeyboardHeight = 100;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        int heightDiff = rootView.getBottom() - r.bottom;
        return heightDiff > softKeyboardHeight * dm.density;
    }
}
