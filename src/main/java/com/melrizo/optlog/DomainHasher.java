/*
 * Computes short keyed tags of string values, scoped by a domain string, so one value gives
 * unrelated tags in different domains. Factory.loadOrCreateSalt reuses a 32-byte salt from
 * salt.bin in the given directory, or creates and stores a new random one. If reading or writing
 * throws, it falls back to a random salt kept only in memory. Each thread gets its own HmacSHA256
 * Mac keyed with that salt, and hmacHex resets it before every use.
 */
package com.melrizo.optlog;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.io.FilesKt;

public final class DomainHasher {
  public static final Factory FACTORY = new Factory(null);
  private static final char[] HEX_DIGITS;
  private final byte[] salt;
  /**
   * One Mac per thread, built lazily by initialValue, because a Mac holds running state and is not
   * meant to be shared across threads.
   */
  private final ThreadLocal macs;

  static {
    char[] cArray = "0123456789abcdef".toCharArray();
    Intrinsics.checkNotNullExpressionValue(cArray, "toCharArray(...)");
    HEX_DIGITS = cArray;
  }

  public DomainHasher(byte[] byArray, DefaultConstructorMarker marker) {
    this(byArray);
  }

  // HMAC-SHA256 over domain, a zero byte and the value; returns the first 4 bytes as hex.
  public final String hmacHex(String domain, String value) {
    Intrinsics.checkNotNullParameter(domain, "domain");
    // A null value maps to null instead of a tag, so absent fields stay absent.
    if (value == null) {
      return null;
    }
    Mac mac = (Mac)this.macs.get();
    // Clears any state that an earlier call on this thread left in the Mac.
    mac.reset();
    byte[] byArray = domain.getBytes(kotlin.text.Charsets.UTF_8);
    Intrinsics.checkNotNullExpressionValue(byArray, "getBytes(...)");
    mac.update(byArray);
    // The zero byte separates domain from value, so the pairs ("ab","c") and ("a","bc") feed
    // different bytes into the Mac.
    mac.update((byte)0);
    byte[] valueBytes = value.getBytes(kotlin.text.Charsets.UTF_8);
    Intrinsics.checkNotNullExpressionValue(valueBytes, "getBytes(...)");
    mac.update(valueBytes);
    byte[] digest = mac.doFinal();
    StringBuilder stringBuilder = new StringBuilder(8);
    int index = 0;
    while (index < 4) {
      char[] cArray = HEX_DIGITS;
      // Bytes are signed, so the shift sign-extends and the mask keeps only the nibble: byte 0xA7
      // gives index 10 ('a') and then 7, appending "a7".
      stringBuilder.append((char)cArray[digest[index] >> 4 & 0xF]);
      stringBuilder.append((char)cArray[digest[index] & 0xF]);
      ++index;
    }
    return stringBuilder.toString();
  }

  private DomainHasher(byte[] byArray) {
    this.salt = byArray;
    this.macs = new ThreadLocal(){

      @Override
      protected Mac initialValue() {
        try {
          Mac mac = Mac.getInstance("HmacSHA256");
          DomainHasher domainHasher = DomainHasher.this;
          mac.init(new SecretKeySpec(DomainHasher.access$getSalt(domainHasher), "HmacSHA256"));
          Intrinsics.checkNotNullExpressionValue(mac, "apply(...)");
          return mac;
        }
        catch (Throwable throwable) {
          throw rethrow(throwable);
        }
      }

      // Rethrows checked exceptions without declaring them.
      private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
      }
    };
  }

  public static final byte[] access$getSalt(DomainHasher hasher) {
    return hasher.salt;
  }

  public static final class Factory {
    public Factory(DefaultConstructorMarker marker) {
      this();
    }

    public final DomainHasher loadOrCreateSalt(File file) {
      byte[] byArray;
      Intrinsics.checkNotNullParameter(file, "dir");
      File saltFile = new File(file, "salt.bin");
      try {
        // Only an existing file of exactly 32 bytes is reused; a missing or differently sized file
        // is replaced by a new salt.
        if (saltFile.isFile() && saltFile.length() == 32L) {
          byArray = FilesKt.readBytes(saltFile);
        }
        else {
          byArray = new byte[32];
          new SecureRandom().nextBytes(byArray);
          file.mkdirs();
          FilesKt.writeBytes(saltFile, byArray);
          try {
            // Removes read access for everyone, then grants it back to the owner only; failures
            // here are ignored and the salt is still used.
            saltFile.setReadable(false, false);
            saltFile.setReadable(true, true);
          }
          catch (Throwable throwable) {
          }
        }
      }
      catch (Throwable throwable) {
        // The fallback salt is never written, so tags from this run will not match tags from other
        // runs.
        byArray = new byte[32];
        new SecureRandom().nextBytes(byArray);
      }
      return new DomainHasher(byArray, null);
    }

    private Factory() {
    }
  }

}
