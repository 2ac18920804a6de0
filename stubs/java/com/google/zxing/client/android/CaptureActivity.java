// Stand-in for zxing's Android CaptureActivity (the camera barcode scanner screen), which is not a
// published library. There is no camera here: decoded text reaches the subclass only through
// onScanned(CharSequence), called by whoever has the text (e.g. a test).
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of a scanner screen. Subclasses set their own content view after super.onCreate.
 */
public class CaptureActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Called with each decoded text. Does nothing here; subclasses override it.
	 */
	public void onScanned(CharSequence resultString) {
	}

	/**
	 * The scanner would resume decoding after delayMS; without a camera there is nothing to
	 * restart, so this does nothing.
	 */
	public void restartPreviewAfterDelay(long delayMS) {
	}
}
