/*
 * Stand-in for QRGen's Android QRCode (QRGen is published on JitPack only, not on Maven Central):
 * the text is encoded by zxing core's QRCodeWriter through the project's QrCodeBuilder and drawn
 * black on white into a Bitmap. Only the members the app calls.
 */
package net.glxn.qrgen.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.qrcode.QrCodeBuilder;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRCode extends QrCodeBuilder {
    private final String text;

    protected QRCode(String text) {
        this.text = text;
        this.writer = new QRCodeWriter();
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }

    public QRCode withSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public Bitmap bitmap() {
        try {
            BitMatrix matrix = encode(text);
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (WriterException e) {
            throw new IllegalArgumentException("text does not fit a QR code of this size", e);
        }
    }
}
