/*
 * Runs downloads through the system DownloadManager one at a time and gives callers ids of its own
 * instead of the manager's. StartDownload enqueues right away only when no request is current;
 * otherwise the request waits in a first-in-first-out list. A receiver registered in the
 * constructor hears each completion broadcast. On a successful completion it records the current
 * external id as done, strips a ".temp" suffix from the file and enqueues the next waiting
 * request. CancelDownload also starts the next one when it removes the current download. The
 * progress methods resolve an external id against the completed list, the waiting list and the
 * current request, and query the manager only for the current one.
 */
package industries.warp.downloadhelper;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadHelperV2 {

    private static String DEBUGTAG = "DownloadHelper - Unity";
    private Context mContext;
    private DownloadManager manager;
    /**
     * Pre-incremented before use, so the first external id is 1, and 0 and -1 are not handed out
     * by StartDownload.
     */
    private long externalIdCount;
    /**
     * Requests not yet given to the manager, oldest at index 0. Their internalId is still 0 until
     * they are promoted to current and enqueued.
     */
    private List<DownloadRequest> pendingRequests;
    private BroadcastReceiver onComplete;
    /**
     * The one request handed to the manager, or null when idle. StartDownload checks for null to
     * decide between enqueueing now and queueing.
     */
    private DownloadRequest currentRequest;
    /**
     * External ids of downloads that completed successfully; code in this class adds to it and
     * never removes from it.
     */
    private List<Long> completedRequestsExternalIds;


    public DownloadHelperV2(Context context) {
        externalIdCount = 0;
        Log.i(DEBUGTAG, "Download Helper will be initialized");
        mContext = context;
        manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        pendingRequests = new ArrayList<>();
        completedRequestsExternalIds = new ArrayList<>();

        onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.i(DEBUGTAG, "Event: " + action + " has been received.");
                // A broadcast without the id extra reads as 0. An id of 0 matches no row, so
                // validDownload returns false and the queue is left as it is.
                if (validDownload(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0))) {
                    Log.i(DEBUGTAG, "The event was received for completed download");
                    handleReceive(context, intent);
                    // The finished download is taken to be the current request, so the current
                    // request's external id is what gets recorded as completed.
                    if (currentRequest != null) {
                        completedRequestsExternalIds.add(currentRequest.externalId);
                    }
                    // The queue advances only after a successful completion. A failed download
                    // stays current until CancelDownload removes it.
                    if (pendingRequests.size() > 0) {
                        currentRequest = pendingRequests.get(0);
                        pendingRequests.remove(0);
                        Log.i(DEBUGTAG,"Next Download started");
                        currentRequest.internalId = manager.enqueue(currentRequest.request);
                    } else {
                        currentRequest = null;
                    }
                } else {
                    Log.i(DEBUGTAG, "The event was received for a cancelled download");
                }

            }
        };

        mContext.registerReceiver(onComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Log.i(DEBUGTAG, "Download Helper has been initialized");
    }

    /**
     * Returns true only when the id has a row whose status is STATUS_SUCCESSFUL. A missing row or
     * any other status gives false, and the manager's reason code is logged for the latter.
     */
    private boolean validDownload(long id){
        Log.d(DEBUGTAG, "Checking download status for id: " + id);

        //Verify if download is a success
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        Cursor cursor = manager.query(query);
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                Log.d(DEBUGTAG, "File was downloading properly.");
                cursor.close();
                return true;
            } else {
                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                Log.d(DEBUGTAG, "Download not correct, status [" + status + "] reason [" + reason + "]");
                cursor.close();
                return false;
            }
        }
        cursor.close();
        return false;
    }

    /**
     * Unlike DownloadHelper.StartDownload, this has no try/catch, so parse or enqueue exceptions
     * reach the caller. When idle, the first call enqueues at once and returns 1. A second call
     * while that download runs is queued and returns 2.
     */
    public long StartDownload(String url, String path, String title, boolean isOculusDevice) {
        Log.i(DEBUGTAG, "Download requested with url:" + url + " destination:" + path + " title:" + title + " is oculus device:"+ isOculusDevice);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.allowScanningByMediaScanner();
        request.setDestinationUri(Uri.parse(path));
        request.setVisibleInDownloadsUi(false);
        if (isOculusDevice)
        {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        else
        {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        }

        Log.i(DEBUGTAG, "Request has been created :" + request.toString());
        if (currentRequest == null) {
            currentRequest = new DownloadRequest();
            currentRequest.request = request;
            currentRequest.externalId = ++externalIdCount;
            currentRequest.internalId = manager.enqueue(currentRequest.request);
            Log.i(DEBUGTAG, "Download started with externalId:" + currentRequest.externalId + " and internalId:" + currentRequest.internalId);
            return currentRequest.externalId;
        } else {
            DownloadRequest newRequest = new DownloadRequest();
            newRequest.request = request;
            newRequest.externalId = ++externalIdCount;
            pendingRequests.add(newRequest);
            Log.i(DEBUGTAG, "Download queued with externalId:" + newRequest.externalId);
            return newRequest.externalId;
        }
    }

    /**
     * Returns 100 for a completed id, -1 for a waiting id and a manager-based code for the current
     * id. It also returns -1 for an id found nowhere, so a waiting id and an unknown id look the
     * same.
     */
    public int GetDownloadProgress(long downloadId) {


        DownloadRequest pendingRequest = GetPendingRequestWithExternalId(downloadId);
        // Checked before the waiting list and the current request, so a finished id answers 100
        // even after the next download has become current.
        if (completedRequestsExternalIds.contains(downloadId)) {
           //download is completed, return 100 instead of making a query to the download manager
            return 100;
        }

        if (pendingRequest != null) {
            //request is still pending
            return -1;
        } else {
            //either currently running or expired or invalid id
            if (currentRequest != null && currentRequest.externalId == downloadId) {
                DownloadManager.Query query = new DownloadManager.Query();
                long internalId = currentRequest.internalId;
                query.setFilterById(internalId);
                Cursor cursor = manager.query(query);

                if (!cursor.moveToFirst()) {
                    cursor.close();
                    // The current request has no row in the manager, so 0 is returned rather than
                    // DownloadHelper's -4.
                    return 0;
                }

                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                int progress = 0;

                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        int pausedReason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        Log.i(DEBUGTAG, "ID:" + internalId + " - Download Paused (-1). COLUMN_REASON: "+pausedReason);
                        progress = -1;
                        break;
                    case DownloadManager.STATUS_PENDING:
                        int pendingReason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        Log.i(DEBUGTAG, "ID:" + internalId + " - Download Pending (-1). COLUMN_REASON: "+pendingReason);
                        progress = -1;
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        long downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        // Worked example: 3145728 of 12582912 bytes gives 314572800 / 12582912 =
                        // 25. A total not yet known (-1 or 0) gives 0.
                        progress = total > 0 ? (int) ((downloaded * 100) / total) : 0;
                        Log.i(DEBUGTAG, "ID:" + internalId + " - Downloading (" + progress + ") - Bytes: " + downloaded + " of " + total);
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        progress = 100;
                        Log.i(DEBUGTAG, "ID:" + internalId + " - Download Successful (100).");
                        break;
                    // Since a failed download stays current, repeated calls keep returning -2
                    // until it is cancelled.
                    case DownloadManager.STATUS_FAILED:
                        int failedReason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        progress = -2;
                        Log.i(DEBUGTAG, "ID:" + internalId + " - Download Failed (-100). COLUMN_REASON: "+failedReason);
                        break;
                    default:
                        Log.i(DEBUGTAG, "ID:" + internalId + "- Unknown download status: " + status);
                        progress = -3;
                        break;
                }

                cursor.close();
                return progress;

            } else {
                return -1;
            }
        }
    }

    /**
     * Fills one slot per id, in the same order. The codes differ from GetDownloadProgress: a
     * waiting id gives 0, not -1. Completed ids are not looked up, so they give 0 here. Any id
     * that is not the current one also gives 0.
     */
    public int[] GetDownloadsProgress(long[] ids) {
        int[] progress = new int[ids.length];

        for (int i = 0; i < ids.length; i++) {
            DownloadRequest pendingRequest = GetPendingRequestWithExternalId(ids[i]);
            if (pendingRequest != null) {
                progress[i] = 0;
            } else {
                if (currentRequest != null && currentRequest.externalId == ids[i]) {
                    if (currentRequest.externalId == ids[i]) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        long internalId = currentRequest.internalId;
                        query.setFilterById(internalId);
                        Cursor cursor = manager.query(query);

                        if (cursor.moveToFirst()) {
                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                            switch (status) {
                                case DownloadManager.STATUS_PAUSED:
                                case DownloadManager.STATUS_PENDING:
                                    Log.i("DownloadHelper", "ID:" + internalId + " - Download Pending or Paused (-1).");
                                    progress[i] = -1;
                                    break;
                                case DownloadManager.STATUS_RUNNING:
                                    long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                    long downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                    // Same whole-percent arithmetic as GetDownloadProgress,
                                    // guarded against a total that is not yet known.
                                    int p = total > 0 ? (int) ((downloaded * 100) / total) : 0;
                                    Log.i("DownloadHelper", "ID:" + internalId + " - Downloading (" + p + ") - Bytes: " + downloaded + " of " + total);
                                    progress[i] = p;
                                    break;
                                case DownloadManager.STATUS_SUCCESSFUL:
                                    Log.i("DownloadHelper", "ID:" + internalId + " - Download Successful (100).");
                                    progress[i] = 100;
                                    break;
                                case DownloadManager.STATUS_FAILED:
                                    Log.i("DownloadHelper", "ID:" + internalId + " - Download Failed (-100).");
                                    progress[i] = -2;
                                    break;
                                default:
                                    Log.i("DownloadHelper", "ID:" + internalId + "- Unknown download status: " + status);
                                    progress[i] = -3;
                                    break;
                            }

                        } else {
                            progress[i] = 0;
                        }
                        cursor.close();
                    } else {
                        progress[i] = 0;
                    }
                }
            }
        }
        return progress;
    }


    /**
     * Linear search that returns the first waiting request with that external id, or null.
     * External ids come from a counter, so there is at most one match.
     */
    private DownloadRequest GetPendingRequestWithExternalId(long downloadId) {
        for (int i = 0; i < pendingRequests.size(); i++) {
            if (pendingRequests.get(i).externalId == downloadId) return pendingRequests.get(i);
        }
        return null;
    }

    /**
     * Cancelling the current download removes it from the manager and promotes the oldest waiting
     * request. Any other id is only dropped from the waiting list. Completed or unknown ids change
     * nothing.
     */
    public void CancelDownload(long downloadId) {
        Log.i(DEBUGTAG, "Cancel download request received. External Id: " + downloadId);

        if (downloadId == -1) {
            return;
        }

        //If the download to be cancelled is the current one
        if (currentRequest != null && currentRequest.externalId == downloadId) {
            Log.i(DEBUGTAG, "The download was currently running with Internal Id: " + currentRequest.internalId);
            Log.i(DEBUGTAG, "There are " + pendingRequests.size() + " pending requests.");
            // remove makes the manager stop the download. The completion receiver only advances
            // the queue on success, so the next request must be started here.
            manager.remove(currentRequest.internalId);
            //Start next download if there is any
            if (pendingRequests.size() > 0) {
                Log.i(DEBUGTAG, "There are other downloads waiting...");
                currentRequest = pendingRequests.get(0);
                pendingRequests.remove(0);
                Log.i(DEBUGTAG, "Next Download started");
                currentRequest.internalId = manager.enqueue(currentRequest.request);
            } else {
                currentRequest = null;
            }
        } else {
            //if not cancel download from pendingRequest list
            for (int i = pendingRequests.size() -1 ; i >= 0; i--) {
                if (pendingRequests.get(i).externalId == downloadId) {
                    pendingRequests.remove(i);
                }
            }
        }
    }

    /**
     * Pairs a built manager request with the external id given to the caller and the manager id
     * assigned once it is enqueued. The manager id is 0 before that.
     */
    class DownloadRequest {
        private DownloadManager.Request request;
        private long externalId;
        private long internalId;

    }



    // This method gets invoked upon completion of the download
    private void handleReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            long downloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = dm.query(query);
            if (c != null) {
                if (c.moveToFirst() && c.getCount() > 0) {
                    int columnIndex = c
                            .getColumnIndex(DownloadManager.COLUMN_STATUS);

                    if (DownloadManager.STATUS_SUCCESSFUL == c
                            .getInt(columnIndex)) {
                        String uriString = c
                                .getString(c
                                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                        // file successfully downloaded at uriString location,
                        // strip the ".temp" suffix from its name
                        if (uriString != null) {
                            // COLUMN_LOCAL_URI holds a file URI, so getPath yields the filesystem
                            // path that File needs.
                            String orig = Uri.parse(uriString).getPath();
                            File from = new File(orig);
                            // The name is cut at the last ".temp", so "/a/file.zip.temp" becomes
                            // "/a/file.zip". Without ".temp" (index -1) the name stays as it is.
                            int index = orig.lastIndexOf(".temp");
                            File to = new File(orig.substring(0, index < 0 ? orig.length() : index));

                            from.renameTo(to);

                            Log.i("BCR", "renamed file name = "
                                    + to.getAbsolutePath());


                        }

                    }


                }
                // Closes the cursor whether or not a rename happened. A null cursor skips all of
                // this.
                c.close();
            }
        }


    }

}
