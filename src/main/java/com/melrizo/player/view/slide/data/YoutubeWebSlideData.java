/*
 * A web slide built with no javascript, secret or Vimeo value that manages the inherited
 * resumePosition, dropping it once it reaches the slide's duration.
 */
package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

public class YoutubeWebSlideData extends WebSlideData {

    public YoutubeWebSlideData(DisplayData displayData, Assets assets) {
        super(displayData, assets, null, null, null);
    }

    /**
     * Reads the effective position and then clears it, so a second call returns 0.
     */
    public long takePosition() {
        long position = peekResumePosition();
        resumePosition = 0;
        return position;
    }

    /**
     * Does not modify state. With a duration of 4000, a resumePosition of 5000 reads as 0, while
     * 3000 reads as 3000.
     */
    public long peekResumePosition() {
        // No more resume position
        return (resumePosition > 0 && resumePosition >= getDuration())? 0
                : resumePosition;
    }

    public void resetPosition() {
        resumePosition = 0;
    }
}
