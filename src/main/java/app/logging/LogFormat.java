package app.logging;

/**
 * Version of the on-disk line format (RecordFormatter), written into the start record and the
 * export.
 */
public enum LogFormat {
    DEFAULT(1);

    private final int version;

    LogFormat(int version) {
        this.version = version;
    }

    public final int getVersion() {
        return version;
    }
}
