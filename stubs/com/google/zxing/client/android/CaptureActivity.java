package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;

import com.google.zxing.Result;

/**
 * Stand-in for the ZXing Barcode Scanner's camera screen, which no registry serves and which needs
 * a camera. The camera would call handleDecode with what it read.
 */
public class CaptureActivity extends Activity {

	public void handleDecode(Result rawResult, Bitmap barcode) {
	}
}
