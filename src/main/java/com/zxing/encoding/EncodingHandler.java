/*
 * Turns text into a square, black-and-white QR code bitmap using ZXing's QRCodeWriter.
 */
package com.zxing.encoding;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public final class EncodingHandler {

    private EncodingHandler() {
    }

    /**
     * 生成size x size的黑白二维码
     */
    public static Bitmap createQRCode(String str, int size) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, size, size);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // The matrix is read as get(x, y), column first, while the pixel array is
                // row-major, so a module goes to index y * size + x. Set modules become opaque
                // black and the rest opaque white.
                pixels[y * size + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
