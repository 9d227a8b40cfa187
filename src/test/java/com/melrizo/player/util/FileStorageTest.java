package com.melrizo.player.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FileStorageTest {

    @Test
    public void adminToolsAreCountedByTypeAndTheLastOneLeavingShowsThePlaceholder() {
        List<String> heard = new ArrayList<>();
        FileStorage storage = new FileStorage();
        storage.register(new FileStorage.Listener() {
            @Override
            public void onAdminConnected(int count) {
                heard.add("connected " + count);
            }

            @Override
            public void onAdminPlaceholder() {
                heard.add("placeholder");
            }
        });
        storage.setAdminConnected(1, true);
        storage.setAdminConnected(1, true);   // the same tool again is still one
        storage.setAdminConnected(2, true);
        storage.setAdminConnected(1, false);
        storage.setAdminConnected(2, false);
        assertEquals(List.of("connected 1", "connected 1", "connected 2", "connected 1", "placeholder"), heard);
    }
}
