package injection;

import com.melrizo.player.view.display.DisplayFragment;

/**
 * Fills a DisplayFragment's injected fields.
 */
public interface DisplayComponent {
    void injectMembers(DisplayFragment displayFragment);
}
