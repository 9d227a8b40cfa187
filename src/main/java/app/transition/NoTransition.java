package app.transition;

import android.view.View;

/**
 * The new page replaces the old one at once: each page stays in place and only the one nearer the
 * centre is visible. The scroller gives such a move no duration.
 */
public class NoTransition extends SlideTransition {
    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(-position * page.getWidth());
        page.setAlpha(Math.abs(position) < 0.5f ? 1 : 0);
    }
}
