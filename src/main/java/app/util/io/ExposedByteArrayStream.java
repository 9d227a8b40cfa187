/*
 * Byte-array output stream whose internal buffer can be read directly.
 */
package app.util.io;

import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayOutputStream;

final class ExposedByteArrayStream extends ByteArrayOutputStream {
    public ExposedByteArrayStream(int size) {
        super(size);
    }

    /**
     * Returns the live buffer without copying it; only the first size() bytes are written data.
     */
    public final byte[] backingArray() {
        byte[] buffer = this.buf;
        Intrinsics.checkNotNullExpressionValue(buffer, "buf");
        return buffer;
    }
}
