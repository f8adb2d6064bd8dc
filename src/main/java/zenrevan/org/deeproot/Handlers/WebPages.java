/*
 * Builds the app's own HTML pages as strings: each public method wraps a body in page(), which
 * adds a mobile viewport, a title and dark colours.
 */
package zenrevan.org.deeproot.Handlers;

import android.text.TextUtils;

/**
 * The app's own pages, which webViewClient serves as text/html.
 */
public class WebPages {
	public static String error(String url) {
		// The URL is HTML-escaped both as text and inside the href, so quotes or angle brackets in
		// it stay text.
		return page("Page not available", "<h2>This page could not be loaded</h2><p>" + TextUtils.htmlEncode(url) + "</p><p><a href=\"" + TextUtils.htmlEncode(url) + "\">Try again</a></p>");
	}

	public static String search() {
		return page("New tab", "");
	}

	public static String torLink(String url) {
		return needs("Tor", url);
	}

	public static String i2pLink(String url) {
		return needs("I2P", url);
	}

	/**
	 * Shared by torLink and i2pLink; only the network name differs.
	 */
	private static String needs(String network, String url) {
		return page(network + " needed", "<h2>This address needs " + network + "</h2><p>" + TextUtils.htmlEncode(url) + " can only be reached over " + network + ". Turn " + network + " on from the options menu, then <a href=\"" + TextUtils.htmlEncode(url) + "\">try again</a>.</p>");
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + title + "</title></head>"
				+ "<body style=\"background:#303030;color:#ffffff;font-family:sans-serif\">" + body + "</body></html>";
	}
}
