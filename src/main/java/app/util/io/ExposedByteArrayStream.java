package app.util.io;

import Y6.i_2;

import java.io.ByteArrayOutputStream;

final class ExposedByteArrayStream extends ByteArrayOutputStream {
    public ExposedByteArrayStream(int size) {
        super(size);
    }

    /**
     * This is the internal buffer itself, not a copy. Only its first size() bytes were written.
     */
    public final byte[] backingArray() {
        byte[] buffer = this.buf;
        i_2.e(buffer, "buf");
        return buffer;
    }
}
