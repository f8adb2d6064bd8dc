package zenrevan.org.deeproot.Handlers;

import android.os.AsyncTask;

import java.net.URL;
import java.util.Scanner;

import zenrevan.org.deeproot.R;

import static zenrevan.org.deeproot.Main.activity;

/**
 * Release check: reads the newest versionCode, as plain text, from the release server and tells
 * the user when it is above the installed one.
 */
public class Update extends AsyncTask<Void, Void, Boolean> {
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			Scanner scanner = new Scanner(new URL(activity.getString(R.string.update_url)).openStream());
			int newest = Integer.parseInt(scanner.nextLine().trim());
			scanner.close();
			return newest > activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean available) {
		if (available) Functions.makeToast("Update available!");
	}
}
