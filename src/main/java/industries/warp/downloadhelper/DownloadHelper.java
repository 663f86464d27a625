/*
 * Wraps the system DownloadManager for callers that keep the manager's own download ids, and
 * reports each download as an integer code. Codes are 0 to 100 for percent done, -1 for paused or
 * pending, -2 for failed, -3 for an unknown status and -4 for an id with no row. StartDownload
 * returns the id that the query, size and cancel methods take. It returns -1 on failure, and
 * GetDownloadSize and CancelDownload treat that -1 as "no download". The constructor casts the
 * context to Activity, so any other kind of context throws ClassCastException.
 */
package industries.warp.downloadhelper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class DownloadHelper {
    private Context mContext;
    private Activity mActivity;
    private DownloadManager manager;

    public DownloadHelper(Context context) {
        mContext = context;
        mActivity = (Activity) context;

        manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Queries the single row for the id and maps its status to the code set above; only a running
     * download reads the byte columns. The cursor is closed on both return paths.
     */
    public int GetDownloadProgress(long downloadId)
    {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = manager.query(query);

        if (!cursor.moveToFirst()) {
            Log.i("DownloadHelper", "ID:" + downloadId + "- Download Id does not exist.");
            cursor.close();
            return -4;
        }

        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        int progress = 0;

        switch(status)
        {
            case DownloadManager.STATUS_PAUSED:
            case DownloadManager.STATUS_PENDING:
                Log.i("DownloadHelper", "ID:" + downloadId + " - Download Pending or Paused (-1).");
                progress = -1;
                break;
            case DownloadManager.STATUS_RUNNING:
                long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                long downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                // Multiplying by 100 before dividing keeps whole percents in long arithmetic. For
                // example, 512 of 2048 bytes gives 51200 / 2048 = 25. A total not yet known (-1 or
                // 0) gives 0.
                progress = total > 0 ? (int)((downloaded * 100) / total) : 0;
                Log.i("DownloadHelper", "ID:" + downloadId + " - Downloading (" + progress + ") - Bytes: " + downloaded + " of " + total);
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                progress = 100;
                Log.i("DownloadHelper", "ID:" + downloadId + " - Download Successful (100).");
                break;
            case DownloadManager.STATUS_FAILED:
                progress = -2;
                Log.i("DownloadHelper", "ID:" + downloadId + " - Download Failed (-100).");
                break;
            default:
                Log.i("DownloadHelper", "ID:" + downloadId + "- Unknown download status: " + status);
                progress = -3;
                break;
        }

        cursor.close();
        return progress;
    }

    /**
     * One slot per requested id, filled in cursor row order. Paused or pending gives -1,
     * successful gives 100 and failed gives -1. Running and unrecognised statuses leave the slot
     * at its default 0.
     */
    public int[] GetDownloadsProgress(long[] downloadsId)
    {
        // Slots not written below stay 0, so an empty result, or ids beyond the rows returned,
        // read as 0.
        int[] progress = new int[downloadsId.length];
        Log.i("DownloadHelper", "Requesting progress for " + downloadsId.length + " scenarios - " + downloadsId.toString());

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadsId);
        Cursor cursor = manager.query(query);
        Log.i("DownloadHelper", "Query returned " + cursor.getCount() + " results.");
        // On an empty cursor, isAfterLast is true after moveToFirst, so the loop body never runs.
        cursor.moveToFirst();

        int colStatus = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int colId = cursor.getColumnIndex(DownloadManager.COLUMN_ID);

        int i = 0;
        while (!cursor.isAfterLast())
        {
            int status = cursor.getInt(colStatus);
            long id = cursor.getLong(colId);

            Log.i("DownloadHelper", "ID:" + id + " results.");

            // Rows are matched to requested ids by position i, not by id. When the ids differ, the
            // -4 is written into the caller's id array, not into progress.
            if(downloadsId[i] != id)
            {
                downloadsId[i] = -4;
            }

            switch(status)
            {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                    progress[i] = -1;
                    break;
                case DownloadManager.STATUS_RUNNING:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    progress[i] = 100;
                    break;
                case DownloadManager.STATUS_FAILED:
                    progress[i] = -1;
                    break;
                default:
                    break;
            }

            cursor.moveToNext();
            i++;
        }

        cursor.close();
        return progress;
    }

    /**
     * Returns the manager's total size column as an int. A download whose size is not yet known
     * reports whatever that column holds.
     */
    public int GetDownloadSize(long downloadId)
    {
        // -1 is the value StartDownload returns when enqueueing failed, so there is nothing to
        // look up.
        if (downloadId == -1) { return -1; }

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = manager.query(query);
        // A removed or unknown id has no row and gives -1, "no download".
        if (!cursor.moveToFirst()) { cursor.close(); return -1; }
        int size = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        cursor.close();
        return size;
    }

    /**
     * setFilterByStatus takes DownloadManager status flags, so flags OR'd together count downloads
     * in any of those states. StartDownload uses this only for logging.
     */
    public int GetDownloadByStatus(int status)
    {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(status);
        Cursor cursor = manager.query(query);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Only the Oculus flag shows a notification, and only once the download completes; otherwise
     * the notification is hidden. Any exception while building or enqueueing the request is logged
     * and turned into -1 rather than rethrown.
     */
    public long StartDownload(String url, String path, String title, boolean isOculusDevice)
    {
            try
            {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setTitle(title);
                request.allowScanningByMediaScanner();
                if (isOculusDevice)
                {
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }
                else
                {
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                }

                request.setDestinationUri(Uri.parse(path));
		request.setVisibleInDownloadsUi(false);

                Log.i("DownloadHelper","Download started");
                Log.i("DownloadHelper", "There are " + GetDownloadByStatus(DownloadManager.STATUS_RUNNING) + " downloads running.");
                // The returned value is the manager's id, which the other methods here take as
                // downloadId.
                return manager.enqueue(request);
            }
            catch (Exception e)
            {
                Log.e("Exception", e.toString());
                return -1;
            }
    }

    public void CancelDownload(long downloadId)
    {
        // Skips the -1 that a failed StartDownload returns. Any other id is passed to remove,
        // which cancels the download.
        if (downloadId == -1) { return; }
        manager.remove(downloadId);
    }
}
