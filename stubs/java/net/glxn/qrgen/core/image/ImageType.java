/*
 * Stand-in for QRGen's ImageType (QRGen is published on JitPack only, not on Maven Central): the
 * image formats a QR code can be written as. The encoding itself is zxing core's.
 */
package net.glxn.qrgen.core.image;

public enum ImageType {
    JPG, GIF, PNG, BMP
}
