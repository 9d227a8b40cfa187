package databinding;

import android.text.TextUtils;
import android.view.View;

import androidx.databinding.Observable;

/**
 * Watches the view model's update message; each new non-empty message is handed back to the
 * listener on the main thread (through the root view) to be shown.
 */
public class BedPlayer extends Observable.OnPropertyChangedCallback {
    public interface Listener {
        String getUpdateMessage();

        void onMessage(String msg, boolean newVersion);
    }

    private final View root;
    private final Listener listener;

    public BedPlayer(View root, Listener listener) {
        this.root = root;
        this.listener = listener;
    }

    @Override
    public void onPropertyChanged(Observable sender, int propertyId) {
        final String message = listener.getUpdateMessage();
        if (!TextUtils.isEmpty(message)) {
            root.post(() -> listener.onMessage(message, false));
        }
    }
}
