/*
 * Turns a LogRecord into one space-separated text line in a StringBuilder supplied by the caller.
 * formatRecord writes the time fields, level symbol, app tag and event name, then each field as
 * key=value. String values pass through escape, so spaces and line breaks cannot split a value
 * across tokens or lines.
 */
package app.logging;

import com.melrizo.optlog.LogEvent;

import kotlin.jvm.internal.Intrinsics;

public final class RecordFormatter {
    public static final RecordFormatter INSTANCE = new RecordFormatter();

    private RecordFormatter() {}

    // Escapes newlines, carriage returns, spaces and backslashes so a value stays a single token.
    public static final String escape(String v) {
        Intrinsics.checkNotNullParameter(v, "v");
        // Scans first and returns v itself when nothing needs escaping, so the common case
        // allocates nothing. The first special character found starts a full rebuild from index 0.
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            if (ch == '\n' || ch == '\r' || ch == ' ' || ch == '\\') {
                StringBuilder sb = new StringBuilder(v.length() + 8);
                int j = 0;
                // For example, "a b" followed by a newline becomes a\sb\n, and a lone backslash is
                // doubled, so the escaped forms cannot be confused with a literal backslash.
                while (j < v.length()) {
                    char c = v.charAt(j);
                    if (c != '\n') {
                        if (c != '\r') {
                            if (c != ' ') {
                                if (c != '\\') {
                                    sb.append(c);
                                } else {
                                    sb.append("\\\\");
                                }
                            } else {
                                sb.append("\\s");
                            }
                        } else {
                            sb.append("\\r");
                        }
                    } else {
                        sb.append("\\n");
                    }
                    j++;
                }
                String escaped = sb.toString();
                Intrinsics.checkNotNullExpressionValue(escaped, "toString(...)");
                return escaped;
            }
        }
        return v;
    }

    // Writes one line: +delta seconds level appTag event key=value ...
    public static final void formatRecord(StringBuilder out, LogRecord rec, char appTag, long bootMs) {
        Intrinsics.checkNotNullParameter(out, "out");
        Intrinsics.checkNotNullParameter(rec, "rec");
        // A record with no event writes nothing at all.
        LogEvent logger = rec.logger;
        if (logger == null) {
            return;
        }
        // Offset from bootMs, with 0 meaning no offset (+0). For example, bootMs 1,000 and timeMs
        // 4,500 give +3500, followed by 4 from the integer division on the next line.
        out.append('+').append(bootMs != 0 ? rec.timeMs - bootMs : 0L);
        out.append(' ').append(rec.timeMs / 1000);
        out.append(' ').append(rec.level.getSymbol());
        out.append(' ').append(appTag).append(' ').append(logger.getName());
        int i = 0;
        int length = rec.count;
        // Walks only the live slots; no line terminator is appended here.
        while (i < length) {
            String key = rec.keys[i];
            // A slot without a key produces no text.
            if (key != null) {
                out.append(' ').append(key).append('=');
                if (rec.longFlags[i]) {
                    out.append(rec.longValues[i]);
                } else {
                    String str = rec.stringValues[i];
                    if (str == null) {
                        str = "";
                    }
                    out.append(escape(str));
                }
            }
            i++;
        }
    }
}
