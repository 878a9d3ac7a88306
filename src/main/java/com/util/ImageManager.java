package com.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.dorravan.studentbook.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Caches bitmaps in memory by URL and on disk by URL hash, and fetches misses on a background
 * thread.
 */
public class ImageManager {
	private HashMap<String, Bitmap> imageMap = new HashMap<String, Bitmap>();
	private File cacheDir;
	private ImageRef imageToLoad;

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
	 * A memory hit is set synchronously on the caller's thread. Each miss starts a new thread.
	 */
	public void displayImage(String url, ImageView imageView) {
		if (imageMap.containsKey(url))
			imageView.setImageBitmap(imageMap.get(url));
		else {
			imageToLoad = new ImageRef(url, imageView);
			new Thread(new ImageLoader()).start();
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
		public void run() {
			if (imageToLoad != null) {
				Bitmap bmp = getBitmap(imageToLoad.url);
				// A failed load is stored as null too. Later calls for that URL then set a null
				// bitmap without fetching again.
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
			bitmap = BitmapFactory.decodeStream(
					new URL(url).openConnection().getInputStream());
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
