package com.melrizo.player.util.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that lets go of its image when it leaves the window, so a recycled row or a
 * finished slide does not keep a large bitmap alive.
 */
public class ImageViewRecyclable extends AppCompatImageView {

    public ImageViewRecyclable(Context context) {
        super(context);
    }

    public ImageViewRecyclable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setImageDrawable(null);
    }
}
