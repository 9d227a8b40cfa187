package com.melrizo.player.vo;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Playlist or asset options: scaling, background audio, orientation, per-item metadata.
 */
public class Options implements Serializable {
    public String scaleImage;
    public String scaleVideo;
    public String scaleDocument;
    public String orientation;
    public boolean resumeOnNextPlay;
    public String backgroundAudioType;
    public String backgroundAudio;
    public String backgroundAudioAWSS3ID;
    public String bucket;
    public ApplyToData applyToData;
    public List<PlaylistMetaData> metaData;

    public String getScaleImage() {
        return scaleImage;
    }

    public String getScaleVideo() {
        return scaleVideo;
    }

    public String getScaleDocument() {
        return scaleDocument;
    }

    public boolean isBgMp3() {
        return BackgroundAudioType.MP3.getName().equals(backgroundAudioType)
                && !TextUtils.isEmpty(backgroundAudioAWSS3ID);
    }

    public String getBgMp3Id() {
        return isBgMp3() ? backgroundAudioAWSS3ID : null;
    }

    public PlaylistMetaData findMetaData(String uid) {
        if (metaData == null || uid == null) return null;
        for (PlaylistMetaData m : metaData) {
            if (uid.equals(m.uid)) return m;
        }
        return null;
    }
}
