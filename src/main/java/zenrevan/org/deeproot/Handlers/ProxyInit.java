/*
 * Toggles how the web views reach the network: directly, through Tor via NetCipher's OrbotHelper,
 * through a local I2P proxy, or through a proxy taken from the preferences. The active mode lives
 * in the shared Main.proxy integer, where 0 is off, 1 is Tor starting, 2 is Tor ready, 10 is I2P
 * and 30 is custom. Each toggle first checks for any mode above 0 and turns it off. Otherwise it
 * turns its own mode on and shows the proxyStatus button with a matching icon.
 */
package zenrevan.org.deeproot.Handlers;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import info.guardianproject.netcipher.proxy.OrbotHelper;
import info.guardianproject.netcipher.proxy.StatusCallback;

import zenrevan.org.deeproot.R;

import static zenrevan.org.deeproot.Main.activity;
import static zenrevan.org.deeproot.Main.proxy;
import static zenrevan.org.deeproot.Main.sharedPref;

public class ProxyInit {
	/**
	 * Built on the first onEnabled; once it exists, a later onEnabled marks Tor as ready.
	 */
	public StrongBuild strongBuild;

	public void toggleTor() {
		if (proxy > 0) {
			// I2P and the custom proxy route the web views, so they are reset as well.
			try {
				WebkitProxy.resetProxy();
			} catch (Exception e) {
				e.printStackTrace();
			}
			proxy = 0;
			ImageButton torStatus = activity.findViewById(R.id.proxyStatus);
			torStatus.setVisibility(View.GONE);
		} else {
			// When Orbot is already running and this process has had its status, whose callbacks
			// are still registered, only a start request is sent; they answer it.
			if (OrbotHelper.isOrbotRunning(activity) && StrongBuild.okHttpClient != null) {
				OrbotHelper.requestStartTor(activity);
			} else {
				OrbotHelper orbotHelper = OrbotHelper.get(activity);
				// Waits up to 60 seconds for a status before onStatusTimeout fires.
				orbotHelper.statusTimeout(60000).addStatusCallback(new StatusCallback() {
					@Override
					public void onEnabled(Intent intent) {
						proxy = 1;
						// The first onEnabled only sets 1 and builds StrongBuild, with no status
						// icon; later ones set 2 and show the Tor icon.
						if (strongBuild == null) {
							strongBuild = new StrongBuild();
						} else {
							proxy = 2;
							ImageButton torStatus = activity.findViewById(R.id.proxyStatus);
							torStatus.setBackgroundResource(R.drawable.torcheck1);
							torStatus.setVisibility(View.VISIBLE);
							Functions.makeToast("Tor has started!");
						}
					}

					@Override
					public void onStarting() {
						proxy = 1;
					}

					@Override
					public void onStopping() {
						proxy = 0;
						ImageButton torStatus = activity.findViewById(R.id.proxyStatus);
						torStatus.setVisibility(View.GONE);
						Functions.makeToast("Tor is stopping!");
					}

					@Override
					public void onDisabled() {
						// Announces the stop only if a mode was on.
						if (proxy > 0) {
							Functions.makeToast("Tor is disabled!");
						}
						ImageButton torStatus = activity.findViewById(R.id.proxyStatus);
						torStatus.setVisibility(View.GONE);
						proxy = 0;
					}

					@Override
					public void onStatusTimeout() {
						proxy = 0;
						ImageButton torStatus = activity.findViewById(R.id.proxyStatus);
						torStatus.setVisibility(View.GONE);
						Functions.makeToast("Tor timed out!");
					}

					@Override
					public void onNotYetInstalled() {
						proxy = 0;
						ImageButton torStatus = activity.findViewById(R.id.proxyStatus);
						torStatus.setVisibility(View.GONE);
					}
				}).init();
			}
		}
	}

	public void toggleI2p() {
		if (proxy > 0) {
			try {
				WebkitProxy.resetProxy();
				// The mode is cleared only after the reset succeeds; on failure proxy keeps its
				// value and the icon stays.
				proxy = 0;
				ImageButton i2pStatus = activity.findViewById(R.id.proxyStatus);
				i2pStatus.setVisibility(View.GONE);
				Functions.makeToast("I2P is disabled!");
			} catch (Exception e) {
				e.printStackTrace();
				Functions.makeToast("I2P updates disabling!");
			}
		} else {
			try {
				// I2P is reached through a proxy on local port 4444; proxy becomes 10 only if this
				// call does not throw.
				WebkitProxy.setProxy("127.0.0.1", "4444", "");
				proxy = 10;
				ImageButton i2pStatus = activity.findViewById(R.id.proxyStatus);
				i2pStatus.setBackgroundResource(R.drawable.i2pcheck1);
				i2pStatus.setVisibility(View.VISIBLE);
				Functions.makeToast("I2P has started!");
			} catch (Exception e) {
				e.printStackTrace();
				Functions.makeToast("I2P updates enabling!");
			}
		}
	}

	public void toggleCustomProxy() {
		if (proxy > 0) {
			try {
				WebkitProxy.resetProxy();
				proxy = 0;
				ImageButton cProxyStatus = activity.findViewById(R.id.proxyStatus);
				cProxyStatus.setVisibility(View.GONE);
				Functions.makeToast("Custom Proxy is disabled!");
			} catch (Exception e) {
				e.printStackTrace();
				Functions.makeToast("Custom Proxy updates disabling!");
			}
		} else {
			try {
				// Host, port and cProxySPort come from the preferences, each defaulting to an
				// empty string; proxy becomes 30 only once setProxy returns.
				WebkitProxy.setProxy(sharedPref.getString("cProxyHost", ""), sharedPref.getString("cProxyPort", ""), sharedPref.getString("cProxySPort", ""));
				proxy = 30;
				ImageButton cProxyStatus = activity.findViewById(R.id.proxyStatus);
				cProxyStatus.setBackgroundResource(R.drawable.proxycheck1);
				cProxyStatus.setVisibility(View.VISIBLE);
				Functions.makeToast("Custom Proxy has started!");
			} catch (Exception e) {
				e.printStackTrace();
				Functions.makeToast("Custom Proxy updates enabling!");
			}
		}
	}
}
