/*
 * End-to-end tests, one per feature: each starts the app through the phone driver with a start URL
 * and feeds it text commands through run(), which returns only the last command's output. Results
 * are read straight from app state: the tabs' URLs, view texts and tags, saved preferences, Main's
 * static fields, system properties, and the bodies the tabs' client returns for fetched requests.
 * Tests that need an answering server start a local one on a fixed port, which PhoneCase stops
 * after each test.
 */
package zenrevan.org.deeproot;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;
import zenrevan.org.deeproot.Handlers.WebPages;
import zenrevan.org.deeproot.Handlers.webChromeClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a feature, each run from the app's start through the phone. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesTest extends PhoneCase {
    @Test
    public void firstLaunchOpensTheHomePageAndTheChangelog() throws Exception {
        // With no saved preferences an empty start URL opens two tabs: the default home page and
        // the changelog page dr:updates.
        p.start("");
        assertEquals(Arrays.asList("https://duckduckgo.com", "dr:updates"), urls());
        // With a home page saved and the session emptied, the next start opens only that page, and
        // after the load the address bar and tab counter follow it.
        prefs().edit().putString("homepage", "https://example.org").putString("session", "").commit();
        p.start("");
        run("load");
        assertEquals(Arrays.asList("https://example.org"), urls());
        assertEquals("https://example.org", text(R.id.search));
        assertEquals("1", text(R.id.tabs));
    }

    @Test
    public void linksFromOtherAppsOpenInNewTabs() throws Exception {
        p.start("https://example.org");
        // Each open command arrives as a link from another app and adds a tab at the end, the last
        // becoming current; the changelog tab comes first, as no version preference is saved.
        run("open https://example.net", "open video https://example.org/v.mp4");
        assertEquals(Arrays.asList("dr:updates", "https://example.org", "https://example.net", "https://example.org/v.mp4"), urls());
        assertEquals("https://example.org/v.mp4", text(R.id.search));
    }

    @Test
    public void widgetOpensABlankSearchTab() throws Exception {
        p.start("");
        // The widget's tab holds the search: page while the address bar stays empty.
        run("widget");
        assertEquals("search:", p.tab().getUrl());
        assertEquals("", text(R.id.search));
    }

    @Test
    public void addressBarLoadsWhatIsTypedAndClears() throws Exception {
        p.start("");
        run("type search example.com", "enter search");
        assertEquals("http://example.com", shadowOf(p.tab()).getLastLoadedUrl());
        run("type search something", "tap clear");
        assertEquals("", text(R.id.search));
    }

    @Test
    public void suggestionsShowTheCopiedLinkThenHistory() throws Exception {
        prefs().edit().putString("history", "{\"1\":{\"title\":\"Example\",\"url\":\"https://example.com\",\"icon\":\"\"},"
                + "\"2\":{\"title\":\"Other\",\"url\":\"https://other.org\",\"icon\":\"\"},\"3\":{\"url\":\"https://example.net\"}}").commit();
        p.start("");
        ((ClipboardManager) p.activity().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "https://copied.org"));
        // The link on the clipboard is offered first, then only history entries matching the typed
        // text, so the non-matching entry is left out.
        String out = run("type search exa");
        assertTrue(out, out.contains("suggestions:\n  0: [title] Link you copied [link] https://copied.org\n  1: [title] Example [link] https://example.com") && !out.contains("Other"));
        // Row 2 is the entry with no title; binding it into the holder that showed row 1 must
        // clear the old title, not keep it.
        assertEquals("", ((TextView) rebind(R.id.resultList, 1, 2).findViewById(R.id.title)).getText().toString());
        run("row resultList 1");
        assertEquals("https://example.com", shadowOf(p.tab()).getLastLoadedUrl());
    }

    @Test
    public void trackersGetABlankResponseAndAreRecorded() throws Exception {
        p.start("https://example.org");
        // A listed tracker host gets a stub body, while an ordinary resource gets null, which
        // leaves the WebView to load it itself.
        assertEquals("blank", Phone.body(p.fetch("https://www.google-analytics.com/analytics.js")));
        assertNull(p.fetch("https://example.org/style.css"));
        // Main.trackers holds one string per tab, at the tab's index in webViews, with a bullet
        // line for each blocked host.
        assertEquals("• www.google-analytics.com\n", Main.trackers.get(Main.hWebView.webViews.indexOf(p.tab())));
    }

    @Test
    public void gradeFollowsTheLoadedPage() throws Exception {
        p.start("http://example.org");
        // A plain-http page is graded C; the rating view keeps the grade's drawable id as its tag.
        run("load");
        assertEquals(R.drawable.rating_c, p.activity().findViewById(R.id.rating).getTag());
    }

    @Test
    public void dashboardShowsConnectionTrackersAndRating() throws Exception {
        p.start("https://example.org");
        // One blocked tracker on a secure page shows in the dashboard as a valid certificate, one
        // listed tracker and grade B.
        String out = run("fetch https://connect.facebook.net/sdk.js", "tap rating");
        assertEquals("Privacy Dashboard", text(R.id.hbTitle));
        assertTrue(out, out.contains("[title] Secure [desc] Connection contains a valid SSL certificate."));
        assertTrue(out, out.contains("[title] 1 Trackers Found & Blocked [desc] • connect.facebook.net"));
        assertTrue(out, out.contains("[icon] rating_b [title] Rated for the following:"));
    }

    @Test
    public void internalPagesAreServedByTheApp() throws Exception {
        p.start("https://example.org");
        // The search:, dr:updates and error: pages come from the app, and onion and I2P hosts get
        // a page naming the network they need.
        assertEquals(WebPages.search(), Phone.body(p.fetch("search:")));
        assertTrue(Phone.body(p.fetch("dr:updates")).contains("What's new in DeepRoot"));
        assertEquals(WebPages.torLink("http://abc.onion/"), Phone.body(p.fetch("http://abc.onion/")));
        assertEquals(WebPages.i2pLink("http://stats.i2p/"), Phone.body(p.fetch("http://stats.i2p/")));
        // A failed load moves the tab to error: plus the old URL, whose body is the error page for
        // that URL.
        run("fail");
        assertEquals("error:https://example.org", p.tab().getUrl());
        assertEquals(WebPages.error("https://example.org"), Phone.body(p.fetch(p.tab().getUrl())));
    }

    @Test
    public void historySavesPagesAndOpensAndDeletesThem() throws Exception {
        p.start("https://example.org");
        run("load Example Domain");
        JSONObject history = new JSONObject(prefs().getString("history", ""));
        JSONObject entry = history.getJSONObject(history.keys().next());
        // The stored icon name is the host without its dots plus .png.
        assertEquals("Example Domain https://example.org exampleorg.png", entry.getString("title") + " " + entry.getString("url") + " " + entry.getString("icon"));
        String out = run("tap options", "tap history");
        assertTrue(out, out.contains("panel: History\n  0: [icon] ic_launcher [title] Example Domain [desc] https://example.org"));
        // Opening a history row adds a new tab rather than reusing the current one.
        run("row hbList 0");
        assertEquals(3, urls().size());
        // Swiping a row away deletes the entry, leaving an empty JSON object.
        run("tap options", "tap history", "swipe hbList 0");
        assertEquals("{}", prefs().getString("history", ""));
    }

    @Test
    public void bookmarksToggleListOpenAndDelete() throws Exception {
        p.start("https://example.org");
        // Tapping favorite twice adds then removes the bookmark, so the store is empty again.
        run("load Example", "icon", "tap options", "tap favorite", "tap favorite");
        assertEquals("{}", prefs().getString("bookmarks", ""));
        String out = run("tap favorite", "tap bookmarks");
        // After the icon command the bookmark row shows a picture, where the history test's row
        // shows the launcher icon.
        assertTrue(out, out.contains("panel: Bookmarks\n  0: [icon] picture [title] Example [desc] https://example.org"));
        run("row hbList 0");
        assertEquals(3, urls().size());
        run("tap options", "tap bookmarks", "swipe hbList 0");
        assertEquals("{}", prefs().getString("bookmarks", ""));
    }

    @Test
    public void optionsMenuNavigatesAndOpensTabs() throws Exception {
        p.start("https://example.org");
        run("load");
        p.tab().loadUrl("https://example.org/b");
        run("load");
        // With a second page loaded the menu shows back1 for its back item; after going back it
        // shows next1 for forward.
        assertTrue(run("tap options").contains("[back] back1"));
        run("tap back");
        assertEquals("https://example.org", p.tab().getUrl());
        assertTrue(run("tap options").contains("[next] next1"));
        run("tap reload");
        assertEquals(1, shadowOf(p.tab()).getReloadInvocations());
        run("tap options", "tap sethome", "tap options", "tap desktop");
        // Set home saves the current page as the home page; desktop mode shows as checked, and
        // turning it off brings back the default user agent.
        assertEquals("https://example.org", prefs().getString("homepage", ""));
        assertTrue(run("tap options").contains("[deskcheck] check1"));
        run("tap desktop");
        assertEquals(WebSettings.getDefaultUserAgent(p.activity()), p.tab().getSettings().getUserAgentString());
        run("tap options", "tap newIncognito");
        // New incognito opens a tab that is listed in incognitos and becomes current.
        assertTrue(Main.hWebView.incognitos.contains(p.tab()));
        run("tap options", "tap newTab");
        // The fourth tab is the plain new tab, after the changelog, start and incognito tabs.
        assertEquals(4, urls().size());
    }

    @Test
    public void tabsPanelSwitchesClosesAndBurnsTabs() throws Exception {
        p.start("https://example.org");
        run("tap options", "tap newIncognito", "tap tabs");
        assertTrue(shown(R.id.tabsView));
        // Tapping tabsPage leaves a file named 1.jpg in the .DeepRoot cache folder.
        run("tap tabsPage");
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), ".DeepRoot/1.jpg").exists());
        // Picking row 0 hides the panel and switches to the changelog tab.
        run("row tabsList 0");
        assertFalse(shown(R.id.tabsView));
        assertEquals("dr:updates", p.tab().getUrl());
        run("tap tabs", "swipe tabsList 0");
        // Swiping row 0 closes the changelog tab; the incognito tab had opened on the default home
        // page.
        assertEquals(Arrays.asList("https://example.org", "https://duckduckgo.com"), urls());
        run("tap fire");
        // Fire leaves a single home-page tab, and the per-tab tracker list shrinks to match it.
        assertEquals(Arrays.asList("https://duckduckgo.com"), urls());
        assertEquals(1, Main.trackers.size());
    }

    @Test
    public void backClosesPanelsThenGoesBackThenClosesTheTab() throws Exception {
        p.start("https://example.org");
        // Back first closes an open tabs panel or dashboard before touching the page.
        run("tap tabs", "back");
        assertFalse(shown(R.id.tabsView));
        run("tap rating", "back");
        assertFalse(shown(R.id.hbView));
        run("load");
        p.tab().loadUrl("https://example.org/b");
        run("load", "back");
        assertEquals("https://example.org", p.tab().getUrl());
        // With no page to go back to, back only warns, and a second back closes the tab.
        assertTrue(run("back").contains("toast: Press again to close tab."));
        run("back");
        assertEquals(Arrays.asList("dr:updates"), urls());
    }

    @Test
    public void sessionComesBackWithoutIncognitoTabs() throws Exception {
        prefs().edit().putInt("version", 1).commit();
        p.start("https://a.org");
        // After a restart the incognito tab is gone, while the tab opened from another app is kept
        // and stays current.
        run("tap options", "tap newIncognito", "open https://b.org", "restart");
        assertEquals(Arrays.asList("https://a.org", "https://b.org"), urls());
        assertEquals("https://b.org", p.tab().getUrl());
    }

    @Test
    public void settingsRowsDoTheirWork() throws Exception {
        p.start("https://example.org");
        run("load Example", "tap options", "tap settings");
        // A holder rebound from row 1 to row 10 must act as row 10 when clicked, so the history,
        // which row 1 clears, is kept.
        rebind(R.id.hbList, 1, 10).performClick();
        assertTrue(prefs().getString("history", "").contains("example.org"));
        run("row hbList 1");
        assertEquals("{}", prefs().getString("history", ""));
        run("row hbList 2");
        assertTrue(shadowOf(p.tab()).wasClearCacheCalled());
        // Row 2 cleared the cache; row 3 opens the custom proxy dialog, whose save stores host,
        // HTTP port and SOCKS port.
        run("row hbList 3", "type host 10.0.0.1", "type port 8080", "type socksPort 1080", "tap save");
        assertEquals("10.0.0.1 8080 1080", prefs().getString("cProxyHost", "") + " " + prefs().getString("cProxyPort", "") + " " + prefs().getString("cProxySPort", ""));
        // Row 4 turns JavaScript off both in the preferences and on the open tab.
        run("row hbList 4");
        assertFalse(prefs().getBoolean("javascript", true));
        assertFalse(p.tab().getSettings().getJavaScriptEnabled());
        // Row 7 sends a view intent for the app's own store page to another app.
        assertTrue(run("row hbList 7").contains("intent to another app: android.intent.action.VIEW market://details?id=zenrevan.org.deeproot"));
        // Row 9 opens a chooser whose text carries the app version, and row 10 shows the build.
        String out = run("row hbList 9");
        assertTrue(out, out.contains("intent to another app: android.intent.action.CHOOSER") && out.contains("App Version: 1.0"));
        assertTrue(run("row hbList 10").contains("[title] Version [desc] Build: 1.0"));
        // Row 6 loads a fixed payment page in the current tab.
        run("row hbList 6");
        assertEquals("https://www.paypal.me/example", p.tab().getUrl());
    }

    @Test
    public void longPressMenusOpenSaveAndCopy() throws Exception {
        p.start("https://example.org");
        // Viewing an image from its long-press menu opens it in a new incognito tab.
        run("long image https://example.org/cat.png", "tap iviewimg");
        assertTrue(Main.hWebView.incognitos.contains(p.tab()));
        assertEquals("https://example.org/cat.png", p.tab().getUrl());
        // The opent item on a linked image leaves the current tab holding the linked URL.
        run("long imagelink https://example.org/a.png", "tap opent");
        assertEquals("https://example.org/a.png", p.tab().getUrl());
        // Copying a link shows a toast and puts the URL on the clipboard.
        assertTrue(run("long link https://example.org/page", "tap copyurl").contains("toast: Url Copied"));
        ClipboardManager clipboard = (ClipboardManager) p.activity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.org/page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void downloadsAskForStorageThenGoToTheDownloadManager() throws Exception {
        p.start("https://example.org");
        // A download first asks for storage permission and only after the grant reaches the
        // download manager, saved under Download with the last path segment, query included, as
        // its name.
        assertTrue(run("download https://example.org/files/a.zip?x=1").contains("permission asked"));
        String out = run("grant");
        assertTrue(out, out.contains("download manager: https://example.org/files/a.zip?x=1 -> file:") && out.contains("/Download/a.zip?x=1"));
        assertTrue(run("downloaded").contains("toast: Download Completed"));
    }

    @Test
    public void untrustedCertificatesAskOnceAndLowerTheGrade() throws Exception {
        p.start("https://self-signed.example");
        // The first certificate error asks; after proceeding, the same host proceeds again without
        // a dialog.
        assertTrue(run("ssl").contains("[proceed] Proceed"));
        assertTrue(run("tap proceed").contains("the app proceeds"));
        String out = run("ssl");
        assertTrue(out, out.contains("the app proceeds") && !out.contains("dialog:"));
        // An accepted bad certificate grades the page F and shows in the dashboard as invalid.
        assertEquals(R.drawable.rating_f, p.activity().findViewById(R.id.rating).getTag());
        assertTrue(run("tap rating").contains("Connection contains an invalid SSL certificate."));
        // An expired certificate is cancelled even on the host already accepted.
        assertTrue(run("back", "ssl expired").contains("the app cancels the load"));
    }

    @Test
    public void pageAlertsWindowsAndUploadsReachThePage() throws Exception {
        p.start("https://example.org");
        // A page alert shows its text in a dialog; a popup window is handed back to the page as a
        // new tab.
        assertTrue(run("alert Hello").contains("[text] Hello"));
        assertTrue(run("back", "popup https://example.org/new").contains("handed to the page, a new tab on https://example.org/new"));
        Uri file = Uri.fromFile(new File("upload.txt").getAbsoluteFile());
        // A picked file reaches the page's chooser callback as a one-element URI array, and a
        // cancelled pick as null.
        assertTrue(run("upload", "pick upload.txt").contains("file chooser gets [" + file + "]"));
        assertTrue(run("upload", "pick cancel").contains("file chooser gets null"));
        // A popup with no URL, then typing and back, still leaves the tabs panel able to open.
        run("popup", "type search a", "back", "tap tabs");
        assertTrue(shown(R.id.tabsView));
    }

    @Test
    public void fullScreenVideoShowsAndBackLeavesIt() throws Exception {
        p.start("https://example.org");
        // Full-screen video shows the custom view in place of the root layout; back restores the
        // layout and ends custom view mode.
        run("fullscreen");
        assertTrue(shown(R.id.parentCustomView));
        assertFalse(shown(R.id.rootLayout));
        assertTrue(run("back").contains("the video leaves full screen"));
        assertTrue(shown(R.id.rootLayout));
        assertFalse(webChromeClient.inCustomView());
    }

    @Test
    public void progressFollowsTheTabAndIconsAreSaved() throws Exception {
        p.start("https://example.org");
        WebChromeClient chrome = shadowOf(p.tab()).getWebChromeClient();
        // The progress bar follows the progress reported for the current tab.
        chrome.onProgressChanged(p.tab(), 40);
        assertEquals(40, ((ProgressBar) p.activity().findViewById(R.id.progressBar)).getProgress());
        run("icon", "tap options", "tap newIncognito", "icon");
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), ".DeepRoot");
        // A normal tab's icon is saved to the cache folder, while the incognito tab's icon is not.
        assertTrue(new File(cache, "exampleorg.png").exists());
        assertFalse(new File(cache, "duckduckgocom.png").exists());
    }

    @Test
    public void torRoutesRequestsThroughOrbotsSocksPort() throws Exception {
        // The server's body shows whether the app's client fetched the request.
        serve(8374, "through Tor");
        p.start("https://example.org");
        // Without Orbot installed, tapping Tor sends the user to its store page.
        assertTrue(run("tap options", "tap tor").contains("market://details?id=org.torproject.android"));
        assertTrue(run("install orbot", "tap options", "tap tor").contains("toast: Tor has started!"));
        // Once on, proxy 2 is set and even a plain local request is fetched by the app's client
        // and answered by the server.
        assertEquals(2, Main.proxy);
        assertEquals("through Tor", Phone.body(p.fetch("http://127.0.0.1:8374/")));
        run("tap options", "tap tor");
        // Tapping Tor again turns routing off, and after a restart it starts again.
        assertEquals(0, Main.proxy);
        assertTrue(run("restart", "tap options", "tap tor").contains("toast: Tor has started!"));
    }

    @Test
    public void i2pRoutesTheWebViewsThroughItsProxy() throws Exception {
        p.start("https://example.org");
        assertTrue(run("tap options", "tap i2p").contains("market://details?id=net.i2p.android"));
        assertTrue(run("install i2p", "tap options", "tap i2p").contains("toast: I2P has started!"));
        // I2P sets proxy 10 and points the HTTP proxy properties at the I2P proxy, with no SOCKS
        // property.
        assertEquals(10, Main.proxy);
        assertEquals("127.0.0.1:4444", System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort"));
        assertNull(System.getProperty("socksProxyHost"));
        // An I2P host gets null from the client, so the web view loads it itself.
        assertNull(p.fetch("http://stats.i2p/"));
        assertTrue(run("tap options", "tap i2p").contains("toast: I2P is disabled!"));
        // Turning I2P off leaves the HTTP proxy host empty.
        assertEquals("", System.getProperty("http.proxyHost"));
        run("tap options", "tap i2p", "install orbot", "tap options", "tap tor");
        // Turning Tor on while I2P is on also clears the HTTP proxy host.
        assertEquals("", System.getProperty("http.proxyHost"));
    }

    @Test
    public void customProxyUsesTheSavedSettings() throws Exception {
        p.start("https://example.org");
        // With no custom proxy saved the toggle only shows a toast and keeps routing off.
        assertTrue(run("tap options", "tap customProxy").contains("toast: Custom Proxy updates enabling!"));
        assertEquals(0, Main.proxy);
        prefs().edit().putString("cProxyHost", "127.0.0.1").putString("cProxyPort", "8118").putString("cProxySPort", "1080").commit();
        assertTrue(run("tap options", "tap customProxy").contains("toast: Custom Proxy has started!"));
        // With host and both ports saved, proxy 30 is set and both the HTTP and SOCKS properties
        // point at them.
        assertEquals(30, Main.proxy);
        assertEquals("127.0.0.1:8118 127.0.0.1:1080", System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort")
                + " " + System.getProperty("socksProxyHost") + ":" + System.getProperty("socksProxyPort"));
    }

    @Test
    public void launchTellsOfANewerRelease() throws Exception {
        // The server reports versionCode 2, above the installed one, so the launch shows the
        // update toast; RulesTest checks that 1 stays quiet.
        serve(8373, "2\n");
        p.start("");
        assertEquals("Update available!", Phone.toast());
    }
}
