package zenrevan.org.deeproot.Handlers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;

import zenrevan.org.deeproot.R;

/**
 * Loads a saved favicon off the UI thread. The ImageView tag holds the icon file's path.
 */
public class LoadImage extends AsyncTask<Object, Void, Bitmap> {
	private ImageView imv;
	private String path;

	public LoadImage(ImageView imv) {
		this.imv = imv;
		path = imv.getTag().toString();
	}

	@Override
	protected Bitmap doInBackground(Object... arg0) {
		try {
			File file = new File(path);
			if (file.exists()) {
				return BitmapFactory.decodeFile(file.getPath());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// The view may have been rebound to another row meanwhile, and stale results are dropped.
		if (!imv.getTag().toString().equals(path)) return;
		if (bitmap == null)
			imv.setImageResource(R.mipmap.ic_launcher);
		else
			imv.setImageBitmap(bitmap);
	}
}
