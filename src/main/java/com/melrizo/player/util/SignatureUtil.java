package com.melrizo.player.util;

import android.net.Uri;
import android.text.TextUtils;

import com.melrizo.player.App;
import com.melrizo.player.vo.ApiSecure;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request and URL signing with the app's access keys: HMAC-SHA256 over the request's parameters
 * and an expiry time, sent as AccessKeyId / Expires / Signature.
 */
public class SignatureUtil {

    /** Signed URLs and requests are valid this long. */
    private static final long VALID_MS = 5 * 60 * 1000L;

    /** HMAC-SHA256 of data under the secret, hex. */
    public static String sign(String data, String secret) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] d = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    /**
     * Signs the parameters (sorted by key, "k=v" joined by "&") together with the key id and the
     * expiry.
     */
    public static ApiSecure sign(String accessKeyId, String secret, Map<String, String> params)
            throws NoSuchAlgorithmException, InvalidKeyException {
        long expires = System.currentTimeMillis() + VALID_MS;
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            data.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        data.append("AccessKeyId=").append(accessKeyId).append("&Expires=").append(expires);
        return new ApiSecure(accessKeyId, expires, sign(data.toString(), secret));
    }

    public static ApiSecure signParams(String accessKeyId, String secret, Map<String, String> params)
            throws NoSuchAlgorithmException, InvalidKeyException {
        return sign(accessKeyId, secret, params);
    }

    private static String appendSignature(String url, String name, String keyId, String secret)
            throws NoSuchAlgorithmException, InvalidKeyException {
        Map<String, String> params = new HashMap<>();
        params.put("Name", name);
        ApiSecure secure = sign(keyId, secret, params);
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("AccessKeyId", secure.accessKeyId)
                .appendQueryParameter("Expires", String.valueOf(secure.expires))
                .appendQueryParameter("Signature", secure.signature)
                .build().toString();
    }

    /** A web page's URL signed with the web keys for the given name; null if it cannot be signed. */
    public static String signUrl(String url, String name) {
        try {
            ApiKeys keys = App.getInstance().dataSource;
            return appendSignature(url, name, keys.accessKeyIdWeb, keys.secretKeyWeb);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A signed download URL of a stored file: files/&lt;bucket or device id&gt;/&lt;path&gt; on the api
     * server. The two flags pick the second (cdn) or third (direct) delivery; both false is the
     * default one.
     */
    public static String buildSignedUrl(String deviceId, String bucket, String path, boolean cdn, boolean direct)
            throws NoSuchAlgorithmException, InvalidKeyException {
        String folder = !TextUtils.isEmpty(bucket) ? bucket : deviceId;
        String file = "files/" + (!TextUtils.isEmpty(folder) ? folder + "/" : "") + path;
        String url = App.getInstance().restDataDomain.getBaseUrl() + file;
        url = Uri.parse(url).buildUpon()
                .appendQueryParameter("via", cdn ? "cdn" : direct ? "direct" : "default").build().toString();
        ApiKeys keys = App.getInstance().dataSource;
        return appendSignature(url, file, keys.accessKeyId, keys.secretAccessKey);
    }

    public static String deviceSignature(String deviceId, String bucket, String fileName, boolean cdn, boolean direct)
            throws NoSuchAlgorithmException, InvalidKeyException {
        return buildSignedUrl(deviceId, bucket, fileName, cdn, direct);
    }

    public static String keySignature(String fileName, boolean cdn, boolean direct, String bucket)
            throws NoSuchAlgorithmException, InvalidKeyException {
        return buildSignedUrl(null, bucket, fileName, cdn, direct);
    }

    public static String signUrl(String path, boolean cdn, boolean direct, String bucket)
            throws NoSuchAlgorithmException, InvalidKeyException {
        return buildSignedUrl(null, bucket, path, cdn, direct);
    }
}
