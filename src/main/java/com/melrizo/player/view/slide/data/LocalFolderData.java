package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

import java.util.ArrayList;
import java.util.List;

/**
 * A local-drive folder asset; in the flat list it stands for the images and videos found in it.
 */
public class LocalFolderData extends SlideData {
    private final List<SlideData> items;

    public LocalFolderData(DisplayData displayData, Assets assets, List<SlideData> items) {
        super(displayData, assets);
        this.items = new ArrayList<>(items);
    }

    @Override
    protected long getDurationMillis() {
        long total = 0;
        for (SlideData item : items) {
            total += item.getDuration();
        }
        return total;
    }

    @Override
    public List<SlideData> getSlides() {
        return items;
    }
}
