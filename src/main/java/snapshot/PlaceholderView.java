package snapshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The last stored frame of a dashboard, shown over the slide while the live page loads, with a
 * small age line at the bottom.
 */
public class PlaceholderView extends FrameLayout {
    private final ImageView image;
    private final TextView message;
    private Bitmap bitmap;

    public PlaceholderView(Context context) {
        super(context);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        message = new TextView(context);
        addView(message, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
    }

    /** Puts this view on top of container's children (moving it there if it is elsewhere). */
    public void attachTo(ViewGroup container) {
        if (getParent() != container) {
            if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
            container.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            bringToFront();
        }
    }

    public boolean isAttached() {
        return getParent() != null;
    }

    /** Shows the frame and its age line; false when there is no frame. */
    public boolean showSnapshot(Bitmap frame, String label) {
        if (frame == null) return false;
        Bitmap old = bitmap;
        bitmap = frame;
        image.setImageBitmap(frame);
        setMessage(label);
        setVisibility(VISIBLE);
        if (old != null && old != frame) old.recycle();
        return true;
    }

    public void setMessage(String text) {
        message.setText(text == null ? "" : text);
    }

    /** Shows again what is held, after a hide. */
    public void refresh() {
        if (bitmap != null) setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /** Takes the view off screen and frees the frame. */
    public void release() {
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        image.setImageBitmap(null);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
