/*
 * Abstract base carrying the asset id that AssetController subscribes to and polls.
 */
package app.playback;

public abstract class AssetRef {
    public final String assetId;

    public AssetRef(String assetId) {
        this.assetId = assetId;
    }
}
