/*
 * Checks DownloadHelper, which puts every request straight into the download manager with no queue
 * of its own and reads progress, size and counts back from the manager's rows. The DownloadFixture
 * rule serves the files, steps the main looper and counts the rows. Progress is -1 while pending,
 * -2 when failed, -4 for an id with no row, 0 with no known size and 100 when done. The batch form
 * differs and gives -1 for failed downloads too.
 */
package industries.warp.downloadhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;

import fixtures.DownloadFixture;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {
    @Rule
    public final DownloadFixture fixture = new DownloadFixture();
    private DownloadHelper helper;

    @Before
    public void setUp() {
        helper = new DownloadHelper(fixture.game);
    }

    private long start(String url, String name) {
        return helper.StartDownload(url, fixture.destination(name), name, false);
    }

    @Test
    public void startDownloadEnqueuesAndTheManagerFetchesTheFile() throws Exception {
        long id = start(fixture.serve("a.bin"), "a.bin");

        // The manager's ids keep counting across tests, so the test can only check that the id is
        // positive, not that it equals 1.
        assertTrue(id > 0);
        assertEquals(1, fixture.managerRows());
        fixture.mainLoop.idle();
        assertEquals(DownloadFixture.SIZE, fixture.downloaded("a.bin").length());
    }

    @Test
    public void startDownloadGivesMinusOneWhenTheRequestCannotBeBuilt() {
        // DownloadManager.Request rejects non-http schemes, so -1 comes back and no row is added.
        assertEquals(-1, start("ftp://127.0.0.1/a.bin", "a.bin"));
        assertEquals(0, fixture.managerRows());
    }

    @Test
    public void progressFollowsTheDownloadFromPendingToDone() throws Exception {
        long id = start(fixture.serve("a.bin"), "a.bin");

        // No task has run yet, so the row is still pending.
        assertEquals(-1, helper.GetDownloadProgress(id));
        fixture.steps(2);
        assertEquals(40, helper.GetDownloadProgress(id));
        fixture.mainLoop.idle();
        assertEquals(100, helper.GetDownloadProgress(id));
    }

    @Test
    public void progressReportsFailedAndUnknownDownloads() {
        long id = start(fixture.missing(), "a.bin");
        fixture.mainLoop.idle();

        assertEquals(-2, helper.GetDownloadProgress(id));
        // id + 1 has no row, and that gives -4.
        assertEquals(-4, helper.GetDownloadProgress(id + 1));
    }

    @Test
    public void progressOfManyFillsOneSlotPerId() throws Exception {
        long done = start(fixture.serve("a.bin"), "a.bin");
        long failed = start(fixture.missing(), "b.bin");
        fixture.mainLoop.idle();
        // This one is started after idle(), so nothing has run for it yet and it is still pending.
        long pending = start(fixture.serve("c.bin"), "c.bin");

        assertArrayEquals(new int[] {100, -1, -1},
                helper.GetDownloadsProgress(new long[] {done, failed, pending}));
    }

    @Test
    public void sizeIsTheDownloadsTotalBytes() throws Exception {
        long id = start(fixture.serve("a.bin"), "a.bin");
        fixture.mainLoop.idle();

        assertEquals(DownloadFixture.SIZE, helper.GetDownloadSize(id));
        // -1 has no row, so the size is -1.
        assertEquals(-1, helper.GetDownloadSize(-1));
    }

    @Test
    public void countsDownloadsByStatus() throws Exception {
        start(fixture.serve("a.bin"), "a.bin");
        start(fixture.missing(), "b.bin");
        fixture.mainLoop.idle();
        start(fixture.serve("c.bin"), "c.bin");

        assertEquals(1, helper.GetDownloadByStatus(DownloadManager.STATUS_SUCCESSFUL));
        assertEquals(1, helper.GetDownloadByStatus(DownloadManager.STATUS_PENDING));
        // The status values are bit flags: SUCCESSFUL is 8 and FAILED is 16, so 24 matches both
        // the done row and the failed row.
        assertEquals(2, helper.GetDownloadByStatus(
                DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED));
    }

    @Test
    public void cancelRemovesTheDownloadAndMinusOneIsANoOp() throws Exception {
        long id = start(fixture.serve("a.bin"), "a.bin");
        fixture.steps(2);

        // -1 is a no-op and leaves the running download untouched.
        helper.CancelDownload(-1);
        assertEquals(40, helper.GetDownloadProgress(id));
        helper.CancelDownload(id);
        fixture.mainLoop.idle();
        assertEquals(-4, helper.GetDownloadProgress(id));
        // remove deletes the row and the partial file, so afterwards progress gives -4 and no file
        // is left.
        assertFalse(fixture.downloaded("a.bin").exists());
    }

    @Test
    public void progressOfAnUnknownSizeIsZeroAndARemovedDownloadHasNoSize() throws Exception {
        long id = start(fixture.serveWithoutLength("a.bin"), "a.bin");
        fixture.steps(2);

        // With no content length the total stays -1, and progress reports 0.
        assertEquals(0, helper.GetDownloadProgress(id));
        helper.CancelDownload(id);
        // The size is read from the row, so once the row is removed it is -1.
        assertEquals(-1, helper.GetDownloadSize(id));
    }
}
