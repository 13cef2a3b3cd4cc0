package com.aldetia.artplatform.ui.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class QRCodeUtil {


    /**
     * 生成二维码
     *
     * @param url 要转换的地址或字符串
     * @param width 宽度
     * @param height 高度
     * @return 二维码图片，失败时为 null
     */
    public static Bitmap createQRCodeBitmap(String url, int width, int height) {
       // Defaults: UTF-8 text, error correction level H, a margin of 2, and black squares on
       // white.
       return createQRCodeBitmap(url, width, height, "UTF-8",
                "H", "2", Color.BLACK, Color.WHITE);
    }

    /**
     * 生成二维码 要转换的地址或字符串,可以是中文
     *
     * @param url 要转换的地址或字符串
     * @param width 宽度
     * @param height 高度
     * @param characterSet 字符集
     * @param errorLevel 容错
     * @param margin 白边
     * @param colorBlack 方块颜色
     * @param colorWhite 背景颜色
     * @return 二维码图片，失败时为 null
     */
    public static Bitmap createQRCodeBitmap(String url, int width, int height,
                                            String characterSet, String errorLevel, String margin,
                                            int colorBlack, int colorWhite) {
        // 字符串内容判空
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // 宽和高>0
        if (width <= 0 || height <= 0) {
            // Zero or negative sizes return null here.
            return null;
        }
        try {
            /* 1.设置二维码相关配置 */
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            // 字符转码格式设置
            if (!TextUtils.isEmpty(characterSet)) {
                hints.put(EncodeHintType.CHARACTER_SET, characterSet);
            }
            // 容错级别设置
            if (!TextUtils.isEmpty(errorLevel)) {
                // The level is given by name as a string, as with "H" above.
                hints.put(EncodeHintType.ERROR_CORRECTION, errorLevel);
            }
            // 空白边距设置
            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin);
            }
            /* 2.将配置参数传入到QRCodeWriter的encode方法生成BitMatrix(位矩阵)对象 */
            BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, width, height, hints);
            /* 3.创建像素数组,并根据BitMatrix(位矩阵)对象为数组元素赋颜色值 */
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    //bitMatrix.get(x,y)方法返回true的时候是黑色色块，false的时候是空白。
                    if (bitMatrix.get(x, y)) {
                        //给黑色色块设置特定颜色值
                        pixels[y * width + x] = colorBlack;

                    } else {
                        // 给空白设置特定颜色值
                        pixels[y * width + x] = colorWhite;

                    }
                }
            }
            // 4.创建Bitmap对象,根据像素数组设置Bitmap每个像素点的颜色值,并返回Bitmap对象
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Stride equals width because the array holds rows back to back with no padding.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // Reached only when encoding throws WriterException.
        return null;
    }
}
