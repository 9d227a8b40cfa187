package app.transition;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page transformer for a move between two slides. This base is the pager's own slide: pages keep
 * their place and full opacity.
 */
public class SlideTransition implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(0);
        page.setAlpha(1);
    }
}
