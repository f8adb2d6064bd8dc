/*
 * Creates and switches the browser's tabs and hands page downloads to the system download manager.
 * createWebView adds a NestedWebView to the root layout and records it in webViews and in either
 * the incognito lists or recents. It also appends a matching empty entry to the shared trackers
 * list, hides the previous tab, then configures and loads the new one before calling tabSleep.
 * tabSleep resumes the current and recently added tabs of that mode, pauses the rest and has
 * Functions.findRating grade the current tab.
 */
package zenrevan.org.deeproot.Handlers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import zenrevan.org.deeproot.R;

import static zenrevan.org.deeproot.Main.activity;
import static zenrevan.org.deeproot.Main.downloadUrl;
import static zenrevan.org.deeproot.Main.sharedPref;
import static zenrevan.org.deeproot.Main.trackers;

public class HWebView {
	/**
	 * Every tab in creation order, normal and incognito alike; a tab's index here is also its
	 * index in Main.trackers.
	 */
	public ArrayList<WebView> webViews = new ArrayList<WebView>();
	/**
	 * The tab on screen; createWebView hides the previous one when it replaces this.
	 */
	public WebView wv;
	public boolean incog;
	public ArrayList<WebView> incognitos = new ArrayList<WebView>();
	/**
	 * Normal tabs in the order they were added; tabSleep treats the last three entries as recent.
	 * irecents does the same for incognito tabs.
	 */
	public ArrayList<WebView> recents = new ArrayList<WebView>();
	public ArrayList<WebView> irecents = new ArrayList<WebView>();

	@SuppressLint({"WrongViewCast", "SetJavaScriptEnabled"})
	public void createWebView(String url, boolean incognito) {
		AppBarLayout appBarLayout = activity.findViewById(R.id.appBar);
		appBarLayout.setExpanded(true);
		SearchEditText search = activity.findViewById(R.id.search);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);

		NestedWebView wv = new NestedWebView(activity);
		wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		CoordinatorLayout coorLayout = activity.findViewById(R.id.rootLayout);
		coorLayout.addView(wv);
		// The params are read back after addView because CoordinatorLayout converts them to its
		// own LayoutParams on add; that makes the cast work and lets ScrollingViewBehavior place
		// the page below the app bar.
		CoordinatorLayout.LayoutParams coorLp = (CoordinatorLayout.LayoutParams) wv.getLayoutParams();
		AppBarLayout.ScrollingViewBehavior behavior = new AppBarLayout.ScrollingViewBehavior();
		coorLp.setBehavior(behavior);
		wv.setLayoutParams(coorLp);

		Button tabs = activity.findViewById(R.id.tabs);
		Button tabsPage = activity.findViewById(R.id.tabsPage);
		Button incognitoPage = activity.findViewById(R.id.incognitoPage);

		incog = incognito;
		if (incog) {
			incognitos.add(wv);
			irecents.add(wv);
			// CookieManager is one instance for the whole process, so this turns cookies off for
			// every tab until a normal tab is created and turns them back on.
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(false);

			WebSettings webSettings = wv.getSettings();
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			wv.getSettings().setAppCacheEnabled(false);
			wv.clearHistory();
			wv.clearCache(true);
			wv.clearFormData();
			wv.getSettings().setSavePassword(false);
			wv.getSettings().setSaveFormData(false);

			tabs.setText(incognitos.size() + "");
			tabsPage.setBackgroundResource(R.drawable.tabs_icon);
			incognitoPage.setBackgroundResource(R.drawable.incognito_icon1);
		} else {
			recents.add(wv);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);

			// Counts normal tabs including the new one, which webViews does not hold yet; with 2
			// normal and 1 incognito tab open this gives 3 - 1 + 1 = 3.
			tabs.setText((webViews.size() - incognitos.size() + 1) + "");
			tabsPage.setBackgroundResource(R.drawable.tabs_icon1);
			incognitoPage.setBackgroundResource(R.drawable.incognito_icon);
		}
		// Added in step with webViews so both lists share indexes; findRating looks trackers up by
		// webViews.indexOf.
		trackers.add("");
		webViews.add(wv);
		if (this.wv != null) this.wv.setVisibility(View.GONE);
		this.wv = wv;

		activity.registerForContextMenu(wv);
		wv.setWebViewClient(new webViewClient());
		wv.setWebChromeClient(new webChromeClient(wv));

		// JavaScript follows the javascript preference, on by default.
		if (sharedPref.getBoolean("javascript", true))
			wv.getSettings().setJavaScriptEnabled(true);
		else
			wv.getSettings().setJavaScriptEnabled(false);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setDisplayZoomControls(false);
		wv.getSettings().setAllowFileAccess(true);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wv.getSettings().setSupportMultipleWindows(true);
		wv.getSettings().setGeolocationEnabled(true);
		wv.getSettings().setDomStorageEnabled(true);
		wv.setDrawingCacheEnabled(true);
		wv.getSettings().setPluginState(PluginState.ON);

		wv.loadUrl(url);
		wv.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				try {
					downloadFile(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Runs after this.wv points at the new tab, so that tab is the one resumed and graded.
		tabSleep();
	}

	/**
	 * For the current tab's mode, resumes the current tab and any tab among the last three entries
	 * of its recents list, and pauses earlier ones; with five normal recents, positions 0 and 1
	 * pause. In normal mode the loop also visits incognito tabs, whose indexOf is -1, so they
	 * pause once recents holds three or more.
	 */
	public void tabSleep() {
		if (incognitos.contains(wv)) {
			for (WebView webView : incognitos) {
				if (webView == this.wv)
					webView.onResume();
				else if (irecents.indexOf(webView) < (irecents.size() - 3))
					webView.onPause();
				else
					webView.onResume();
			}
		} else {
			for (WebView webView : webViews) {
				if (webView == this.wv)
					webView.onResume();
				else if (recents.indexOf(webView) < (recents.size() - 3))
					webView.onPause();
				else
					webView.onResume();
			}
		}
		Functions.findRating(wv);
	}

	public void downloadFile(String url) {
		// Without storage permission nothing is downloaded here; the URL waits in Main.downloadUrl
		// while permission is requested with request code 1.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			downloadUrl = url;
			ActivityCompat.requestPermissions(activity, new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		} else {
			try {
				File directory = new File(Environment.getExternalStorageDirectory() + "/Download");
				if (!directory.exists()) directory.mkdirs();
				DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
				Uri downloadUrl = Uri.parse(url);
				DownloadManager.Request request = new DownloadManager.Request(downloadUrl);
				String file = new URL(url).getFile();
				// Allowed over Wi-Fi or mobile data, but not while roaming.
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
						.setAllowedOverRoaming(false)
						.setTitle(file.substring(file.lastIndexOf('/') + 1))
						.setDescription("Download from DeepRoot.")
						.setDestinationInExternalPublicDir("/Download", file.substring(file.lastIndexOf('/') + 1));
				final long downloadID = manager.enqueue(request);
				BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
						// The receiver fires for every completed download, so it compares ids and
						// toasts only for its own, then goes.
						if (downloadID == id) {
							Functions.makeToast("Download Completed");
							context.unregisterReceiver(this);
						}
					}
				};
				// One receiver is registered on the activity for each download; it unregisters
				// itself once its own download completes.
				activity.registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
