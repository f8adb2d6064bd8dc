/*
 * Builds a thumbnail for one tab in the background and shows it in an ImageView. The view's tag
 * holds the tab's index in TabsList.wvs. A tab tagged "Reload" gets its saved JPEG from the cache
 * folder, and any other tab is cropped from its drawing cache. onPostExecute shows the result, or
 * a placeholder if there is none, and saves the thumbnails of non-incognito tabs under that index.
 */
package zenrevan.org.deeproot.Handlers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import zenrevan.org.deeproot.R;

import static zenrevan.org.deeproot.Main.activity;
import static zenrevan.org.deeproot.Main.hWebView;
import static zenrevan.org.deeproot.TabsList.wvs;

public class LoadTabImage extends AsyncTask<Object, Void, Bitmap> {
	/**
	 * Thumbnails are stored here as <index>.jpg.
	 */
	private File cachePath = new File(activity.getCacheDir(), ".DeepRoot");
	private ImageView imv;
	private String path;

	public LoadTabImage(ImageView imv) {
		this.imv = imv;
		// The tag is read now so onPostExecute can tell whether the view has since been given to
		// another tab.
		path = imv.getTag().toString();
	}

	@Override
	protected Bitmap doInBackground(Object... arg0) {
		try {
			Bitmap bitmap = null;
			try {
				if (wvs.get(Integer.parseInt(path)).getTag() != null && wvs.get(Integer.parseInt(path)).getTag().equals("Reload")) {
					File file = new File(cachePath + "/" + path + ".jpg");
					if (file.exists()) {
						bitmap = BitmapFactory.decodeFile(file.getPath());
					}
				} else {
					Bitmap drawingCache = wvs.get(Integer.parseInt(path)).getDrawingCache();
					Bitmap scaledBM;
					// Landscape captures are scaled to a height of two thirds of their width;
					// others keep their top part, so 720x1280 becomes 720x480.
					if (drawingCache.getHeight() < drawingCache.getWidth()) {
						scaledBM = Bitmap.createScaledBitmap(drawingCache, drawingCache.getWidth(), (drawingCache.getWidth() / 3 * 2), false);
						bitmap = Bitmap.createBitmap(scaledBM, 0, 0, scaledBM.getWidth(), (scaledBM.getWidth() / 3) * 2);
					} else {
						bitmap = Bitmap.createBitmap(drawingCache, 0, 0, drawingCache.getWidth(), (drawingCache.getWidth() / 3) * 2);
					}
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// Drops the result if the view now belongs to another tab.
		if (!imv.getTag().toString().equals(path)) return;
		if (bitmap == null || imv == null)
			imv.setImageResource(R.drawable.screenshot);
		else {
			imv.setImageBitmap(bitmap);
			if (!hWebView.incognitos.contains(wvs.get(Integer.parseInt(path)))) {
				try {
					cachePath.mkdirs();
					FileOutputStream out = new FileOutputStream(cachePath + "/" + path + ".jpg");
					// Saved at JPEG quality 10.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 10, out);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
