package com.melrizo.player.vo;

import android.os.Build;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Playback event data structure for music compliance reporting
 * Contains all fields matching the CSV format
 */
public class PlaybackEvent {

    /**
     * Shared by every event. The pattern writes a literal 'Z', so the output is only correct while
     * the zone stays UTC.
     */
    private static final SimpleDateFormat ISO_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private static final Gson gson = new GsonBuilder().serializeNulls().create();

    static {
        // Without this the local time would carry the 'Z' suffix. For example, 14:00 in UTC+2
        // would appear as 14:00Z instead of 12:00Z.
        ISO_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    // Tracking Fields
    public String deviceId;
    public String accountId;
    public String playbackStartTime;  // ISO 8601 format
    public String playbackEndTime;    // ISO 8601 format
    public long durationPlayed;       // Seconds
    public String endReason;
    public String deviceName;
    public String massiveMusicTrackId;
    public String massiveMusicReleaseId;
    public String trackName;
    public String artistName;
    public String trackAlbum;
    public long trackDuration;        // Seconds
    public String massiveMusicUserId;
    public String trackSource;
    public String trackAssetId;
    public String stationAssetId;
    public String stationName;
    public String stationPlaylistId;
    public String stationPlaylistName;

    // Constant Fields (always same value)
    public final String playbackType = "station";
    public String playMode;
    public final String clientPlatform = "melrizo";
    public final String clientVersion = "v2";
    public final String deviceOs = "android";

    // Device Info Fields
    public String deviceOsVersion;
    public String deviceModel;
    public String deviceManufacturer;
    public String appVersion;
    public String timezone;

    // Computed Fields
    public Number completionPercentage;

    // Venue Tracking Fields (optional)
    public String zoneId;
    public String locationId;

    /**
     * Device fields are taken from the running device here. fromCsvLine overwrites them with the
     * stored values afterwards.
     */
    public PlaybackEvent() {
        this.deviceOsVersion = String.valueOf(Build.VERSION.SDK_INT);
        this.deviceModel = Build.MODEL;
        this.deviceManufacturer = Build.MANUFACTURER;
        this.appVersion = "5.19.61";
        this.timezone = TimeZone.getDefault().getID();
    }

    /**
     * Convert to CSV line for storage
     * Properly escapes fields containing commas, quotes, or newlines
     */
    public String toCsvLine() {
        // Column order must stay in step with csvHeader() and the indexes in fromCsvLine(); there
        // are 33 columns. Null strings become empty columns, which fromCsvLine reads back as null,
        // so null and "" are not told apart after a round trip.
        return String.join(",",
                csvEscape(deviceId),
                csvEscape(accountId),
                csvEscape(playbackStartTime),
                csvEscape(playbackEndTime),
                String.valueOf(durationPlayed),
                csvEscape(endReason),
                csvEscape(deviceName),
                csvEscape(massiveMusicTrackId),
                csvEscape(massiveMusicReleaseId),
                csvEscape(trackName),
                csvEscape(artistName),
                csvEscape(trackAlbum),
                String.valueOf(trackDuration),
                csvEscape(massiveMusicUserId),
                csvEscape(trackSource),
                csvEscape(trackAssetId),
                csvEscape(stationAssetId),
                csvEscape(stationName),
                csvEscape(stationPlaylistId),
                csvEscape(stationPlaylistName),
                csvEscape(playbackType),
                csvEscape(playMode),
                csvEscape(clientPlatform),
                csvEscape(clientVersion),
                csvEscape(deviceOs),
                csvEscape(deviceOsVersion),
                csvEscape(deviceModel),
                csvEscape(deviceManufacturer),
                csvEscape(appVersion),
                csvEscape(timezone),
                completionPercentage != null ? String.valueOf(completionPercentage) : "",
                csvEscape(zoneId),
                csvEscape(locationId)
        );
    }

    /**
     * Convert to JSON
     */
    public String toJson() {
        return gson.toJson(this);
    }

    public Map<String, Object> toMap() {
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        return gson.fromJson(gson.toJson(this), type);
    }

    /**
     * Escape a field value for CSV format.
     * Wraps in double quotes if the value contains commas, quotes, or newlines.
     * Double quotes within the value are escaped by doubling them.
     */
    private static String csvEscape(String value) {
        // Example: a"b,c becomes "a""b,c".
        if (value == null) return "";
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * Return the CSV header line matching the field order in toCsvLine().
     */
    public static String csvHeader() {
        return "deviceId,accountId,playbackStartTime,playbackEndTime,durationPlayed,"
                + "endReason,deviceName,massiveMusicTrackId,massiveMusicReleaseId,"
                + "trackName,artistName,trackAlbum,trackDuration,massiveMusicUserId,"
                + "trackSource,trackAssetId,stationAssetId,stationName,"
                + "stationPlaylistId,stationPlaylistName,playbackType,playMode,"
                + "clientPlatform,clientVersion,deviceOs,deviceOsVersion,"
                + "deviceModel,deviceManufacturer,appVersion,timezone,"
                + "completionPercentage,zoneId,locationId";
    }

    /**
     * Parse a PlaybackEvent from a CSV line.
     *
     * Returns null for truncated lines.
     *
     * Column order matches toCsvLine() / csvHeader().
     *
     * @param csvLine a single line from the CSV file (no trailing newline expected)
     * @return a populated PlaybackEvent, or null if the line has too few fields
     */
    public static PlaybackEvent fromCsvLine(String csvLine) {
        // csvLine must not be null, since parseCsvLine reads its length directly.
        String[] fields = parseCsvLine(csvLine);
        // Minimum 30 fields = the columns through timezone (index 0–29).
        if (fields.length < 30) {
            return null;
        }
        PlaybackEvent event = new PlaybackEvent();
        event.deviceId = nullIfEmpty(fields[0]);
        event.accountId = nullIfEmpty(fields[1]);
        event.playbackStartTime = nullIfEmpty(fields[2]);
        event.playbackEndTime = nullIfEmpty(fields[3]);
        // Non-numeric or empty values become 0 rather than rejecting the line.
        event.durationPlayed = parseLongSafe(fields[4]);
        event.endReason = nullIfEmpty(fields[5]);
        event.deviceName = nullIfEmpty(fields[6]);
        event.massiveMusicTrackId = nullIfEmpty(fields[7]);
        event.massiveMusicReleaseId = nullIfEmpty(fields[8]);
        event.trackName = nullIfEmpty(fields[9]);
        event.artistName = nullIfEmpty(fields[10]);
        event.trackAlbum = nullIfEmpty(fields[11]);
        event.trackDuration = parseLongSafe(fields[12]);
        event.massiveMusicUserId = nullIfEmpty(fields[13]);
        event.trackSource = nullIfEmpty(fields[14]);
        event.trackAssetId = nullIfEmpty(fields[15]);
        event.stationAssetId = nullIfEmpty(fields[16]);
        event.stationName = nullIfEmpty(fields[17]);
        event.stationPlaylistId = nullIfEmpty(fields[18]);
        event.stationPlaylistName = nullIfEmpty(fields[19]);
        // fields[20] = playbackType (constant "station") — skipped; the field has a fixed
        // initializer and cannot be assigned after construction.
        event.playMode = nullIfEmpty(fields[21]);
        // fields[22] = clientPlatform (constant "melrizo") — skipped; the field has a
        // fixed initializer and cannot be assigned after construction.
        // fields[23] = clientVersion (constant "v2") — skipped; the field has a fixed
        // initializer and cannot be assigned after construction.
        // fields[24] = deviceOs (constant "android") — skipped; the field has a fixed
        // initializer and cannot be assigned after construction.
        event.deviceOsVersion = nullIfEmpty(fields[25]);
        event.deviceModel = nullIfEmpty(fields[26]);
        event.deviceManufacturer = nullIfEmpty(fields[27]);
        event.appVersion = nullIfEmpty(fields[28]);
        event.timezone = nullIfEmpty(fields[29]);
        // Columns 30–32 (completionPercentage, zoneId, locationId) are optional;
        // bounds checks keep them optional.
        if (30 < fields.length) {
            String completionStr = nullIfEmpty(fields[30]);
            if (completionStr != null) {
                try {
                    // Example: "100" is stored as 100L and "12.5" as 12.5.
                    double d = Double.parseDouble(completionStr);
                    // Preserve integer vs double so Gson serialises as intended
                    event.completionPercentage = (d == Math.floor(d))
                            ? (Number) (long) d
                            : (Number) d;
                } catch (Exception ignored) {
                    // leave null on parse failure
                }
            }
        }
        if (31 < fields.length) {
            event.zoneId = nullIfEmpty(fields[31]);
        }
        if (32 < fields.length) {
            event.locationId = nullIfEmpty(fields[32]);
        }
        return event;
    }

    /**
     * Parse a CSV line into its component fields, respecting double-quoted fields
     * that may contain commas (RFC 4180). Does not treat CR/LF as field terminators.
     */
    private static String[] parseCsvLine(String line) {
        java.util.List<String> result = new java.util.ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        // A quote toggles quoted mode wherever it appears, not only at the start of a field, so
        // a"b"c parses as abc.
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (inQuotes) {
                if (ch == '"') {
                    // Check for escaped quote ("")
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        current.append('"');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    current.append(ch);
                }
            } else {
                if (ch == '"') {
                    inQuotes = true;
                } else if (ch == ',') {
                    result.add(current.toString());
                    current.setLength(0);
                } else {
                    // Do NOT break on \r or \n — treat all non-quote, non-comma
                    // characters as literal field content per RFC 4180.
                    current.append(ch);
                }
            }
        }
        // The last field is always added. So "" yields one empty field, and a trailing comma
        // yields a trailing empty field.
        result.add(current.toString());
        return result.toArray(new String[0]);
    }

    /** Return null for empty strings */
    private static String nullIfEmpty(String value) {
        return (value == null || value.isEmpty()) ? null : value;
    }

    /** Parse a long, returning 0 on any parse failure (NumberFormatException, null) */
    private static long parseLongSafe(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Set timing from epoch milliseconds
     */
    public void setPlaybackTiming(long startMs, long durationMs) {
        // The end time keeps full milliseconds, but durationPlayed is truncated: 2999 ms gives 2
        // s, which fails meetsComplianceThreshold.
        this.playbackStartTime = ISO_FORMAT.format(new Date(startMs));
        this.playbackEndTime = ISO_FORMAT.format(new Date(startMs + durationMs));
        this.durationPlayed = durationMs / 1000;
    }

    /**
     * Calculate completion percentage, capped at 100%.
     * Rounds to 2 decimal places, and uses an integer representation
     * when the value has no fractional part (e.g. 100 instead of 100.0).
     */
    public void calculateCompletionPercentage() {
        if (durationPlayed > 0 && trackDuration > 0) {
            // Example: 45 s of a 180 s track gives 25.0, stored as 25L; 1 s of a 3 s track gives
            // 33.33.
            double pct = ((double) durationPlayed / (double) trackDuration) * 100.0;
            if (pct > 100.0) {
                pct = 100.0;
            }
            // Round to 2 decimal places
            pct = Math.round(pct * 100.0) / 100.0;
            // Use long when the value has no decimal part for cleaner output
            if (pct == Math.floor(pct)) {
                this.completionPercentage = (long) pct;
            } else {
                this.completionPercentage = pct;
            }
        } else {
            // Unknown or zero durations clear any earlier value, so the CSV column is written
            // empty.
            this.completionPercentage = null;
        }
    }

    /**
     * Check if this event meets the compliance threshold for submission.
     * Minimum 3 seconds played, or half the track duration (whichever is less),
     * but with an absolute floor of 3 seconds and a ceiling of 30 seconds.
     */
    public boolean meetsComplianceThreshold() {
        // Must have played at least 3 seconds
        if (durationPlayed < 3) return false;
        // If track duration is unknown (0), accept if >= 3 seconds
        if (trackDuration <= 0) return true;
        // Threshold = whichever is smaller: 30 seconds or half the track duration.
        long threshold = Math.min(30, trackDuration / 2);
        // Example: a 200 s track needs 30 s and a 40 s track needs 20 s. A 4 s track gives 2 s, so
        // the 3 s check above is what applies.
        return durationPlayed >= threshold;
    }
}
