/*
 * Contract for reading and updating the playback position and its current sync slot.
 */
package slide.pager;

public interface PlaybackController {
    long getPosition();

    void updatePosition(final int slideCount, final boolean start);

    SyncPosition getCurrentSlot();
}
