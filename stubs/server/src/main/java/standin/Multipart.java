package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in backend (not the real one): splits a multipart/form-data body into its parts.
 */
final class Multipart {
    static final class Part {
        String name;
        String filename;
        byte[] body;
    }

    private Multipart() {
    }

    static List<byte[]> parts(byte[] data, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> out = new ArrayList<>();
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(data, delim, start);
            if (next < 0) break;
            out.add(Arrays.copyOfRange(data, start, next - 2)); // drop the CRLF before the next delimiter
            pos = next;
        }
        return out;
    }

    static Part parse(byte[] part) {
        int split = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (split < 0) return null;
        String headers = new String(part, 0, split, StandardCharsets.UTF_8);
        Part p = new Part();
        for (String h : headers.split("\r\n")) {
            if (!h.toLowerCase().startsWith("content-disposition")) continue;
            p.name = attr(h, "name");
            p.filename = attr(h, "filename");
        }
        p.body = Arrays.copyOfRange(part, split + 4, part.length);
        return p.name == null ? null : p;
    }

    private static String attr(String header, String key) {
        String k = "; " + key + "=\"";
        int i = header.indexOf(k);
        if (i < 0) return null;
        int s = i + k.length();
        return header.substring(s, header.indexOf('"', s));
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
