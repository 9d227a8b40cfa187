package com.melrizo.player.util;

import java.io.ByteArrayOutputStream;

public abstract class HexCodec {
    /**
     * Parses a hex byte array string and converts it to bytes
     * @param src Parse a string of hex encoded bytes and convert to a byte array
     * @return The parsed byte array.  Characters that are not hex digits are skipped
     */
    public static byte[] parseHex(CharSequence src) {
        // A byte is flushed only when the next character is read, so the final byte is written
        // after the loop. Non-hex characters are skipped without resetting the pair, so "0x1F"
        // gives 01 0F. An odd digit count ends with a single-digit byte.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int len = 0;
        byte ch = 0;
        for(int i=0; i < src.length(); i++){
            if(len == 2) {
                //2 hex characters per output byte
                stream.write(ch);
                ch = 0x00;
                len = 0;
            }
            char c = src.charAt(i);
            if( c >= '0' && c <= '9'){
                ++len;
                // Byte arithmetic wraps: for "FF", 15*16 = 240 is stored as -16, plus 15 gives -1,
                // which is 0xFF.
                ch *= 16;
                ch += c - '0';
            }
            if( c >= 'A' && c <= 'F'){
                ++len;
                ch *= 16;
                ch += c - 'A' + 10;
            }
            if( c >= 'a' && c <= 'f'){
                ++len;
                ch *= 16;
                ch += c - 'a' + 10;
            }
        }
        //Write last few digits if they exist
        if(len > 0) stream.write(ch);

        return stream.toByteArray();
    }

    /**
     * Converts bytes to hex string.  No 0x prefix, two digits per byte
     * @param src Byte array to convert to hex string
     * @param offset Start index into src
     * @param len End index (exclusive) into src
     * @return Hex string.  Bytes separated by space
     */
    public static String toHex(byte[] src, int offset, int len){
        // len is an end index, so the capacity is three characters per byte.
        StringBuilder b = new StringBuilder((len - offset) * 3);
        appendHexRange(b, src, offset, len);
        return b.toString();
    }

    /**
     * Converts bytes to hex string.  No 0x prefix, two digits per byte
     * @param src Byte array to convert to hex string
     * @return Hex string.  Bytes separated by space
     */
    public static String toHex(byte[] src){
        return toHex(src, 0, src.length);
    }

    /**
     * Converts bytes to hex string.  No 0x prefix, two digits per byte.  Bytes separated by space
     *
     * @param builder Hex characters stored here. Bytes separated by space
     * @param src     Byte array to convert to hex string.  Each byte separated by space
     */
    public static void appendHex(StringBuilder builder, byte[] src) {
        appendHexRange(builder, src, 0, src.length);
    }

    /**
     * Converts bytes to hex string.  No 0x prefix, two digits per byte.  Bytes separated by space
     *
     * @param builder Hex characters stored here. Bytes separated by space
     * @param src     Byte array to convert to hex string
     * @param ofs     Offset into src
     * @param len     End index (exclusive) into src
     */
    public static void appendHexRange(StringBuilder builder, byte[] src, int ofs, int len) {
        int hexValue;
        for (int i=ofs; i < len; i++) {
            // A space is added whenever the builder is not empty, including before the first byte
            // if it already held text.
            if (builder.length() > 0) builder.append(' ');
            //Top half
            hexValue = (src[i] & 0xFF) / 16;
            char tophalfHex = hexValue >= 10 ? (char) ('A' + hexValue - 10) : (char) ('0' + hexValue);
            builder.append(tophalfHex);

            //Bottom half
            hexValue = (src[i] & 0xFF) % 16;
            char btmhalfHex = hexValue >= 10 ? (char) ('A' + hexValue - 10) : (char) ('0' + hexValue);
            builder.append(btmhalfHex);
        }
    }
}
