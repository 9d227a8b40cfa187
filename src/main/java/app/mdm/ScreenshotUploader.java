/*
 * Uploads a screenshot file as a multipart POST to a series of Transloadit assembly endpoints,
 * trying targets in list order until one answers with a 2xx status. uploadToTargets owns the time
 * budget: before each target it measures what is left until the deadline and hands uploadShot a
 * per-call timeout of at most 8 s. uploadShot builds the form from the target's fields and turns
 * each failure into an UploadAttempt, with null meaning success. The outcome carries the winning
 * target type plus the failures recorded before it.
 */
package app.mdm;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;

import java.util.Collections;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 截图上传器：OkHttp + Transloadit Assemblies。
 * 按目标顺序尝试，每个目标单独限时（最多 8s）；剩余预算不足 1s 时中止。
 */
public class ScreenshotUploader {
    /**
     * Every file part is sent with this generic type, whatever the image format.
     */
    private static final MediaType OCTET_STREAM_TYPE = MediaType.get("application/octet-stream");

    private final OkHttpClient client;

    /**
     * Redirects are not followed, so a 3xx reply is not successful and is recorded as an http
     * failure with that code, after which the next target is tried.
     */
    public ScreenshotUploader() {
        // 一個 4s 超時與三個 8s 超時，兩個布爾選項均關閉
        this(new OkHttpClient.Builder()
                .connectTimeout(4, TimeUnit.SECONDS)
                .writeTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .callTimeout(8, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .build());
    }

    ScreenshotUploader(OkHttpClient client) {
        this.client = client;
    }

    /** 失败的尝试：status 描述失败类别，code 仅在 HTTP 失败时给出 */
    public static final class UploadAttempt {
        public final String targetType;
        public final String status; // timeout | unreachable | network | http | deadline
        public final Integer code;

        UploadAttempt(String targetType, String status, Integer code) {
            this.targetType = targetType;
            this.status = status;
            this.code = code;
        }
    }

    /** 上传结果及此前各次失败的尝试 */
    public static final class UploadOutcome {
        public final boolean success;
        /** success 时为上传成功的目标 type；否则 null */
        public final String target;
        public final List<UploadAttempt> attempts;

        UploadOutcome(boolean success, String target, List<UploadAttempt> attempts) {
            this.success = success;
            this.target = target;
            this.attempts = Collections.unmodifiableList(attempts);
        }
    }

    /**
     * 按 targets 顺序逐个上传，首个成功即返回；HTTP 4xx 时停止后续尝试。
     * @param image 本地图片
     * @param id    作为 name 字段发送的标识
     * @param targets 目标列表
     * @param deadline 截止时刻，与 {@link #nowMillis()} 同一时基的毫秒数
     * @return 首个成功即短路；全部失败或超时则 success=false
     */
    public UploadOutcome uploadToTargets(File image, String id, List<UploadTarget> targets, long deadline) {
        List<UploadAttempt> attempts = new ArrayList<>();
        for (UploadTarget target : targets) {
            // Example: with 10,000 ms left, the first target gets 8000; if it times out, about
            // 2000 remain for the second; after that under 1000 remain, so the third is logged as
            // deadline and nothing further is tried.
            long remaining = deadline - nowMillis();
            if (remaining < 1000) {
                attempts.add(new UploadAttempt(target.type, "deadline", null));
                break;
            }
            long perTargetTimeout = Math.min(8000, remaining);
            UploadAttempt attempt = uploadShot(image, id, target, perTargetTimeout);
            // attempts holds only the failures before this target, so n is its 1-based position
            // among the targets actually tried.
            if (attempt == null) {
                AppLog.log(Tag.MDM, LogEvent.API_CALL, Level.NOTICE, "op", "shotUpload", "to", target.type, "n", attempts.size() + 1);
                return new UploadOutcome(true, target.type, attempts);
            }
            attempts.add(attempt);
            AppLog.log(Tag.MDM, LogEvent.API_CALL, Level.WARN, "op", "shotUpload", "to", target.type, "reason", attempt.status, "code", attempt.code != null ? attempt.code : -1L);
            // A 4xx ends the loop; 5xx, 3xx, timeouts and network errors fall through to the next
            // target.
            if ("http".equals(attempt.status) && attempt.code != null && attempt.code >= 400 && attempt.code < 500) {
                break;
            }
        }
        // An empty target list ends here with an empty attempts list.
        return new UploadOutcome(false, null, attempts);
    }

    /**
     * 单次上传尝试：成功返回 null；失败返回描述。
     *
     * @param image 本地图片
     * @param id 作為 name 字段發送的標識
     * @param target 目標
     * @param callTimeoutMs 該次 call timeout，由調用者根據剩餘預算決定
     */
    private UploadAttempt uploadShot(File image, String id, UploadTarget target, long callTimeoutMs) {
        // fileID is a fresh random value on every attempt, so attempts against different targets
        // never share one.
        MultipartBody.Builder body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("params", target.paramsString)
                .addFormDataPart("signature", target.signature)
                .addFormDataPart("fileID", UUID.randomUUID().toString())
                .addFormDataPart("name", id);
        for (Map.Entry<String, String> entry : target.meta.entrySet()) {
            body.addFormDataPart(entry.getKey(), entry.getValue());
        }
        body.addFormDataPart("file", image.getName(), RequestBody.create(OCTET_STREAM_TYPE, image));

        Request request = new Request.Builder()
                .url(target.assembliesUrl())
                .header("Transloadit-Client", "Example Player Screenshot")
                .post(body.build())
                .build();

        Call call = client.newCall(request);
        // Replaces the client's 8 s call timeout for this call only, so the budget from
        // uploadToTargets bounds connect, upload and response together.
        call.timeout().timeout(callTimeoutMs, TimeUnit.MILLISECONDS);
        try (Response response = call.execute()) {
            if (response.isSuccessful()) {
                return null;
            }
            return new UploadAttempt(target.type, "http", response.code());
        } catch (InterruptedIOException e) {
            return new UploadAttempt(target.type, "timeout", null);
        } catch (UnknownHostException | ConnectException e) {
            return new UploadAttempt(target.type, "unreachable", null);
        } catch (IOException e) {
            return new UploadAttempt(target.type, "network", null);
        }
    }

    /**
     * Monotonic milliseconds from nanoTime, unrelated to wall-clock time; deadlines passed to
     * uploadToTargets must be computed from this method.
     */
    public static long nowMillis() { return System.nanoTime() / 1_000_000L; }
}
