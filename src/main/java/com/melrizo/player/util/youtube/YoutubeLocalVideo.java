package com.melrizo.player.util.youtube;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * The YouTube videos kept on this device, in filesDir/youtube: "<id>.mp4" per video,
 * "<id>.<language>.vtt" per caption, "list-<listId>.txt" (one video id a line) per playlist and
 * "web-<sha1 of url>.mp4" for videos known only by their web address. A file's modification time
 * is its last use.
 */
public final class YoutubeLocalVideo {
    private static YoutubeLocalVideo instance;

    private final File dir;

    /** A cached video: its file and size, the caption language found (or null) and the start. */
    public static final class ResolvedStream {
        public final File file;
        public final long bytes;
        public final String captionLanguage;
        public final long startSeconds;

        public ResolvedStream(File file, long bytes, String captionLanguage, long startSeconds) {
            this.file = file;
            this.bytes = bytes;
            this.captionLanguage = captionLanguage;
            this.startSeconds = startSeconds;
        }
    }

    /** One cached video of a playlist, with its caption when there is one. */
    public static final class LocalPlaylistItem implements Serializable {
        public final File videoFile;
        public final File subtitleFile;
        public final String subtitleLabel;

        public LocalPlaylistItem(File videoFile, File subtitleFile, String subtitleLabel) {
            this.videoFile = videoFile;
            this.subtitleFile = subtitleFile;
            this.subtitleLabel = subtitleLabel;
        }

        /** The same video without its caption. */
        public LocalPlaylistItem toSource() {
            return new LocalPlaylistItem(videoFile, null, null);
        }
    }

    private YoutubeLocalVideo(File dir) {
        this.dir = dir;
    }

    /** Null when the cache folder cannot be made. */
    public static synchronized YoutubeLocalVideo getInstance(Context context) {
        if (instance == null) {
            File dir = new File(context.getFilesDir(), "youtube");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            instance = new YoutubeLocalVideo(dir);
        }
        return instance;
    }

    /**
     * Whether a YouTube download is still writing into the cache. Nothing downloads here: the
     * videos in the folder are put there from outside (the yt-dlp runtime is not wired in).
     */
    public static boolean hasPendingDownloads() {
        return false;
    }

    private File videoFile(String videoId) {
        return new File(dir, videoId + ".mp4");
    }

    public ResolvedStream findVideo(String videoId) {
        File file = videoFile(videoId);
        if (!file.isFile() || file.length() == 0) {
            return null;
        }
        return new ResolvedStream(file, file.length(), findCaptionLanguage(videoId), 0);
    }

    /** Null unless the list and every one of its videos are cached. */
    public List<LocalPlaylistItem> findPlaylist(String listId) {
        File list = new File(dir, "list-" + listId + ".txt");
        if (!list.isFile()) {
            return null;
        }
        List<LocalPlaylistItem> items = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(list))) {
            String id;
            while ((id = reader.readLine()) != null) {
                id = id.trim();
                if (id.isEmpty()) continue;
                ResolvedStream video = findVideo(id);
                if (video == null) {
                    return null;
                }
                String language = video.captionLanguage;
                items.add(new LocalPlaylistItem(video.file,
                        language == null ? null : getCaptionFile(id, language), language));
            }
        } catch (Exception e) {
            return null;
        }
        return items.isEmpty() ? null : items;
    }

    public void markUsed(String videoId, long timeMs) {
        File file = videoFile(videoId);
        if (file.isFile()) {
            file.setLastModified(timeMs);
        }
    }

    /** The language of the first caption cached for the video, or null. */
    public String findCaptionLanguage(String videoId) {
        File[] files = dir.listFiles();
        if (files == null) return null;
        String prefix = videoId + ".";
        for (File f : files) {
            String name = f.getName();
            if (name.startsWith(prefix) && name.endsWith(".vtt")) {
                String language = name.substring(prefix.length(), name.length() - 4);
                if (!language.isEmpty()) return language;
            }
        }
        return null;
    }

    public File getCaptionFile(String videoId, String language) {
        return new File(dir, videoId + "." + language + ".vtt");
    }

    public boolean hasWebUrl(String webUrl) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(webUrl.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return new File(dir, "web-" + hex + ".mp4").isFile();
        } catch (Exception e) {
            return false;
        }
    }
}
