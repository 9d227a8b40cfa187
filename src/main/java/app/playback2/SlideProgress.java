/*
 * Immutable progress event pushed on a controller's subject while slides load; each constructor
 * fills the fields it knows and sets the rest to fixed defaults (index -1, progress 1, byte counts
 * -1).
 */
package app.playback2;

public class SlideProgress {
    public final int count;
    public final int index;
    public final float progress;
    public final long bytesDone;
    public final long bytesTotal;
    public final DisplaySlideData result;
    public final int state;

    public SlideProgress() {
        count = 0;
        index = -1;
        progress = 1f;
        bytesDone = -1;
        bytesTotal = -1;
        result = null;
        state = 0;
    }

    public SlideProgress(DisplaySlideData result, int state) {
        count = 0;
        index = -1;
        progress = 1f;
        bytesDone = -1;
        bytesTotal = -1;
        this.result = result;
        this.state = state;
    }

    public SlideProgress(int count, int index, DisplaySlideData result, int state) {
        this.count = count;
        this.index = index;
        progress = 1f;
        bytesDone = -1;
        bytesTotal = -1;
        this.result = result;
        this.state = state;
    }

    public SlideProgress(int count, int index, float progress, long bytesDone, long bytesTotal, DisplaySlideData result) {
        this.count = count;
        this.index = index;
        this.progress = progress;
        this.bytesDone = bytesDone;
        this.bytesTotal = bytesTotal;
        this.result = result;
        // Only this byte-level constructor sets state 1; the others take state from the caller, or
        // 0 for the no-argument one.
        state = 1;
    }
}
