package app.bluetooth2;

import android.text.TextUtils;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;
import com.melrizo.player.util.AddressUtils;
import com.melrizo.player.util.SignatureUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Posts gzip-compressed JSON to a freshly signed upload URL. It keeps one lazily built client and
 * at most one call in flight.
 */
public class BluetoothUploader {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    private OkHttpClient client;
    private Call activeCall;
    private volatile long generation;

    public boolean isNetworkAvailable() {
        return AddressUtils.isNetworkAvailable();
    }

    /**
     * Returns true only when one attempt succeeds. It returns false when signing gives no URL,
     * when all attempts fail, or when the thread is interrupted. Any call still in flight is
     * cancelled first.
     */
    public boolean send(byte[] gzippedJson) {
        cancelActiveCall();
        initClient();
        // Signed again on every send. An empty result stands for a signing failure.
        String url = signUploadUrl();
        if (TextUtils.isEmpty(url)) {
            AppLog.info(Tag.PERIPH, LogEvent.API_CALL, "op", "bltUploadSign", "reason", "no_url");
            return false;
        }
        return uploadWithRetry(gzippedJson, url);
    }

    private synchronized void cancelActiveCall() {
        generation++;
        if (activeCall != null && !activeCall.isCanceled()) {
            activeCall.cancel();
            activeCall = null;
        }
    }

    /**
     * Built once and reused, so the 30-second timeouts apply to every later send.
     */
    private void initClient() {
        if (client != null) return;
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .build();
    }

    private String signUploadUrl() {
        try {
            return SignatureUtil.signUrl(App.getInstance().restDataDomain.getBaseUrl() + "api/bluetooth-scanner/upload/", "bluetooth-scanner");
        } catch (Exception e) {
            AppLog.error(Tag.PERIPH, LogEvent.API_CALL, "op", "bltUploadSign", "reason", "threw", "cause", e.getClass().getSimpleName());
            return "";
        }
    }

    /**
     * At most three attempts, blocking the calling thread. The sleeps add 1s + 2s = 3s of waiting
     * on top of any request timeouts.
     */
    private boolean uploadWithRetry(byte[] data, String url) {
        long gen = generation;
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                // A later send has taken over, so stop without posting again.
                if (gen != generation) return false;
                if (postPayload(data, url)) return true;
                // Linear backoff: 1s after attempt 1, 2s after attempt 2.
                if (attempt < 3) {
                    AppLog.log(Tag.PERIPH, LogEvent.API_CALL, Level.WARN,
                            "op", "bltUpload", "reason", "retry", "n", attempt);
                    Thread.sleep(attempt * 1000L);
                }
            } catch (InterruptedException e) {
                // Restore the interrupt status and give up.
                Thread.currentThread().interrupt();
                AppLog.info(Tag.PERIPH, LogEvent.API_CALL, "op", "bltUpload", "reason", "interrupted");
                return false;
            } catch (Exception e) {
                AppLog.log(Tag.PERIPH, LogEvent.API_CALL, Level.WARN,
                        "op", "bltUpload", "reason", "attempt_failed",
                        "cause", e.getClass().getSimpleName(), "n", attempt);
                // Stack trace only on the final attempt.
                if (attempt == 3) e.printStackTrace();
            }
        }
        AppLog.info(Tag.PERIPH, LogEvent.API_CALL, "op", "bltUpload", "reason", "exhausted");
        return false;
    }

    /**
     * Every failure, including timeouts and network errors, comes back as false rather than being
     * thrown.
     */
    private boolean postPayload(byte[] data, String url) {
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, data);
        // The body is already gzipped, so the Content-Encoding header marks it as such while the
        // media type stays JSON.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Encoding", "gzip")
                .post(body)
                .build();
        // Recorded so that a later send can cancel it. The finally block clears it unless a later
        // send has replaced it.
        Call call = client.newCall(request);
        synchronized (this) {
            activeCall = call;
        }
        // try-with-resources closes the response on every path.
        try (Response response = call.execute()) {
            return response.isSuccessful();
        } catch (SocketTimeoutException e) {
            AppLog.info(Tag.PERIPH, LogEvent.API_CALL, "op", "bltUpload", "reason", "timeout");
            return false;
        } catch (IOException e) {
            AppLog.error(Tag.PERIPH, LogEvent.API_CALL, "op", "bltUpload", "reason", "network", "cause", e.getClass().getSimpleName());
            return false;
        } catch (Exception e) {
            AppLog.error(Tag.PERIPH, LogEvent.API_CALL, "op", "bltUpload", "reason", "threw", "cause", e.getClass().getSimpleName());
            return false;
        } finally {
            synchronized (this) {
                if (activeCall == call) activeCall = null;
            }
        }
    }
}
