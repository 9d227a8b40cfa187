package com.melrizo.player.vo;

/**
 * A request signature: who signed it, until when, and the signature.
 */
public class ApiSecure {
    public String accessKeyId;
    public long expires;
    public String signature;

    public ApiSecure(String accessKeyId, long expires, String signature) {
        this.accessKeyId = accessKeyId;
        this.expires = expires;
        this.signature = signature;
    }
}
