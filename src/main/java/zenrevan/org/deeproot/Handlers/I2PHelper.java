/*
 * Reports whether the net.i2p.android package is installed: getPackageInfo throws when it is
 * absent, which returns false.
 */
package zenrevan.org.deeproot.Handlers;

import android.app.Activity;
import android.content.pm.PackageManager;

public class I2PHelper {
	public static boolean isI2PInstalled(Activity activity) {
		PackageManager pManager = activity.getPackageManager();
		try {
			pManager.getPackageInfo("net.i2p.android", 0);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

}
