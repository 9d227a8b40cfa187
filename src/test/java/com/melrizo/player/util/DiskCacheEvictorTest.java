package com.melrizo.player.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrizo.player.vo.FileUsing;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheEvictorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void whenSpaceRunsOutUnusedFilesGoAndInUseOrProtectedOnesStay() throws Exception {
        File dir = tmp.newFolder("cache");
        File inUse = new File(dir, "abc123");
        File unusedOld = new File(dir, "old999");
        File unusedNew = new File(dir, "new777");
        File proof = new File(dir, "proof_play");
        assertTrue(inUse.createNewFile() && unusedOld.createNewFile() && unusedNew.createNewFile() && proof.mkdir());
        unusedOld.setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
        List<FileUsing> used = Collections.singletonList(new FileUsing("abc123"));

        // A check without an in-use list deletes nothing.
        assertFalse(DiskCacheEvictor.ensureFreeSpace(null, false, dir, Long.MAX_VALUE / 2));
        assertTrue(unusedOld.exists() && unusedNew.exists());

        // More space than the disk has: every tier runs and still fails.
        assertFalse(DiskCacheEvictor.ensureFreeSpace(used, false, dir, Long.MAX_VALUE / 2));
        assertTrue(inUse.exists());
        assertTrue(proof.exists());
        assertFalse(unusedOld.exists());
        assertFalse(unusedNew.exists());
    }

    @Test
    public void enoughSpaceEvictsNothing() throws Exception {
        File dir = tmp.newFolder("cache2");
        File unused = new File(dir, "x1");
        assertTrue(unused.createNewFile());
        assertTrue(DiskCacheEvictor.ensureFreeSpace(Collections.emptyList(), false, dir, 0));
        assertTrue(unused.exists());
    }
}
