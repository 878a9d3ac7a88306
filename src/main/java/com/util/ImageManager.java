package com.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.dorravan.studentbook.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches bitmaps in memory by URL and on disk by URL hash, and fetches misses on a background
 * thread.
 */
public class ImageManager {
	// Loader threads write it while the UI thread reads it
	private Map<String, Bitmap> imageMap = new ConcurrentHashMap<String, Bitmap>();
	private File cacheDir;

	/**
	 * Uses external storage when it is mounted, otherwise the app cache dir. The mkdirs result is
	 * not checked.
	 */
	public ImageManager(Context context) {
		// Find the dir where we store images to display
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			File sdDir = android.os.Environment.getExternalStorageDirectory();
			cacheDir = new File(sdDir, "data/studentbook");
		} else
			cacheDir = context.getCacheDir();

		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}
	
	/**
	 * A memory hit is set synchronously on the caller's thread. Each miss starts a new thread with
	 * its own image and view.
	 */
	public void displayImage(String url, ImageView imageView) {
		if (imageMap.containsKey(url))
			imageView.setImageBitmap(imageMap.get(url));
		else {
			new Thread(new ImageLoader(new ImageRef(url, imageView))).start();
		}
	}

	private class ImageRef {
		public String url;
		public ImageView imageView;

		public ImageRef(String u, ImageView i) {
			url = u;
			imageView = i;
		}
	}

	private class ImageLoader implements Runnable {
		private ImageRef imageToLoad;

		public ImageLoader(ImageRef ref) {
			imageToLoad = ref;
		}

		public void run() {
			if (imageToLoad != null) {
				Bitmap bmp = getBitmap(imageToLoad.url);
				// A failed load is not kept, so a later call for that URL fetches it again.
				if (bmp != null)
					imageMap.put(imageToLoad.url, bmp);
				Object tag = imageToLoad.imageView.getTag();
				// Make sure we have the right view - thread safety defender
				if (tag != null && ((String) tag).equals(imageToLoad.url)) {
					BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, imageToLoad.imageView);
					// The view's context must be an Activity, or this cast fails.
					Activity a = (Activity) imageToLoad.imageView.getContext();
					a.runOnUiThread(bmpDisplayer);
				}
			}
		}
	}

	private Bitmap getBitmap(String url) {

		// Is bitmap stored in cache directory?
		String filename = String.valueOf(url.hashCode());
		File f = new File(cacheDir, filename);
		Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
		if (bitmap != null)
			return bitmap;

		// It's not there, need to get from web and cache locally
		try {
			InputStream in = new URL(url).openConnection().getInputStream();
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			// PNG is lossless, so the quality value 80 is ignored. If decodeStream returned null,
			// writeFile's own catch absorbs the failure.
			writeFile(bitmap, f);

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return bitmap;
	}
	

	private class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;

		public BitmapDisplayer(Bitmap b, ImageView i) {
			bitmap = b;
			imageView = i;
		}

		/**
		 * Runs on the UI thread. A null bitmap shows the nocover placeholder instead.
		 */
		public void run() {
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageResource(R.drawable.nocover);
		}
	}
	
	
	private void writeFile(Bitmap bmp, File f) {
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try { if (out != null ) out.close(); }
			catch(Exception ex) {}
		}
	}

}
