/*
 * Base for QR encoders: encode passes the content, the size (125 by 125 unless changed) and the
 * hints map to writer as a QR_CODE request.
 */
package app.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;

import net.glxn.qrgen.core.image.ImageType;

/** QR 碼生成基類：按 width/height/hints 將內容編碼為 QR 碼矩陣 */
public abstract class QrCodeBuilder {
    /**
     * Left null here; a subclass must assign it before encode is called.
     */
    protected com.google.zxing.Writer writer;
    protected final HashMap hints = new HashMap<>();
    protected int width = 125;
    protected int height = 125;
    protected ImageType format = ImageType.PNG;

    public BitMatrix encode(String content) throws WriterException {
        return writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
    }
}
