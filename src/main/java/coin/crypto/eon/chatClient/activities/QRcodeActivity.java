/*
 * Starts the system camera app once per activity instance, passes the returned thumbnail to
 * ZXing's QR reader and finishes with the decoded text as its result. Callers take their request
 * ids from one counter held by the class.
 */
package coin.crypto.eon.chatClient.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Scans a QR code: takes a picture with the camera app, decodes it and returns the text in the
 * "QRcodeActivity.CAPTURE_QR" extra with RESULT_OK. Any failure returns RESULT_CANCELED.
 */
public class QRcodeActivity extends AppCompatActivity {
    /**
     * Request code that matches the camera result to this activity's own startActivityForResult
     * call.
     */
    private static final int CAPTURE_REQUEST = 1;

    /**
     * Static, so ids keep rising for every caller for the life of the process; the first call
     * returns 1.
     */
    private static int _lastScanRequestId = 0;

    /**
     * Each caller gets its own request id. Ids stay below 0xFFFF, as fragments require.
     */
    public static synchronized int GetScanRequestId() {
        return ++_lastScanRequestId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start, because after a recreation the camera request is already pending
        // and a second launch would open the camera again.
        if (savedInstanceState == null) {
            try {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE_REQUEST);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // No camera app is present; finishing without setResult gives the caller
                // RESULT_CANCELED.
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE_REQUEST) {
            // The "data" extra holds the small bitmap that the camera app returns when no output
            // URI was given.
            Bitmap bm = resultCode == RESULT_OK && data != null ? (Bitmap) data.getParcelableExtra("data") : null;
            String text = bm != null ? decode(bm) : null;
            // When nothing could be decoded no result is set, so the caller also sees
            // RESULT_CANCELED.
            if (text != null) {
                setResult(RESULT_OK, new Intent().putExtra("QRcodeActivity.CAPTURE_QR", text));
            }
            finish();
        }
    }

    private String decode(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        // One ARGB int per pixel, read row by row with a stride equal to the width; a 160x120
        // picture fills 19200 ints.
        int[] pixels = new int[width * height];
        bm.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // HybridBinarizer turns the luminance values into black and white by local thresholds
            // before QRCodeReader looks for the code.
            BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            return new QRCodeReader().decode(bb).getText();
        } catch (ReaderException e) {
            e.printStackTrace();
            return null;
        }
    }
}
