package app.device;

import com.melrizo.player.vo.Assets;

import java.io.File;

/**
 * Stand-in for the signage hardware's screen-capture source (a capture device is not available
 * here). start/stop only track the running state; no capture is ever delivered, so the slide keeps
 * showing its downloaded image.
 */
public class SignageDevice {

    /** Receives each new capture of the asset as an image file. */
    public interface Callback {
        void onAssetLoaded(Assets assets, File file);

        boolean hasAudio();
    }

    private final Callback callback;
    private Assets running;

    public SignageDevice(Callback callback) {
        this.callback = callback;
    }

    public void start(Assets assets) {
        running = assets;
    }

    public void stop() {
        running = null;
    }

    public boolean isRunning() {
        return running != null;
    }
}
