/*
 * Stand-in for the QR scanner screen of the zxing Android client (a camera activity, not served).
 * There is no camera here: the camera's frame is a picture file, taken from the intent's data
 * (a file path or file: URI) or else from the system property "camera.frame". The QR code in it is
 * decoded with zxing core; its text comes back as extra "extra_scan_content" with RESULT_OK. A
 * missing, unreadable or code-less picture cancels (RESULT_CANCELED).
 */
package com.google.zxing.client.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {
    private static final String TAG = "CaptureActivity";
    public static final String EXTRA_SCAN_CONTENT = "extra_scan_content";
    public static final String FRAME_PROPERTY = "camera.frame";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getData() != null ? getIntent().getData().getPath() : System.getProperty(FRAME_PROPERTY);
        String text = path == null ? null : decode(path);
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_SCAN_CONTENT, text));
        }
        finish();
    }

    /**
     * The text of the QR code in the picture at path, or null when there is none.
     */
    static String decode(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Log.w(TAG, "no picture at " + path);
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        try {
            Result result = new QRCodeReader().decode(binary, hints);
            return result.getText();
        } catch (NotFoundException e) {
            Log.w(TAG, "no QR code in " + path);
        } catch (ReaderException e) {
            Log.w(TAG, "unreadable QR code in " + path, e);
        }
        return null;
    }
}
