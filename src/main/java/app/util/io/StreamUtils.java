/*
 * Copies an input stream into an output stream in fixed-size chunks, and reads a whole stream into
 * a byte array. readAllBytes goes through copyTo$default, where mask bit 2 swaps in an 8192-byte
 * buffer. copyTo returns the total number of bytes it copied.
 */
package app.util.io;

import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamUtils {
    public static final long copyTo(InputStream inputStream, OutputStream outputStream, int bufferSize) throws IOException {
        Intrinsics.checkNotNullParameter(inputStream, "<this>");
        Intrinsics.checkNotNullParameter(outputStream, "out");
        byte[] buffer = new byte[bufferSize];
        int read = inputStream.read(buffer);
        long copied = 0;
        // The loop stops only at end of stream, when read returns a negative value; each chunk is
        // written before the next read.
        while (read >= 0) {
            outputStream.write(buffer, 0, read);
            copied += (long) read;
            read = inputStream.read(buffer);
        }
        return copied;
    }

    public static long copyTo$default(InputStream inputStream, OutputStream outputStream, int bufferSize, int mask, Object ignored) throws IOException {
        if ((mask & 2) != 0) {
            bufferSize = 8192;
        }
        return copyTo(inputStream, outputStream, bufferSize);
    }

    public static final byte[] readAllBytes(InputStream inputStream) throws IOException {
        Intrinsics.checkNotNullParameter(inputStream, "<this>");
        // The initial capacity is the larger of available() and 8192; it only sizes the buffer,
        // which grows as needed.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(8192, inputStream.available()));
        copyTo$default(inputStream, byteArrayOutputStream, 0, 2, null);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        Intrinsics.checkNotNullExpressionValue(byteArray, "toByteArray(...)");
        return byteArray;
    }
}
