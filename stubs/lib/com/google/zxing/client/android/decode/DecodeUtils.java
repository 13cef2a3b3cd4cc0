// Stand-in for DecodeUtils of the zxing/zbar Android scanner module
// (com.google.zxing.client.android.decode), which no registry serves. Both methods decode a
// Bitmap with the served zxing core (the zbar one with the other binarizer, since zbar is native
// code); each returns the text of the first barcode found, or null.
package com.google.zxing.client.android.decode;

import android.graphics.Bitmap;

import com.google.zxing.Binarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class DecodeUtils {

    /**
     * decodeMode is the caller's scan mode; every barcode format zxing knows is tried in any mode.
     */
    public DecodeUtils(int decodeMode) {
    }

    public String decodeWithZxing(Bitmap bitmap) {
        LuminanceSource source = luminance(bitmap);
        return source == null ? null : decode(new HybridBinarizer(source));
    }

    public String decodeWithZbar(Bitmap bitmap) {
        LuminanceSource source = luminance(bitmap);
        return source == null ? null : decode(new GlobalHistogramBinarizer(source));
    }

    private static LuminanceSource luminance(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new RGBLuminanceSource(width, height, pixels);
    }

    private static String decode(Binarizer binarizer) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(binarizer), hints);
            return result.getText();
        } catch (Exception e) {
            return null;
        }
    }
}
