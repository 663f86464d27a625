/*
 * Drives the three download helpers and the voice connection the way a game would. It builds an
 * Activity under Robolectric and serves three 10000-byte files from a loopback HTTP server. It
 * then calls each helper from the test thread, stepping the main looper by hand so that each step
 * plays the part of one game frame. Transfers and bind callbacks run only as main-looper tasks, so
 * nothing moves between the calls except through runOneTask or idle. Results are printed, not
 * asserted. The downloads field must be set before destination or listFiles is used.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;

import com.lannovel.downloader.Downloader;
import com.lorletix.assistant.api.voicesdk.VoiceSDKConnection;

import industries.warp.downloadhelper.DownloadHelper;
import industries.warp.downloadhelper.DownloadHelperV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.AssistantServiceStub;
import stubs.LoopbackFileServer;

/**
 * Plays the Unity game's part: its scripts build each class with the game's Activity and call it
 * while the game's main loop runs. Run with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Work posted to the main looper waits here until runOneTask or idle runs it. That is what
     * lets the example decide exactly how far each transfer gets between two calls.
     */
    private final ShadowLooper mainLoop = shadowOf(Looper.getMainLooper());
    /**
     * This is the one folder that every helper writes into, and listFiles reads it back. It is
     * assigned in playTheGame; listFiles would fail on a null list if it ran before that.
     */
    private File downloads;

    @Test
    public void playTheGame() throws Exception {
        // A device's default policy: no reports of cursors left open.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        // setup() takes the Activity through create, start and resume, so the helpers get a live
        // Activity as their context.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        File served = Files.createTempDirectory("served").toFile();
        downloads = Files.createTempDirectory("downloads").toFile();
        // The files are zero-filled. With 4096-byte blocks, each one takes an opening task, copies
        // of 4096, 4096 and 1808 bytes, and a final read that hits the end.
        for (String name : new String[] {"intro.bin", "level1.bin", "level2.bin"}) {
            Files.write(new File(served, name).toPath(), new byte[10000]);
        }

        // Closing the server stops it and its thread pool. The voice part after this block does
        // not need it.
        try (LoopbackFileServer server = new LoopbackFileServer(served)) {
            System.out.println("== DownloadHelper");
            DownloadHelper helper = new DownloadHelper(game);
            // The a-, b- and c- prefixes keep the three helpers' files apart in the shared folder
            // that listFiles prints after each part.
            long intro = show("StartDownload(intro.bin)",
                    helper.StartDownload(server.url("intro.bin"), destination("a-intro.bin.temp"), "Intro", false));
            long level1 = show("StartDownload(level1.bin)",
                    helper.StartDownload(server.url("level1.bin"), destination("a-level1.bin.temp"), "Level 1", false));
            // DownloadManager.Request accepts only http and https URIs, so this shows what the
            // helper returns when the request cannot be built.
            show("StartDownload(ftp://...)", helper.StartDownload("ftp://127.0.0.1/x", destination("x"), "X", false));
            // Tasks are queued as intro-open, then level1-open. Frame 1 opens intro, frame 2 opens
            // level1 and frame 3 copies intro's first block, so intro only shows progress on the
            // third frame.
            for (int frame = 0; frame < 3; frame++) {
                mainLoop.runOneTask();
                show("GetDownloadProgress(" + intro + ")", helper.GetDownloadProgress(intro));
            }
            // Cancelling removes level1's row and deletes its partial file, which is why it is
            // missing from the next listing.
            helper.CancelDownload(level1);
            show("CancelDownload(" + level1 + ") then GetDownloadProgress", helper.GetDownloadProgress(level1));
            // This runs intro to its end, along with any completion broadcast that the end of the
            // transfer queues.
            mainLoop.idle();
            // The returned array lines up with the ids passed in, one value per id.
            show("GetDownloadsProgress([" + intro + "])", Arrays.toString(helper.GetDownloadsProgress(new long[] {intro})));
            show("GetDownloadSize(" + intro + ")", helper.GetDownloadSize(intro));
            listFiles();

            System.out.println("== DownloadHelperV2");
            // DownloadHelperV2 keeps only one download in the manager at a time and numbers the
            // downloads itself, so these ids are not the manager's.
            DownloadHelperV2 v2 = new DownloadHelperV2(game);
            long[] ids = new long[3];
            for (int i = 0; i < 3; i++) {
                String name = i == 0 ? "intro.bin" : "level" + i + ".bin";
                ids[i] = show("StartDownload(" + name + ")",
                        v2.StartDownload(server.url(name), destination("b-" + name + ".temp"), name, false));
            }
            // ids[2] is still waiting in the helper's own queue at this point, so cancelling it
            // only drops it.
            v2.CancelDownload(ids[2]);
            show("CancelDownload(" + ids[2] + ") then GetDownloadProgress", v2.GetDownloadProgress(ids[2]));
            // level1 can start only after intro completes. The cap of 12 frames keeps the loop
            // finite if level1 never reports 100.
            for (int frame = 0; frame < 12 && v2.GetDownloadProgress(ids[1]) != 100; frame++) {
                mainLoop.runOneTask();
                show("GetDownloadProgress " + ids[0] + ", " + ids[1],
                        v2.GetDownloadProgress(ids[0]) + ", " + v2.GetDownloadProgress(ids[1]));
            }
            mainLoop.idle();
            listFiles();

            System.out.println("== Downloader (2 at once)");
            // The 2 caps how many downloads sit in the manager at once; the third waits until a
            // slot frees.
            Downloader downloader = new Downloader(game, 2);
            for (int i = 0; i < 3; i++) {
                String name = i == 0 ? "intro.bin" : "level" + i + ".bin";
                ids[i] = show("StartDownload(" + name + ")",
                        downloader.StartDownload(server.url(name), destination("c-" + name + ".temp"), name, false));
            }
            // The loop ends when the third download reports 100 or after 20 frames, whichever
            // comes first.
            for (int frame = 0; frame < 20 && downloader.GetDownloadProgress(ids[2]) != 100; frame++) {
                mainLoop.runOneTask();
                show("GetDownloadsProgress(" + Arrays.toString(ids) + ")", Arrays.toString(downloader.GetDownloadsProgress(ids))
                        + "  GetDownloadProgress(" + ids[2] + ") " + downloader.GetDownloadProgress(ids[2]));
            }
            mainLoop.idle();
            listFiles();
        }

        System.out.println("== VoiceSDKConnection");
        AssistantServiceStub assistant = new AssistantServiceStub();
        // This makes bindService for the service intent connect to the echoing binder instead of
        // failing as an unknown service.
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                VoiceSDKConnection.getServiceIntent("EntryService"),
                new ComponentName(VoiceSDKConnection.PACKAGE_NAME, "EntryService"), assistant.binder());
        // The anonymous subclass prints every reply. The echo service sends back the same what and
        // a copy of the data that was sent.
        VoiceSDKConnection voice = new VoiceSDKConnection(game, "EntryService") {
            @Override
            public void onHandleMessage(Message msg) {
                System.out.println("onHandleMessage what=" + msg.what + " data=" + msg.getData());
            }
        };
        // Both sends happen before any bind callback has run, so the connection has to hold them
        // until it is connected.
        voice.send(1);
        voice.send(3, data -> data.putString("utterance", "start level 1"));
        // This prints false, because onServiceConnected is delivered as a main-looper task and the
        // looper has not run yet.
        show("isConnectedToService() before the main loop runs", voice.isConnectedToService());
        mainLoop.idle();
        show("isConnectedToService()", voice.isConnectedToService());
        voice.unbind();
    }

    /**
     * The result is a file: URI string, for example one ending in a-intro.bin.temp inside the
     * downloads folder.
     */
    private String destination(String name) {
        return Uri.fromFile(new File(downloads, name)).toString();
    }

    /**
     * The call returns its argument, so a call can be printed and its result kept in one
     * expression, as with the download ids.
     */
    private static <T> T show(String call, T result) {
        System.out.println(call + " -> " + result);
        return result;
    }

    /**
     * Sorting makes the printed order independent of File.list, whose order is unspecified.
     */
    private void listFiles() {
        String[] names = downloads.list();
        Arrays.sort(names);
        System.out.println("files: " + Arrays.toString(names));
    }
}
