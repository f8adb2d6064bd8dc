package zenrevan.org.deeproot.Handlers;

import java.net.InetSocketAddress;
import java.net.Proxy;

import info.guardianproject.netcipher.proxy.OrbotHelper;
import okhttp3.OkHttpClient;

import static zenrevan.org.deeproot.Main.activity;

/**
 * Builds the client that webViewClient fetches every request through while Tor is on (proxy 2):
 * OkHttp routed through Orbot's SOCKS proxy. Orbot is then asked for its status again, and its
 * answer turns routing on in ProxyInit's callback.
 */
public class StrongBuild {
	public static OkHttpClient okHttpClient;

	public StrongBuild() {
		okHttpClient = new OkHttpClient.Builder()
				.proxy(new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved(OrbotHelper.DEFAULT_PROXY_HOST, OrbotHelper.DEFAULT_PROXY_SOCKS_PORT)))
				.build();
		OrbotHelper.requestStartTor(activity);
	}
}
