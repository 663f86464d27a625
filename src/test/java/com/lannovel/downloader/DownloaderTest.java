/*
 * Checks Downloader, which keeps at most two downloads in the download manager and queues the rest
 * in its own list. The DownloadFixture rule supplies the Activity, the served files and
 * destinations, main-looper stepping and a count of manager rows. The progress codes these tests
 * expect are -1 for waiting, -2 for failed, cancelled or unknown, 0 when the size is unknown and
 * 100 when done. Slots free on completion, failure or cancel, and the next waiting download is
 * then enqueued.
 */
package com.lannovel.downloader;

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
public class DownloaderTest {
    @Rule
    public final DownloadFixture fixture = new DownloadFixture();
    private Downloader downloader;

    @Before
    public void setUp() {
        downloader = new Downloader(fixture.game, 2);
    }

    private long start(String name) throws Exception {
        return downloader.StartDownload(fixture.serve(name), fixture.destination(name + ".temp"), name, false);
    }

    @Test
    public void upToNAreEnqueuedAndTheRestWait() throws Exception {
        start("a.bin");
        start("b.bin");
        long third = start("c.bin");

        // Only the first two reach the manager; the third gets -1 because it is still waiting in
        // Downloader's queue.
        assertEquals(2, fixture.managerRows());
        assertEquals(-1, downloader.GetDownloadProgress(third));
    }

    @Test
    public void completionRenamesTheFilesAndFreesSlotsForTheWaitingOnes() throws Exception {
        long first = start("a.bin");
        start("b.bin");
        long third = start("c.bin");
        // Each download's first task only opens its connection, and the two downloads' tasks
        // alternate. After ten steps the first reports 100, yet the third still waits until the
        // completion is handled during idle().
        fixture.steps(10);
        assertEquals(100, downloader.GetDownloadProgress(first));
        assertEquals(-1, downloader.GetDownloadProgress(third));

        fixture.mainLoop.idle();

        assertEquals(100, downloader.GetDownloadProgress(third));
        // Finished downloads keep their rows, so all three are still counted after completion.
        assertEquals(3, fixture.managerRows());
        for (String name : new String[] {"a.bin", "b.bin", "c.bin"}) {
            assertEquals(DownloadFixture.SIZE, fixture.downloaded(name).length());
            // On completion the .temp suffix is dropped, so only the final name remains.
            assertFalse(fixture.downloaded(name + ".temp").exists());
        }
    }

    @Test
    public void progressReportsRunningUnknownAndFailed() throws Exception {
        long running = start("a.bin");
        long failed = downloader.StartDownload(fixture.missing(), fixture.destination("b.temp"), "b", false);
        fixture.steps(3);

        // Three steps are: open a, open the missing source (which fails at once on the error
        // status), then copy a's first block.
        assertEquals(40, downloader.GetDownloadProgress(running));
        assertEquals(-2, downloader.GetDownloadProgress(failed));
        // An id that Downloader never handed out also gives -2, the same code as a failure.
        assertEquals(-2, downloader.GetDownloadProgress(99));
    }

    @Test
    public void progressOfManyFillsEachRunningDownload() throws Exception {
        long first = start("a.bin");
        long second = start("b.bin");
        long third = start("c.bin");
        fixture.steps(4);

        // In the batch form the waiting third download gets 0, where the single-id form gives -1.
        assertArrayEquals(new int[] {40, 40, 0},
                downloader.GetDownloadsProgress(new long[] {first, second, third}));
    }

    @Test
    public void cancellingARunningOneGivesItsSlotToTheNextWaitingOne() throws Exception {
        long first = start("a.bin");
        long second = start("b.bin");
        long third = start("c.bin");
        long fourth = start("d.bin");

        // -1 is a no-op. Cancelling third drops it while it is still waiting. Cancelling first
        // removes its row and hands its slot straight to fourth, which leaves two rows: second and
        // fourth.
        downloader.CancelDownload(-1);
        downloader.CancelDownload(third);
        downloader.CancelDownload(first);
        assertEquals(2, fixture.managerRows());
        assertEquals(-2, downloader.GetDownloadProgress(first));
        fixture.mainLoop.idle();

        assertEquals(100, downloader.GetDownloadProgress(second));
        assertEquals(100, downloader.GetDownloadProgress(fourth));
        assertTrue(fixture.downloaded("d.bin").exists());
        // c.bin never exists because third was dropped before it ever reached the manager.
        assertFalse(fixture.downloaded("c.bin").exists());
    }

    @Test
    public void failedUnknownSizeAndNoTempDownloadsKeepTheQueueGoing() throws Exception {
        long failed = downloader.StartDownload(fixture.missing(), fixture.destination("a.temp"), "a", false);
        // This source sends no length, and the destination has no .temp suffix, so there is
        // nothing to rename.
        long unsized = downloader.StartDownload(fixture.serveWithoutLength("b.bin"), fixture.destination("b.bin"), "b", false);
        long waiting = start("c.bin");
        fixture.steps(4);

        assertEquals(3, fixture.managerRows()); // the failed one gave its slot to the waiting one
        // With no content length the size is unknown, and both progress forms report 0 rather than
        // dividing by it.
        assertEquals(0, downloader.GetDownloadProgress(unsized));
        assertArrayEquals(new int[] {0}, downloader.GetDownloadsProgress(new long[] {unsized}));
        fixture.mainLoop.idle();
        assertEquals(-2, downloader.GetDownloadProgress(failed));
        // The unsized download reaches 100: when the source ends, the manager sets the total to
        // the bytes actually read.
        assertEquals(100, downloader.GetDownloadProgress(unsized));
        assertEquals(100, downloader.GetDownloadProgress(waiting));
        assertEquals(DownloadFixture.SIZE, fixture.downloaded("c.bin").length());
    }
}
