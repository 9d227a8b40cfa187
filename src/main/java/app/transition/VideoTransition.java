package app.transition;

import android.view.View;

/**
 * Cross-fade between two video slides: the pages stay in place while one fades out and the other
 * fades in.
 */
public class VideoTransition extends SlideTransition {
    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(-position * page.getWidth());
        page.setAlpha(Math.max(0f, 1 - Math.abs(position)));
    }
}
