/*
 * Runs yt-dlp in a separate Python interpreter process to resolve stream URLs, download and join
 * video and audio, fetch subtitles, probe metadata and list playlist entries. Each operation joins
 * a shared script header from buildPythonPrelude to its own Python body, and runScript writes the
 * script to app storage, fills in the watch URL, launches it and waits under a timeout. Most
 * scripts report back by dumping a dict to a JSON file that readResultFile parses; the subtitle
 * script reports only through its exit code. cancel works with download through the cancelled-id
 * set and the map of running processes, both keyed by video id.
 */
package com.melrizo.player.util.youtube;

import ytdlp.CertBundle;
import ytdlp.FormatSelector;
import ytdlp.StreamMuxer;
import ytdlp.YoutubeSettings;

import android.content.Context;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LoopDetect;
import com.melrizo.optlog.Tag;

import json.JsonArray;
import json.JsonMap;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * {@link YtdlpRuntime} that runs yt-dlp in a separate Python interpreter
 * process. Each operation writes a one-shot script to app-private storage and
 * runs it; most failures come back as null or false.
 */
public final class YtdlpProcessRuntime implements YtdlpRuntime {
    /**
     * Fixed result file name used by every resolve call; the static lock keeps concurrent resolves
     * from deleting or reading each other's file.
     */
    private static final String RESULT_FILE = "yt-stream.json";
    /**
     * Suffix only: download prefixes it with the video id, so downloads of different videos write
     * separate result files.
     */
    private static final String DOWNLOAD_RESULT_FILE = "yt-download.json";

    /** Serialises resolve calls. */
    private static final Object LOCK = new Object();

    /**
     * Held for the files directory, settings and CA bundle lookups that every script build and
     * launch needs.
     */
    private final Context mContext;
    // Thread-safe without external synchronisation.
    private final java.util.Set<String> mCancelledIds =
            java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());
    /**
     * Maps a video id, or a playlist key, to the interpreter running for it, so cancel can kill
     * it; every access synchronises on the map itself.
     */
    private final java.util.Map<String, Process> mRunningProcesses = new java.util.HashMap<>();

    /**
     * Keeps the application context rather than the caller's context, so the runtime does not hold
     * on to the caller.
     */
    public YtdlpProcessRuntime(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public StreamResolver.ResolvedStream resolve(String videoId, boolean preferLowerQuality,
            FormatRequest formats) {
        // The lock is static, so resolves are serialised across all instances, not just this one.
        synchronized (LOCK) {
            return resolveStream(videoId, preferLowerQuality, formats);
        }
    }

    @Override
    public int download(String videoId, java.io.File dst, FormatRequest formats,
            ProgressListener listener) throws YtdlpException {
        // Clears a cancel flag left from an earlier run, so a cancel issued before this call
        // starts has no effect on it.
        mCancelledIds.remove(videoId);
        java.io.File dir = dst.getParentFile();
        if (dir == null) {
            throw new YtdlpException("no parent dir", FailureKind.EXTRACTION);
        }
        // Video and audio are fetched into separate part files and joined
        // afterwards.
        java.io.File part = new java.io.File(dir, videoId + ".v.part");
        java.io.File audioPart = new java.io.File(dir, videoId + ".a.part");
        // Created in the app files directory, apart from the part files, which sit next to the
        // destination.
        java.io.File result = new java.io.File(mContext.getFilesDir(),
                videoId + "-" + DOWNLOAD_RESULT_FILE);
        // Removes an old result so a failed run cannot be mistaken for success by reading a stale
        // file.
        deleteQuietly(result);
        // Part files from an earlier attempt are kept; log how many bytes
        // carry over across both parts.
        long carried = part.length() + audioPart.length();
        if (part.isFile() || audioPart.isFile()) {
            AppLog.logAt4Num(Tag.DL, LogEvent.DL_ITEM, Level.NOTICE, "rail", "youtube",
                    "ev", "resume", "id", videoId, "bytes", carried);
        }
        try {
            // Video first, then audio. An audio failure is recorded in the
            // result instead of failing the whole fetch.
            String fetch = buildPythonPrelude(formats)
                    + "r = {}\n"
                    + "V = " + pyQuote(part.getAbsolutePath()) + "\n"
                    + "A = " + pyQuote(audioPart.getAbsolutePath()) + "\n"
                    + "try:\n"
                    + "    import yt_dlp\n"
                    + "    o1 = dict(OPTS); o1['format'] = VFMT; o1['outtmpl'] = V\n"
                    + "    o1['skip_download'] = False\n"
                    + "    with yt_dlp.YoutubeDL(o1) as ydl:\n"
                    + "        _vi = ydl.extract_info(URL, download=True)\n"
                    + "    _hs = [f.get('height') or 0 "
                            + "for f in ((_vi or {}).get('requested_formats') or [])]\n"
                    + "    r['v_height'] = max(_hs) if _hs else "
                            + "((_vi or {}).get('height') or 0)\n"
                    + "    o2 = dict(OPTS); o2['format'] = AFMT; o2['outtmpl'] = A\n"
                    + "    o2['skip_download'] = False\n"
                    + "    try:\n"
                    + "        with yt_dlp.YoutubeDL(o2) as ydl:\n"
                    + "            ydl.download([URL])\n"
                    + "    except Exception as ae:\n"
                    + "        r['audio_error'] = repr(ae)\n"
                    + "    import os\n"
                    + "    r['v_bytes'] = os.path.getsize(V)\n"
                    + "    r['a_bytes'] = os.path.getsize(A) "
                            + "if os.path.exists(A) else 0\n"
                    + "except Exception as e:\n"
                    + "    r['error'] = repr(e)\n"
                    + "    r['kind'] = 'NETWORK' if any(k in repr(e).lower() for k in "
                            + "('timed out','connection','resolve','network','urlopen')) "
                            + "else 'EXTRACTION'\n"
                    + resultDumpCode(result);
            // A false result covers a missing interpreter, a timeout, a non-zero exit and a killed
            // process alike.
            if (!runScript(videoId, fetch, DOWNLOAD_TIMEOUT_MS)) {
                throw new YtdlpException("interpreter did not run",
                        FailureKind.EXTRACTION);
            }
            // The script writes its result after its try/except, so a missing or unreadable file
            // means the interpreter died before that point.
            JsonMap res = readResultFile(result);
            if (res == null) {
                throw new YtdlpException("no download result",
                        FailureKind.EXTRACTION);
            }
            // The script sets kind to NETWORK when the error text contains words such as "timed
            // out" or "connection"; anything else is an extraction failure.
            if (res.has("error")) {
                FailureKind kind = "NETWORK".equals(res.getString("kind"))
                        ? FailureKind.NETWORK : FailureKind.EXTRACTION;
                throw new YtdlpException(res.getString("error"), kind);
            }
            // Catches a cancel that arrived while the script ran but did not stop it with a
            // failure.
            if (mCancelledIds.contains(videoId)) {
                throw new YtdlpException("aborted", FailureKind.EXTRACTION);
            }
            if (listener != null) {
                listener.onProgress(90);
            }
            // The video part is checked before any audio logic, because without it there is
            // nothing to rename or mux.
            if (!part.isFile() || part.length() == 0) {
                throw new YtdlpException("no video stream",
                        FailureKind.EXTRACTION);
            }
            // Without a fetched audio track the video is used on its own, but
            // only if it carries audio itself.
            String audioError = res.optString("audio_error", "");
            // Audio counts as fetched only when the script raised no audio error and the part file
            // exists with bytes in it.
            boolean hasAudio = audioError.isEmpty()
                    && audioPart.isFile() && audioPart.length() > 0;
            // The audio failure is logged only when a partial audio file was left behind; the
            // shortened message keeps URLs and key=value words out of the log.
            if (!hasAudio && audioPart.isFile() && !audioError.isEmpty()) {
                AppLog.log4(Tag.DL, LogEvent.DL_FAIL, "rail", "youtube",
                        "phase", "audio", "id", videoId,
                        "why", summarizeError(audioError));
            }
            // Falls back to the video alone only if it already holds an audio track; otherwise the
            // result would be silent and the download fails.
            if (!hasAudio && !StreamMuxer.hasAudioTrack(part)) {
                throw new YtdlpException(
                        "no audio: fetch failed and the video carries none",
                        FailureKind.EXTRACTION);
            }
            // With audio, both parts are muxed into dst; without it, the video part is moved to
            // dst unchanged.
            boolean done = hasAudio
                    ? StreamMuxer.mux(part, audioPart, dst)
                    : part.renameTo(dst);
            if (!done) {
                throw new YtdlpException(
                        hasAudio ? "remux failed" : "rename failed",
                        FailureKind.EXTRACTION);
            }
            // The parts are removed only after a successful join; on any earlier throw they stay,
            // and the next attempt logs them as carried bytes.
            deleteQuietly(part);
            deleteQuietly(audioPart);
            if (listener != null) {
                listener.onProgress(100);
            }
            // v_height is the largest height among the requested formats, or the single format's
            // height, or 0 when neither is known.
            return res.optInt("v_height", 0);
        } finally {
            // Runs on success and failure alike, so neither the result file nor the cancel flag
            // outlives this call.
            deleteQuietly(result);
            mCancelledIds.remove(videoId);
        }
    }

    @Override
    public void cancel(String videoId) {
        // The flag is set even when no process is running yet, so download can see it after its
        // script returns.
        mCancelledIds.add(videoId);
        Process running;
        // Only the lookup is done under the map lock; the kill happens outside it so runScript's
        // cleanup is not held up.
        synchronized (mRunningProcesses) {
            running = mRunningProcesses.get(videoId);
        }
        if (running != null) {
            AppLog.logAt3(Tag.DL, LogEvent.DL_ITEM, Level.NOTICE, "rail", "youtube",
                    "ev", "kill", "id", videoId);
            // Kills the interpreter; runScript then sees a non-zero exit or its timeout and
            // returns false.
            destroyProcess(running);
        }
    }

    @Override
    public boolean downloadSubtitles(String videoId, java.io.File dst,
            String language, FormatRequest formats) {
        // Write the track as WebVTT.
        String script = buildPythonPrelude(formats)
                + "r = {}\n"
                + "try:\n"
                + "    import yt_dlp\n"
                + "    o = dict(OPTS)\n"
                + "    o['skip_download'] = True\n"
                + "    o['writesubtitles'] = True\n"
                + "    o['writeautomaticsub'] = True\n"
                + "    o['subtitleslangs'] = [" + pyQuote(language) + "]\n"
                + "    o['subtitlesformat'] = 'vtt'\n"
                + "    o['outtmpl'] = " + pyQuote(dst.getAbsolutePath()) + "\n"
                + "    with yt_dlp.YoutubeDL(o) as ydl:\n"
                + "        ydl.download([URL])\n"
                + "    r['ok'] = True\n"
                + "except Exception as e:\n"
                + "    r['error'] = repr(e)\n"
                + "    sys.exit(1)\n";
        try {
            // Success is the interpreter's exit code alone: the script exits with 1 on any yt-dlp
            // error and writes no result file.
            boolean ok = runScript(videoId, script, SUBTITLE_TIMEOUT_MS);
            // The outcome is logged as "1" or "0" for each subtitle attempt.
            AppLog.logAt4(Tag.DL, LogEvent.DL_ITEM, Level.DEBUG, "rail", "youtube",
                    "ev", "subs", "id", videoId, "ok",
                    ok ? "1" : "0");
            return ok;
        } catch (Throwable e) {
            // Any throw is turned into false, so callers of downloadSubtitles never see an
            // exception from it.
            AppLog.logAt4(Tag.DL, LogEvent.DL_ITEM, Level.WARN, "rail", "youtube",
                    "ev", "subs_failed", "id", videoId,
                    "cause", e.getClass().getSimpleName());
            return false;
        }
    }

    @Override
    public ProbeResult probe(String videoId, FormatRequest formats) {
        // Reads duration, live flag and track language without downloading.
        java.io.File result = new java.io.File(mContext.getFilesDir(),
                "yt-probe.json");
        // The probe file name is fixed, so the previous probe's result is removed before this one
        // runs.
        deleteQuietly(result);
        String script = buildPythonPrelude(formats)
                + "r = {}\n"
                + "try:\n"
                + "    import yt_dlp\n"
                + "    with yt_dlp.YoutubeDL(OPTS) as ydl:\n"
                + "        info = ydl.extract_info(URL, download=False)\n"
                + "    r['duration'] = info.get('duration') or 0\n"
                + "    r['is_live'] = bool(info.get('is_live'))\n"
                + "    r['language'] = info.get('language') or ''\n"
                + "    r['vfmt'] = None\n"
                + "    r['afmt'] = None\n"
                + "    for f in (info.get('requested_formats') or []):\n"
                + "        if f.get('vcodec') not in (None, 'none'):\n"
                + "            r['vfmt'] = f.get('format_id'); r['height'] = f.get('height')\n"
                + "        elif f.get('acodec') not in (None, 'none'):\n"
                + "            r['afmt'] = f.get('format_id')\n"
                + "    if not r['vfmt']:\n"
                + "        r['vfmt'] = info.get('format_id'); r['height'] = info.get('height')\n"
                + "        r['muxed'] = (info.get('acodec') not in (None, 'none')\n"
                + "                      and info.get('vcodec') not in (None, 'none'))\n"
                + "except Exception as e:\n"
                + "    r['error'] = repr(e)\n"
                + resultDumpCode(result);
        // Runs up to three times; if every run fails, null is returned without a loop-failure
        // report.
        if (!runScriptWithRetry(videoId, script, PROBE_TIMEOUT_MS)) return null;
        JsonMap res = readResultFile(result);
        // A missing file and a script-side error are both treated as a failed probe and reported
        // to AppLog.loopFailure for this video id.
        if (res == null || res.has("error")) {
            AppLog.loopFailure(LoopDetect.Subject.YT_PROBE, videoId);
            AppLog.log4(Tag.DL, LogEvent.DL_FAIL, "rail", "youtube",
                    "phase", "probe", "id", videoId,
                    "why", res == null ? "no_output"
                            : summarizeError(res.getString("error")));
            return null;
        }
        // A success is reported for the same subject, paired with the failure report above.
        AppLog.loopSuccess(LoopDetect.Subject.YT_PROBE, videoId);
        // The script writes '' when yt-dlp gives no language, which becomes null here.
        String lang = res.optString("language", "");
        return new ProbeResult(res.optLong("duration", 0L), res.optBoolean("is_live", false),
                lang.isEmpty() ? null : lang);
    }

    @Override
    public java.util.List<YoutubePolicy.MemberEntry> listPlaylist(String playlistId,
            int maxItems, FormatRequest formats) {
        // Flat extraction: entries are listed without extracting each video.
        // Entries without a duration come back as 0.
        java.io.File result = new java.io.File(mContext.getFilesDir(), "yt-playlist.json");
        // Removes the result of any earlier listing, since the file name is the same for every
        // playlist.
        deleteQuietly(result);
        // The script extracts this URL itself; the watch URL that runScript fills in is not used
        // by this body.
        String playlistUrl = "https://www.youtube.com/playlist?list=" + playlistId;
        String script = buildPythonPrelude(formats)
                + "r = {}\n"
                + "try:\n"
                + "    import yt_dlp\n"
                + "    o = dict(OPTS)\n"
                + "    o['skip_download'] = True\n"
                + "    o['noplaylist'] = False\n"
                + "    o['extract_flat'] = True\n"
                + "    o['playlist_items'] = '1:" + Math.max(1, maxItems) + "'\n"
                + "    o.pop('format', None)\n"
                + "    with yt_dlp.YoutubeDL(o) as ydl:\n"
                + "        info = ydl.extract_info(" + pyQuote(playlistUrl)
                        + ", download=False)\n"
                + "    ms = []\n"
                + "    for e in (info.get('entries') or []):\n"
                + "        if not e:\n"
                + "            continue\n"
                + "        vid = e.get('id')\n"
                + "        if not vid:\n"
                + "            continue\n"
                + "        d = e.get('duration')\n"
                + "        ms.append({'videoId': vid, 'durationSec': int(d) if d else 0})\n"
                + "    r['members'] = ms\n"
                + "except Exception as e:\n"
                + "    r['error'] = repr(e)\n"
                + resultDumpCode(result);
        // The "playlist:" key names the script file and the running-process entry, so
        // cancel("playlist:" + id) can stop a listing.
        if (!runScript("playlist:" + playlistId, script, PLAYLIST_TIMEOUT_MS)) return null;
        JsonMap res = readResultFile(result);
        if (res == null || res.has("error")) {
            AppLog.log4(Tag.DL, LogEvent.DL_FAIL, "rail", "youtube",
                    "phase", "enumerate", "list", playlistId,
                    "why", res == null ? "no_output"
                            : summarizeError(res.getString("error")));
            return null;
        }
        // A result without a members array is treated like a failure, giving null rather than an
        // empty list.
        JsonArray members = res.optArray("members");
        if (members == null) return null;
        java.util.List<YoutubePolicy.MemberEntry> out = new java.util.ArrayList<>();
        // Entries that are not objects or have an empty video id are skipped, so the list can be
        // shorter than the array.
        for (int i = 0; i < members.length(); i++) {
            JsonMap m = members.optMap(i);
            if (m == null) continue;
            String vid = m.optString("videoId", "");
            // Durations default to 0, matching the script, which writes 0 for entries without a
            // duration.
            if (!vid.isEmpty()) {
                out.add(new YoutubePolicy.MemberEntry(vid, m.optLong("durationSec", 0L)));
            }
        }
        // Logs the count actually returned, after skipped entries.
        AppLog.log3Num(Tag.DL, LogEvent.DL_BATCH, "rail", "youtube",
                "list", playlistId, "n", out.size());
        return out;
    }

    @Override
    public boolean isAvailable() {
        // Both the user setting and an installed wheel are required; an unpacked directory is not
        // needed, since getYtdlpDir unpacks on demand.
        if (!YoutubeSettings.isEnabled(mContext)) return false;
        return YtdlpInstaller.hasWheel(YoutubeSettings.getBaseDir(mContext));
    }

    /** Installed yt-dlp directory, falling back to {@link #getBinaryFile()}. */
    private java.io.File getYtdlpDir() {
        // Looks for an unpacked yt-dlp first; the result is placed on the script's sys.path.
        java.io.File filesDir = YoutubeSettings.getBaseDir(mContext);
        java.io.File dir = YtdlpInstaller.findInstalledDir(filesDir);
        // The wheel is present but not unpacked: unpack it now.
        if (dir == null && YtdlpInstaller.hasWheel(filesDir)) {
            StringBuilder detail = new StringBuilder();
            boolean ok = YtdlpInstaller.unpackWheel(filesDir, detail);
            AppLog.log3(Tag.DL, LogEvent.DL_VERIFY, "rail", "youtube",
                    "what", "wheel", "res", ok ? "unpacked" : "unpack_failed");
            // Looked up again after unpacking, since unpackWheel reports only success and its
            // detail.
            dir = YtdlpInstaller.findInstalledDir(filesDir);
        }
        if (dir == null) {
            // Reached when neither an unpacked directory nor a wheel to unpack is found.
            return getBinaryFile();
        }
        return dir;
    }

    /**
     * Resolves the direct stream URLs of a video through yt-dlp without
     * downloading it.
     */
    private StreamResolver.ResolvedStream resolveStream(String videoId, boolean preferLowerQuality,
            FormatRequest formats) {
        // Shared fixed file, so this method must only run under LOCK, as resolve does.
        java.io.File result = new java.io.File(mContext.getFilesDir(), RESULT_FILE);
        deleteQuietly(result);
        // Without preferLowerQuality the format comes from FormatSelector for the requested height
        // and fps; with it, the format key is dropped and yt-dlp picks by its own default.
        boolean ran = runScriptWithRetry(videoId,
                buildPythonPrelude(formats)
                + "r = {}\n"
                + "try:\n"
                + "    import yt_dlp\n"
                + "    o = dict(OPTS)\n"
                + "    o['skip_download'] = True\n"
                + (preferLowerQuality
                        ? "    o.pop('format', None)\n"
                        : "    o['format'] = " + pyQuote(FormatSelector
                                .videoFormat(formats.maxHeight, formats.fps)) + "\n")
                + "    with yt_dlp.YoutubeDL(o) as ydl:\n"
                + "        info = ydl.extract_info(URL, download=False)\n"
                + "    r['is_live'] = bool(info.get('is_live'))\n"
                + "    req = info.get('requested_formats') or []\n"
                + "    if req:\n"
                + "        for f in req:\n"
                + "            if f.get('vcodec') not in (None, 'none'):\n"
                + "                r['video_url'] = f.get('url')\n"
                + "            elif f.get('acodec') not in (None, 'none'):\n"
                + "                r['audio_url'] = f.get('url')\n"
                + "    else:\n"
                + "        r['video_url'] = info.get('url')\n"
                + "except Exception as e:\n"
                + "    r['error'] = repr(e)\n"
                + resultDumpCode(result),
                RESOLVE_TIMEOUT_MS);
        // All three attempts failed to run; nothing is logged here beyond what runScript logged.
        if (!ran) {
            return null;
        }
        JsonMap res = readResultFile(result);
        // Script errors and missing output count as failures for the resolve loop tracking.
        if (res == null || res.has("error")) {
            AppLog.loopFailure(LoopDetect.Subject.YT_RESOLVE, videoId);
            AppLog.log4(Tag.DL, LogEvent.DL_FAIL, "rail", "youtube",
                    "phase", "resolve", "id", videoId,
                    "why", res == null ? "no_output"
                            : summarizeError(res.getString("error")));
            return null;
        }
        AppLog.loopSuccess(LoopDetect.Subject.YT_RESOLVE, videoId);
        // When yt-dlp returns separate formats the script stores one URL for video and one for
        // audio; otherwise the single URL is stored as video.
        String video = res.optString("video_url", "");
        // Without a video URL there is nothing to play, even when an audio URL exists.
        if (video.isEmpty()) {
            return null;
        }
        String audio = res.optString("audio_url", "");
        // An empty audio URL becomes null, meaning the video URL is the only stream; the current
        // time is stored with the result.
        return new StreamResolver.ResolvedStream(videoId, video, audio.isEmpty() ? null : audio,
                res.optBoolean("is_live", preferLowerQuality),
                System.currentTimeMillis());
    }

    /**
     * Returns true only when the interpreter is found, the script is written, the process starts
     * and exits with code 0 within timeoutMs.
     */
    private boolean runScript(String videoId, String body, long timeoutMs) {
        String python = YoutubeSettings.getInterpreterPath(mContext);
        // No interpreter configured means nothing can run.
        if (python == null) {
            return false;
        }
        java.io.File script = new java.io.File(mContext.getFilesDir(),
                "yt-" + videoId + ".py");
        Process process = null;
        try {
            body = body.replace("URL = ''",
                    "URL = " + pyQuote("https://www.youtube.com/watch?v=" + videoId));
            try (java.io.OutputStream os = new java.io.FileOutputStream(script)) {
                os.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            // The launcher is started with the interpreter path and the script path as its
            // arguments.
            ProcessBuilder pb = new ProcessBuilder(YoutubeSettings.getLauncher(mContext).getAbsolutePath(), python,
                    script.getAbsolutePath());
            // Merges stderr into stdout so one drain thread empties all the process output.
            pb.redirectErrorStream(true);
            // Lets the interpreter find its shared libraries.
            pb.environment().put("LD_LIBRARY_PATH",
                    YoutubeSettings.getLibraryDir(mContext).getAbsolutePath());
            // Point OpenSSL at the CA bundle, if there is one.
            String ca = CertBundle.getPath(mContext);
            if (ca != null) {
                pb.environment().put("SSL_CERT_FILE", ca);
            }
            // Registered only after a successful start, so cancel never sees a process that failed
            // to launch.
            process = pb.start();
            synchronized (mRunningProcesses) {
                mRunningProcesses.put(videoId, process);
            }
            // A final copy is needed because the lambda cannot capture the reassigned local.
            final Process p = process;
            Thread outDrain = new Thread(() -> drainOutput(p), "ytdlp-out");
            outDrain.setDaemon(true);
            outDrain.start();
            // On timeout the process is killed and the run counts as failed.
            if (!waitForExit(process, timeoutMs)) {
                AppLog.log4Num(Tag.DL, LogEvent.DL_FAIL, "rail", "youtube",
                        "phase", "exec_timeout", "id", videoId, "ms", timeoutMs);
                destroyProcess(process);
                return false;
            }
            // Non-zero codes are logged but not retried here; runScriptWithRetry does that.
            int rc = process.exitValue();
            if (rc != 0) {
                AppLog.log4Num(Tag.DL, LogEvent.DL_FAIL, "rail", "youtube",
                        "phase", "exec", "id", videoId, "rc", rc);
            }
            return rc == 0;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
            if (process != null) {
                destroyProcess(process);
            }
            return false;
        } catch (Throwable e) {
            // Any launch failure is reported as a failed run. Only the class
            // of the exception is logged, not its message.
            AppLog.log4(Tag.DL, LogEvent.DL_FAIL, "rail", "youtube",
                    "phase", "launch", "id", videoId,
                    "cause", e.getClass().getSimpleName());
            if (process != null) {
                destroyProcess(process);
            }
            return false;
        } finally {
            // Always removes the registration and the script file, whichever way the run ended.
            synchronized (mRunningProcesses) {
                mRunningProcesses.remove(videoId);
            }
            //noinspection ResultOfMethodCallIgnored
            script.delete();
        }
    }

    /**
     * Total runs, not retries: 3 means one first try and two retries.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;

    /**
     * Delay unit scaled by the attempt number.
     */
    private static final long RETRY_BASE_DELAY_MS = 5_000L;

    /**
     * Runs the script up to {@link #MAX_RETRY_ATTEMPTS} times, waiting longer
     * after each failed attempt.
     */
    private boolean runScriptWithRetry(String videoId, String body, long timeoutMs) {
        // Stops at the first successful run.
        for (int attempt = 1; attempt <= MAX_RETRY_ATTEMPTS; attempt++) {
            if (runScript(videoId, body, timeoutMs)) {
                return true;
            }
            // No sleep after the last attempt: failures wait 5 s, then 10 s, then return false.
            if (attempt < MAX_RETRY_ATTEMPTS) {
                try {
                    // The multiplication is done in long so the product cannot overflow int.
                    Thread.sleep((long) attempt * RETRY_BASE_DELAY_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }

    /** Fallback yt-dlp location provided by the installer. */
    public java.io.File getBinaryFile() {
        // Located by the installer under the same base directory as the wheel.
        return YtdlpInstaller.getBinaryFile(YoutubeSettings.getBaseDir(mContext));
    }

    /**
     * Runs on a daemon thread so a stuck read cannot keep the app process alive.
     */
    private static void drainOutput(Process p) {
        // Drained so a chatty interpreter cannot block on a full pipe.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(p.getInputStream()))) {
            //noinspection StatementWithEmptyBody
            while (reader.readLine() != null) {
                // discard
            }
        } catch (Throwable ignored) {
            // best-effort
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the added escapes are not escaped
     * again: it's becomes 'it\'s'.
     */
    private static String pyQuote(String s) {
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * Two minutes for each resolve run, so three attempts plus 15 s of waits can take about six
     * minutes.
     */
    private static final long RESOLVE_TIMEOUT_MS = 120_000L;

    /**
     * 90 s for a subtitle run, which is not retried.
     */
    private static final long SUBTITLE_TIMEOUT_MS = 90_000L;

    /**
     * 90 s for each probe attempt.
     */
    private static final long PROBE_TIMEOUT_MS = 90_000L;

    /**
     * Two minutes for a single playlist listing run.
     */
    private static final long PLAYLIST_TIMEOUT_MS = 120_000L;

    /**
     * Script header shared by every operation: CA bundle, sys.path onto the
     * yt-dlp directory, the URL placeholder, the video and audio format
     * strings, the base options and, if given, the extractor args.
     */
    private String buildPythonPrelude(FormatRequest formats) {
        // Both limits come from the caller's FormatRequest and go into the video format string.
        int height = formats.maxHeight;
        int fps = formats.fps;
        // H.264 video within the height and fps limits, then within the
        // height limit alone.
        String format = String.format(java.util.Locale.US,
                "bv*[height<=%d][fps<=%d][vcodec^=avc1]/"
                        + "bv*[height<=%d][vcodec^=avc1]",
                height, fps, height)
                ;
        // With height 720 and fps 30 this is
        // bv*[height<=720][fps<=30][vcodec^=avc1]/bv*[height<=720][vcodec^=avc1]; Locale.US keeps
        // the digits ASCII.
        String vfmt = format;
        // AAC audio with at most two channels, then any AAC, then the best audio of any codec.
        String afmt = "ba[acodec^=mp4a][audio_channels<=2]/ba[acodec^=mp4a]/ba";

        // Set inside the script too, in addition to the environment variable runScript passes.
        String ssl = CertBundle.getPath(mContext);
        StringBuilder p = new StringBuilder();
        p.append("import sys, json, os\n");
        if (ssl != null) {
            p.append("os.environ['SSL_CERT_FILE'] = ")
                    .append(pyQuote(ssl)).append('\n');
        }
        // Inserted at the front of sys.path so this copy of yt_dlp is imported ahead of any other
        // on the path.
        p.append("sys.path.insert(0, ")
                .append(pyQuote(getYtdlpDir().getAbsolutePath())).append(")\n");
        // runScript replaces this exact text, so it must stay byte for byte as written.
        p.append("URL = ''\n");
        p.append("VFMT = ").append(pyQuote(vfmt)).append('\n');
        p.append("AFMT = ").append(pyQuote(afmt)).append('\n');
        // Base options copied by every script body; format defaults to VFMT and each body may
        // override it or drop it.
        p.append("OPTS = {'quiet': True, 'no_warnings': True, 'noplaylist': True,\n")
                .append("        'skip_download': True, 'noprogress': True, 'retries': 2,\n")
                .append("        'socket_timeout': 30, 'nocheckcertificate': False,\n")
                .append("        'format': VFMT}\n");
        // A blank or whitespace-only string adds nothing to the script.
        if (formats.extractorArgs != null && !formats.extractorArgs.trim().isEmpty()) {
            // Parsed by yt-dlp's own option parser and stored in OPTS, so
            // every option dict copied from OPTS carries them.
            p.append("try:\n")
                    .append("    from yt_dlp import parse_options as _po\n")
                    .append("    _r = _po(['--extractor-args', ")
                    .append(pyQuote(formats.extractorArgs))
                            .append(", 'https://www.youtube.com/watch?v=dQw4w9WgXcQ'])\n")
                    .append("    _yo = _r[3] if isinstance(_r, tuple) else _r.ydl_opts\n")
                    .append("    _ea = (_yo or {}).get('extractor_args')\n")
                    .append("    if _ea:\n")
                    .append("        OPTS['extractor_args'] = _ea\n")
                    .append("except Exception:\n")
                    .append("    pass\n");
        }
        // The body is appended directly after this text, so every line here ends with a newline.
        return p.toString();
    }

    /**
     * Appended after a body's try/except, so the dict r is written on both success and error.
     */
    private static String resultDumpCode(java.io.File result) {
        return "open(" + pyQuote(result.getAbsolutePath())
                + ", 'w').write(json.dumps(r))\n";
    }

    /**
     * Returns null for a missing file or any failure while reading or parsing, logging only the
     * exception class.
     */
    private static JsonMap readResultFile(java.io.File f) {
        if (!f.isFile()) {
            return null;
        }
        // Reads the whole file into one buffer sized to its length.
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            // The length is taken once before reading; reading stops at end of file even if the
            // file has become shorter.
            int len = (int) f.length();
            byte[] buf = new byte[len];
            int off = 0;
            // Loops because a single read may fill only part of the buffer.
            while (off < len) {
                int n = in.read(buf, off, len - off);
                if (n < 0) break;
                off += n;
            }
            // Decodes only the bytes actually read, as UTF-8.
            return new JsonMap(new String(buf, 0, off,
                    java.nio.charset.StandardCharsets.UTF_8));
        } catch (Throwable e) {
            AppLog.log3(Tag.DL, LogEvent.DL_FAIL, "rail", "youtube",
                    "phase", "read_result",
                    "cause", e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Returns true if the process exited within timeoutMs, false if it is still running.
     */
    private static boolean waitForExit(Process p, long timeoutMs)
            throws InterruptedException {
        // API 26 and above have a timed waitFor; older versions poll below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return p.waitFor(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        // elapsedRealtime is monotonic, so a change of wall-clock time does not move the deadline.
        long deadline = android.os.SystemClock.elapsedRealtime() + timeoutMs;
        while (android.os.SystemClock.elapsedRealtime() < deadline) {
            try {
                // exitValue throws IllegalThreadStateException while the process is still running,
                // so a normal return means it has exited.
                p.exitValue();
                return true;
            } catch (IllegalThreadStateException e) {
                Thread.sleep(100);
            }
        }
        return false;
    }

    /**
     * On API 26 and above the kill is forced; older versions only have destroy.
     */
    private static void destroyProcess(Process p) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            p.destroyForcibly();
        } else {
            p.destroy();
        }
    }

    /**
     * 30 × 60 × 1000 = 1,800,000 ms, thirty minutes for the whole video and audio fetch.
     */
    private static final long DOWNLOAD_TIMEOUT_MS = 30L * 60L * 1000L;

    /** Deletes the file, ignoring any failure. */
    private static void deleteQuietly(java.io.File f) {
        // Also used on files that may not exist; a false return is ignored.
        try {
            f.delete();
        } catch (Throwable ignored) {
            // best-effort
        }
    }

    /**
     * Shortens a yt-dlp error message to at most 96 characters of plain
     * words: words containing "://" or "=", or longer than 24 characters,
     * are dropped.
     */
    private static String summarizeError(String msg) {
        // Null or empty input gives an empty string.
        if (msg == null || msg.isEmpty()) return "";
        StringBuilder out = new StringBuilder(96);
        // Splits on runs of whitespace, so several spaces count as one gap.
        for (String w : msg.split("\\s+")) {
            if (w.contains("://") || w.contains("=") || w.length() > 24) continue;
            // The +1 counts the separating space, so output never exceeds 96 characters; later
            // words are dropped once one does not fit.
            if (out.length() + w.length() + 1 > 96) break;
            if (out.length() > 0) out.append(' ');
            out.append(w);
        }
        return out.toString();
    }
}
