/*
 * Keeps each decoded barcode's text in a static field, which HomeActivity reads and clears once
 * this screen returns.
 */
package com.dorravan.studentbook;

import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;

public class ScannerActivity extends CaptureActivity {
	
	public static String scanned_isbn;
	
	public void handleDecode(Result rawResult, Bitmap barcode) {
		scanned_isbn = rawResult.getText();
		setResult(0);
		finish();
	}
}
