/*
 * Subclasses the barcode scanner library's CaptureActivity without overriding anything, so all
 * scanning behaviour is inherited unchanged.
 */
package br.com.tormebex;

import com.journeyapps.barcodescanner.CaptureActivity;

public class AnyOrientationActivity extends CaptureActivity {
}
