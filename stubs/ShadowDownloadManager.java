package stubs;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's download service: replaces Robolectric's DownloadManager shadow (named in
 * robolectric.properties). Each enqueued request's http source is really copied to its destination
 * file, one block per task posted on the main looper, so runOneTask() steps a transfer and idle()
 * finishes it. query() answers the rows it keeps, remove() drops them and stops their transfers,
 * and the end of a transfer broadcasts ACTION_DOWNLOAD_COMPLETE, as the device does. The cursors
 * that query() hands out are kept, so openCursors() tells how many the callers left open.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadManager {
    static final int BLOCK_SIZE = 4096;
    private static final String[] COLUMNS = {
            DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
            DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};

    // One download service per device: the rows are shared by every DownloadManager instance of
    // the running application, and begin anew with each application (each test).
    private static final Map<Long, Download> downloads = new LinkedHashMap<>();
    private static final List<Cursor> cursors = new ArrayList<>();
    private static Application owner;
    private static long lastId;

    private static class Download {
        long id;
        Uri source;
        File destination;
        int status = DownloadManager.STATUS_PENDING;
        int reason;
        long totalSize = -1;
        long bytesSoFar;
        HttpURLConnection connection;
        InputStream in;
        OutputStream out;
    }

    private static synchronized Map<Long, Download> rows() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            downloads.clear();
            cursors.clear();
        }
        return downloads;
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        Download download = new Download();
        download.source = ReflectionHelpers.getField(request, "mUri");
        Uri destination = ReflectionHelpers.getField(request, "mDestinationUri");
        // Any file path is accepted here, and a request with no destination fails with a null
        // pointer. The device's download service instead saves such a download in its shared
        // download cache and refuses paths outside shared storage.
        download.destination = new File(destination.getPath());
        synchronized (ShadowDownloadManager.class) {
            download.id = ++lastId;
            rows().put(download.id, download);
        }
        post(download);
        return download.id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        // Only these six columns are given; the device's cursor also has title, description,
        // source URI, media type and more. Rows also come in enqueue order, not the device's
        // default of most recently changed first.
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        synchronized (ShadowDownloadManager.class) {
            for (Download d : rows().values()) {
                if (ids != null && !contains(ids, d.id)) continue;
                if (statusFlags != null && (d.status & statusFlags) == 0) continue;
                cursor.addRow(new Object[] {d.id, d.status, d.reason,
                        Uri.fromFile(d.destination).toString(), d.totalSize, d.bytesSoFar});
            }
            cursors.add(cursor);
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            Download d;
            synchronized (ShadowDownloadManager.class) {
                d = rows().remove(id);
            }
            if (d == null) continue;
            close(d);
            d.destination.delete();
            removed++;
        }
        return removed;
    }

    public static synchronized int openCursors() {
        rows(); // the cursors of an earlier application are gone
        int open = 0;
        for (Cursor cursor : cursors) {
            if (!cursor.isClosed()) open++;
        }
        return open;
    }

    private static boolean contains(long[] ids, long id) {
        for (long each : ids) {
            if (each == id) return true;
        }
        return false;
    }

    private static void post(Download d) {
        new Handler(Looper.getMainLooper()).post(() -> step(d));
    }

    /** Opens the transfer on its first step, then copies one block a step until the source ends. */
    private static void step(Download d) {
        synchronized (ShadowDownloadManager.class) {
            if (rows().get(d.id) != d) return; // removed
        }
        try {
            if (d.connection == null) {
                // Request headers, allowed network types and every other request setting except
                // source and destination are ignored here, so none of them reach the server as
                // they would on a device.
                d.connection = (HttpURLConnection) new URL(d.source.toString()).openConnection();
                int code = d.connection.getResponseCode();
                if (code >= 400) {
                    finish(d, DownloadManager.STATUS_FAILED, code);
                    return;
                }
                d.totalSize = d.connection.getContentLengthLong();
                d.in = d.connection.getInputStream();
                d.out = new FileOutputStream(d.destination);
                d.status = DownloadManager.STATUS_RUNNING;
            } else {
                byte[] block = new byte[BLOCK_SIZE];
                int n = d.in.read(block);
                if (n < 0) {
                    d.totalSize = d.bytesSoFar;
                    finish(d, DownloadManager.STATUS_SUCCESSFUL, 0);
                    return;
                }
                d.out.write(block, 0, n);
                d.bytesSoFar += n;
            }
            post(d);
        } catch (IOException e) {
            finish(d, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_UNKNOWN);
        }
    }

    private static void finish(Download d, int status, int reason) {
        close(d);
        d.status = status;
        d.reason = reason;
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, d.id);
        RuntimeEnvironment.getApplication().sendBroadcast(done);
    }

    private static void close(Download d) {
        try {
            if (d.in != null) d.in.close();
            if (d.out != null) d.out.close();
        } catch (IOException ignored) {
            // the transfer is over either way
        }
        if (d.connection != null) d.connection.disconnect();
    }
}
