package serial;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Text to and from the bytes of a serial line. "hex" text is written as hex byte pairs; any other
 * encoding names a charset (ascii by default). Received text is framed by the configured line
 * ending; in hex every chunk is one frame.
 */
public class FrameCodec {
    private final SerialConfig config;
    private final StringBuilder pending = new StringBuilder();

    public FrameCodec(SerialConfig config) {
        this.config = config;
    }

    public void reset() {
        pending.setLength(0);
    }

    private static boolean isHex(String encoding) {
        return "hex".equalsIgnoreCase(encoding);
    }

    private static Charset charset(String encoding) {
        try {
            return "ascii".equalsIgnoreCase(encoding) || encoding == null
                    ? StandardCharsets.US_ASCII : Charset.forName(encoding);
        } catch (Exception e) {
            return StandardCharsets.US_ASCII;
        }
    }

    public byte[] encode(String text, String encoding, String eol) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (isHex(encoding)) {
            String hex = text.replaceAll("[^0-9A-Fa-f]", "");
            for (int i = 0; i + 1 < hex.length(); i += 2) {
                out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
            }
        } else {
            byte[] b = text.getBytes(charset(encoding));
            out.write(b, 0, b.length);
        }
        if (eol != null) {
            byte[] e = eol.getBytes(StandardCharsets.US_ASCII);
            out.write(e, 0, e.length);
        }
        return out.toByteArray();
    }

    public String decodeText(byte[] data, String encoding) {
        if (isHex(encoding)) {
            StringBuilder sb = new StringBuilder();
            for (byte b : data) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(String.format(Locale.US, "%02X", b));
            }
            return sb.toString();
        }
        return new String(data, charset(encoding));
    }

    /**
     * The next complete frame, or null while the line is still incomplete. Empty data adds nothing
     * and gives the next line already received.
     */
    public CecState decode(byte[] data) {
        if (data == null || data.length == 0 && pending.length() == 0) return null;
        String text = decodeText(data, config.encoding);
        if (isHex(config.encoding) || config.eol == null || config.eol.isEmpty()) {
            return new CecState(config.encoding, text);
        }
        pending.append(text);
        int end = pending.indexOf(config.eol);
        if (end < 0) return null;
        String frame = pending.substring(0, end);
        pending.delete(0, end + config.eol.length());
        return new CecState(config.encoding, frame);
    }
}
