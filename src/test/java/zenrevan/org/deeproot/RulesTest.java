/*
 * Tests the rules behind the features: how typed text becomes a URL, the grade table, tracker
 * matching and per-tab recording, dashboard rows, history order, tab and tracker alignment, what
 * the session keeps, routing toggles, intent links and the quiet release check. Several tests call
 * the tab's WebViewClient or Functions.findRating directly, then settle the phone so posted UI
 * work has run before views are read.
 */
package zenrevan.org.deeproot;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Arrays;
import java.util.GregorianCalendar;

import info.guardianproject.netcipher.proxy.OrbotHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;
import zenrevan.org.deeproot.Handlers.Functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules that the features rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends PhoneCase {
    @Test
    public void addressBarAddsSchemesSearchesWordsAndRunsScripts() throws Exception {
        p.start("https://example.org");
        String[][] cases = {
                {"example.com", "http://example.com"},
                {"two words.com", "https://duckduckgo.com?q=two%20words.com"},
                {"words", "https://duckduckgo.com?q=words"},
                {"HTTPS://Example.org/A", "HTTPS://Example.org/A"},
                {"file:///sdcard/a.html", "file:///sdcard/a.html"},
                {"dr:updates", "dr:updates"},
        };
        for (String[] c : cases) {
            run("type search " + c[0], "enter search");
            assertEquals(c[0], c[1], shadowOf(p.tab()).getLastLoadedUrl());
        }
        // A javascript: entry is evaluated in the tab with the prefix stripped, not loaded.
        run("type search javascript:document.title", "enter search");
        assertEquals("document.title", shadowOf(p.tab()).getLastEvaluatedJavascript());
    }

    /**
     * Loads the URL, overwrites the tab's tracker entry, grades the tab and returns the resource
     * name of the drawable kept in the rating view's tag.
     */
    private String grade(String url, String trackers) {
        p.tab().loadUrl(url);
        Main.trackers.set(Main.hWebView.webViews.indexOf(p.tab()), trackers);
        Functions.findRating(p.tab());
        p.settle();
        return p.activity().getResources().getResourceEntryName((Integer) p.activity().findViewById(R.id.rating).getTag());
    }

    @Test
    public void gradeCountsTrackersHttpCertificatesHiddenServicesAndPractices() throws Exception {
        p.start("https://example.org");
        // Grade table: secure with no trackers A, one tracker B, two or more C, plain http C.
        assertEquals("rating_a", grade("https://example.org/", ""));
        assertEquals("rating_b", grade("https://example.org/", "• t1\n"));
        assertEquals("rating_c", grade("https://example.org/", "• t1\n• t2\n"));
        assertEquals("rating_c", grade("https://example.org/", "• t1\n• t2\n• t3\n• t4\n"));
        assertEquals("rating_c", grade("http://example.org/", ""));
        // An onion host over plain http still gets A, the facebook page gets B with no trackers, a
        // host in sslerror gets F, and local and about: pages get the dash.
        assertEquals("rating_a", grade("http://abcdefgh.onion/", ""));
        assertEquals("rating_b", grade("https://www.facebook.com/", ""));
        Main.sslerror.add("https://bad.example.org");
        assertEquals("rating_f", grade("https://bad.example.org/", ""));
        assertEquals("rating_dash", grade("http://localhost/", ""));
        assertEquals("rating_dash", grade("about:blank", ""));
    }

    private String trackersOf(WebView tab) {
        return Main.trackers.get(Main.hWebView.webViews.indexOf(tab));
    }

    @Test
    public void trackersAreMatchedByListedHostAndRecordedOncePerTab() throws Exception {
        p.start("https://example.org");
        WebView first = p.tab();
        WebViewClient client = shadowOf(first).getWebViewClient();
        // Hits match the exact listed host: a second path on that host is blocked but recorded
        // once, and a subdomain passes.
        assertNotNull(client.shouldInterceptRequest(first, "https://doubleclick.net/ad"));
        assertNotNull(client.shouldInterceptRequest(first, "https://doubleclick.net/other"));
        assertNull(client.shouldInterceptRequest(first, "https://sub.doubleclick.net/x"));
        run("tap options", "tap newTab");
        // The first tab's client is handed the second tab, and the hit is recorded against the tab
        // passed in, here through the request overload.
        assertNotNull(client.shouldInterceptRequest(p.tab(), Phone.request("https://bat.bing.com/x")));
        assertEquals("• doubleclick.net\n", trackersOf(first));
        assertEquals("• bat.bing.com\n", trackersOf(p.tab()));
        // Starting a new page clears that tab's tracker list.
        client.onPageStarted(first, "https://example.org", null);
        assertEquals("", trackersOf(first));
    }

    @Test
    public void dashboardCountsTrackersAndAddsTheRoutingRow() throws Exception {
        p.start("https://www.facebook.com");
        run("fetch https://connect.facebook.net/a.js", "fetch https://pixel.facebook.com/b");
        // Proxy 10 set directly adds an I2P routing row; the dashboard then has seven rows, and
        // row 6 lists the page's practices.
        Main.proxy = 10;
        String out = run("tap rating");
        assertTrue(out, out.contains("[icon] i2pcheck1 [title] I2P [desc] Connecting via I2P"));
        assertTrue(out, out.contains("[title] 2 Trackers Found & Blocked [desc] • connect.facebook.net\n• pixel.facebook.com\n"));
        assertEquals(7, ((RecyclerView) p.activity().findViewById(R.id.hbList)).getAdapter().getItemCount());
        assertTrue(run("row hbList 6").contains("• Contains Trackers\n• Data is saved permanently"));
    }

    @Test
    public void historyIsNewestFirstWithAHeaderBetweenDays() throws Exception {
        long a1 = new GregorianCalendar(2020, 0, 1, 10, 0).getTimeInMillis(), a2 = a1 + 3600000, b1 = System.currentTimeMillis();
        JSONObject history = new JSONObject();
        for (long key : new long[]{a1, a2, b1})
            history.put("" + key, new JSONObject().put("title", "t" + key).put("url", "https://example.org/" + key).put("icon", ""));
        prefs().edit().putString("history", history.toString()).commit();
        p.start("");
        run("tap options", "tap history");
        // Keys come newest first, with a [DATE] marker before the first entry of each older day
        // and none before the newest; the marker's info row holds the formatted date.
        assertEquals(Arrays.asList("" + b1, "[DATE]", "" + a2, "" + a1), HBList.keyList);
        assertEquals("January 1, 2020", HBList.info.get(1).getString("date"));
    }

    @Test
    public void closingTabsKeepsTheirTrackersAligned() throws Exception {
        // Saving version 1 keeps the changelog tab out, so only the opened tabs are listed.
        prefs().edit().putInt("version", 1).commit();
        p.start("https://a.org");
        run("open https://b.org", "open https://c.org", "open https://d.org");
        // Each tab's tracker entry is tagged with its own URL, so a shifted entry would show.
        for (WebView w : Main.hWebView.webViews) Main.trackers.set(Main.hWebView.webViews.indexOf(w), "• " + w.getUrl() + "\n");
        // Swiping row 1 closes a middle tab; then back closes the panel, warns on the last tab and
        // closes it, removing an entry at the end.
        run("tap tabs", "swipe tabsList 1", "back", "back", "back");
        assertEquals(Arrays.asList("https://a.org", "https://c.org"), urls());
        for (WebView w : Main.hWebView.webViews) assertEquals("• " + w.getUrl() + "\n", trackersOf(w));
    }

    @Test
    public void sessionLeavesOutSearchAndIncognitoTabs() throws Exception {
        prefs().edit().putInt("version", 1).commit();
        p.start("https://a.org");
        // Neither the widget's search tab nor the incognito tab is saved, and the start tab is
        // current again.
        run("widget", "tap options", "tap newIncognito", "restart");
        assertEquals(Arrays.asList("https://a.org"), urls());
        assertEquals("https://a.org", p.tab().getUrl());
    }

    @Test
    public void torFailuresAndOtherTogglesTurnRoutingOff() throws Exception {
        p.start("https://example.org");
        PackageInfo orbot = new PackageInfo();
        orbot.packageName = OrbotHelper.ORBOT_PACKAGE_NAME;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(orbot);
        // Orbot counts as installed with validation skipped, so tapping Tor waits for a status
        // that never comes.
        OrbotHelper.get(p.activity()).skipOrbotValidation();
        run("tap options", "tap tor");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // After sixty idle seconds the start times out and routing is off.
        assertEquals("Tor timed out!", Phone.toast());
        assertEquals(0, Main.proxy);

        run("install orbot", "tap options", "tap tor");
        assertEquals(2, Main.proxy);
        // A status-off broadcast from Orbot while Tor is on turns routing off.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(OrbotHelper.ACTION_STATUS).putExtra(OrbotHelper.EXTRA_STATUS, OrbotHelper.STATUS_OFF));
        p.settle();
        assertEquals("Tor is disabled!", Phone.toast());
        assertEquals(0, Main.proxy);

        // Turning I2P on after Tor ends with routing off and the I2P-disabled toast.
        run("tap options", "tap tor", "install i2p", "tap options", "tap i2p");
        assertEquals("I2P is disabled!", Phone.toast());
        assertEquals(0, Main.proxy);
    }

    /**
     * Registers a browsable view activity for a scheme so intents for it resolve.
     */
    private void installActivity(String pkg, String scheme) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void intentLinksOpenTheirAppOnlyAndNeverAStorePageWithoutAPackage() throws Exception {
        p.start("https://example.org");
        installActivity("com.example.store", "market");
        installActivity("com.example.scanner", "zxing");
        WebViewClient client = shadowOf(p.tab()).getWebViewClient();
        // An intent link naming its package and scheme starts exactly that app; no second
        // activity, such as a store page, is started, and the fallback URL is not loaded.
        client.shouldOverrideUrlLoading(p.tab(), "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscan;end");
        assertEquals("com.example.scanner", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getPackage());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("https://example.org", p.tab().getUrl());
        // Without a package, a scheme no app handles starts nothing, even with a store app
        // installed.
        client.shouldOverrideUrlLoading(p.tab(), "intent://pay/#Intent;scheme=unknownapp;end");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void releaseCheckIsQuietForTheSameVersionAndNoServer() throws Exception {
        serve(8373, "1\n");
        p.start("");
        // A reported version equal to the installed one shows no toast, nor does a stopped server,
        // and the start still opens both tabs.
        assertNull(Phone.toast());
        stopServer();
        p.restart();
        assertNull(Phone.toast());
        assertEquals(2, urls().size());
    }
}
