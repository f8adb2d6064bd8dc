package zenrevan.org.deeproot.Handlers;

import zenrevan.org.deeproot.Main;

import static zenrevan.org.deeproot.Main.activity;
import static zenrevan.org.deeproot.Main.hWebView;

/**
 * Routes the web views through an HTTP proxy with NetCipher's WebkitProxy. A SOCKS port also
 * routes the app's own Java sockets.
 */
public class WebkitProxy {
	public static void setProxy(String host, String port, String socksPort) throws Exception {
		int httpPort = Integer.parseInt(port);
		String socks = socksPort.equals("") ? null : "" + Integer.parseInt(socksPort);
		info.guardianproject.netcipher.webkit.WebkitProxy.setProxy(Main.class.getName(), activity.getApplicationContext(), hWebView.wv, host, httpPort);
		// NetCipher also points Java's sockets at SOCKS port 9050 of the host; here only a given
		// SOCKS port does.
		clearSocksProxy();
		if (socks != null) {
			System.setProperty("socksProxyHost", host);
			System.setProperty("socksProxyPort", socks);
		}
	}

	public static void resetProxy() throws Exception {
		info.guardianproject.netcipher.webkit.WebkitProxy.resetProxy(Main.class.getName(), activity.getApplicationContext());
		clearSocksProxy();
	}

	private static void clearSocksProxy() {
		System.clearProperty("socksProxyHost");
		System.clearProperty("socksProxyPort");
	}
}
