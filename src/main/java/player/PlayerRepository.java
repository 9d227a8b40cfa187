package player;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.melrizo.player.R;
import com.melrizo.player.data.remote.RestDataDomain;
import com.melrizo.player.util.DeviceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import io.reactivex.Single;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The player's own updates: asks the server for the newest build and, when it is newer than the
 * running one, downloads it and hands it to the package installer. The installer reports back
 * with the "&lt;package&gt;.INSTALL_COMPLETE" broadcast.
 */
public class PlayerRepository {
    private final Context context;
    private final OkHttpClient client = new OkHttpClient();
    private RestDataDomain api;

    public PlayerRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Emits the message to show: either that the player is up to date or that the update is
     * being installed.
     */
    public Single<String> updateApp(Context ctx, String currentVersion) {
        return api().fetchLatestApp(currentVersion)
                .map(latest -> installIfNewer(ctx, currentVersion, latest));
    }

    private synchronized RestDataDomain api() {
        if (api == null) api = new RestDataDomain(context);
        return api;
    }

    private String installIfNewer(Context ctx, String currentVersion, Map<String, String> latest) throws IOException {
        String version = latest.get("version");
        String url = latest.get("url");
        if (version == null || url == null || DeviceUtils.compareVersion(currentVersion, version) != -1) {
            return ctx.getString(R.string.update_up_to_date, currentVersion);
        }
        File apk = download(url, new File(ctx.getCacheDir(), "player-update.apk"));
        install(ctx, apk);
        return ctx.getString(R.string.update_installing, version);
    }

    private File download(String url, File target) throws IOException {
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("update download failed: HTTP " + response.code());
            }
            try (InputStream in = response.body().byteStream();
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return target;
    }

    private void install(Context ctx, File apk) throws IOException {
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(ctx.getPackageName());
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (OutputStream out = session.openWrite("player.apk", 0, apk.length());
                 InputStream in = new FileInputStream(apk)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                session.fsync(out);
            }
            Intent done = new Intent(ctx.getPackageName() + ".INSTALL_COMPLETE").setPackage(ctx.getPackageName());
            PendingIntent pending = PendingIntent.getBroadcast(ctx, sessionId, done,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(pending.getIntentSender());
        }
    }
}
