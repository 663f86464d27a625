/*
 * Checks DownloadHelperV2, which numbers downloads itself from 1 and keeps only one of them in the
 * download manager, queuing the others in order. When the current download completes, the helper
 * drops a .temp suffix from its file and enqueues the next one. Progress is -1 for a waiting or
 * unknown id, -2 when failed, 0 with no known size and 100 when done. The batch form reports 0 for
 * a waiting download.
 */
package industries.warp.downloadhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fixtures.DownloadFixture;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperV2Test {
    @Rule
    public final DownloadFixture fixture = new DownloadFixture();
    private DownloadHelperV2 helper;

    @Before
    public void setUp() {
        helper = new DownloadHelperV2(fixture.game);
    }

    private long start(String name) throws Exception {
        return helper.StartDownload(fixture.serve(name), fixture.destination(name + ".temp"), name, false);
    }

    @Test
    public void onlyTheFirstDownloadIsEnqueuedAndTheOthersWait() throws Exception {
        long first = start("a.bin");
        long second = start("b.bin");

        // These are the helper's own ids; the manager's ids keep counting across tests, so they
        // could not be relied on to start at 1.
        assertEquals(1, first);
        assertEquals(2, second);
        assertEquals(1, fixture.managerRows());
    }

    @Test
    public void completionRenamesTheFileReportsDoneAndStartsTheNext() throws Exception {
        long first = start("a.bin");
        long second = start("b.bin");
        fixture.steps(5);
        // Even after five steps the second download waits; it starts only once the first
        // download's completion is handled.
        assertEquals(-1, helper.GetDownloadProgress(second));

        fixture.mainLoop.idle();

        assertEquals(100, helper.GetDownloadProgress(first));
        assertEquals(100, helper.GetDownloadProgress(second));
        assertEquals(DownloadFixture.SIZE, fixture.downloaded("a.bin").length());
        assertTrue(fixture.downloaded("b.bin").exists());
        assertFalse(fixture.downloaded("a.bin.temp").exists());
    }

    @Test
    public void progressReportsRunningWaitingUnknownAndFailed() throws Exception {
        long first = start("a.bin");
        long second = start("b.bin");
        fixture.steps(2);

        assertEquals(40, helper.GetDownloadProgress(first));
        assertEquals(-1, helper.GetDownloadProgress(second));
        // An unknown id gives -1, the same as a waiting one, where DownloadHelper gives -4.
        assertEquals(-1, helper.GetDownloadProgress(99));

        helper.CancelDownload(first);
        helper.CancelDownload(second);
        // Both earlier downloads are cancelled, so this one goes to the manager at once and fails
        // on its missing source.
        long failed = helper.StartDownload(fixture.missing(), fixture.destination("c.temp"), "c", false);
        fixture.mainLoop.idle();
        assertEquals(-2, helper.GetDownloadProgress(failed));
    }

    @Test
    public void progressOfManyFillsOnlyTheCurrentDownload() throws Exception {
        long first = start("a.bin");
        long second = start("b.bin");
        fixture.steps(2);

        // The waiting second download gets 0 in the batch form but -1 from GetDownloadProgress.
        assertArrayEquals(new int[] {40, 0}, helper.GetDownloadsProgress(new long[] {first, second}));
    }

    @Test
    public void cancellingTheCurrentStartsTheNextAndAWaitingOneIsDropped() throws Exception {
        long first = start("a.bin");
        long second = start("b.bin");
        long third = start("c.bin");
        fixture.steps(2);

        helper.CancelDownload(-1);
        helper.CancelDownload(third);
        assertEquals(40, helper.GetDownloadProgress(first));
        // -1 was a no-op and third was dropped from the queue. Cancelling first removes its row
        // and enqueues second, so one row remains.
        helper.CancelDownload(first);
        assertEquals(1, fixture.managerRows());
        fixture.mainLoop.idle();

        assertEquals(100, helper.GetDownloadProgress(second));
        assertFalse(fixture.downloaded("a.bin.temp").exists());
        assertFalse(fixture.downloaded("c.bin.temp").exists());
        // Second's finished row stays, and nothing is waiting behind it.
        assertEquals(1, fixture.managerRows());
    }

    @Test
    public void anUnknownSizeGivesZeroAndAFileWithoutTempKeepsItsName() throws Exception {
        // A destination with no .temp suffix keeps its name. The unknown length makes its progress
        // 0 until it ends.
        long first = helper.StartDownload(fixture.serveWithoutLength("a.bin"), fixture.destination("a.bin"), "a", false);
        long second = start("b.bin");
        fixture.steps(2);

        assertEquals(0, helper.GetDownloadProgress(first));
        assertArrayEquals(new int[] {0}, helper.GetDownloadsProgress(new long[] {first}));
        fixture.mainLoop.idle();
        assertEquals(DownloadFixture.SIZE, fixture.downloaded("a.bin").length());
        assertEquals(100, helper.GetDownloadProgress(second));
    }
}
