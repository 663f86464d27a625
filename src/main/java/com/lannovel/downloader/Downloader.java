/*
 * Runs downloads through Android's DownloadManager while capping how many are active at once. Each
 * caller gets its own sequence id (externalId), which is mapped to the id DownloadManager returns
 * (internalId). Requests over the cap wait in pendingRequests in arrival order. A slot is freed,
 * and the oldest waiting request enqueued, by the completion broadcast handled in the
 * constructor's receiver or by CancelDownload. The three request lists are shared between that
 * receiver and the public methods. Progress calls translate DownloadManager status rows into
 * integer codes, and a successful download has a trailing ".temp" stripped from its file name.
 */
package com.lannovel.downloader;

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

public class Downloader {

	/**
	 * Pairs the caller's id with DownloadManager's id and keeps the built Request, so a waiting
	 * request can be enqueued later; internalId stays 0 until enqueue assigns it.
	 */
	class DownloadRequest {
		private long externalId;
		private long internalId;
		private DownloadManager.Request request;
	}

	private Context mContext;
	private DownloadManager manager;
	private BroadcastReceiver onComplete;
	/**
	 * Requests waiting for a free slot, oldest first: index 0 is always the next one started.
	 */
	private List<DownloadRequest> pendingRequests;
	/**
	 * Requests already handed to DownloadManager; its size is what StartDownload compares with
	 * maxConcurrentDownload.
	 */
	private List<DownloadRequest> currentRequests;
	/**
	 * External ids of downloads that finished successfully; entries are only ever added, so
	 * GetDownloadProgress keeps answering 100 for them.
	 */
	private List<Long> completedRequestsExternalIds;
	/**
	 * Pre-incremented in StartDownload, so issued ids start at 1 and -1 is never handed out.
	 */
	private long externalIdCount = 0;

	private int maxConcurrentDownload = 3;

	private static String DEBUGTAG = "DownloadHelper - Unity";

	public Downloader(Context ctx, int concurrent) {
		Log.i(DEBUGTAG, "Download Helper will be initialized");
		mContext = ctx;
		manager = (DownloadManager) mContext
				.getSystemService(Context.DOWNLOAD_SERVICE);

		pendingRequests = new ArrayList<DownloadRequest>();
		currentRequests = new ArrayList<DownloadRequest>();
		completedRequestsExternalIds = new ArrayList<Long>();

		// With a limit of 0 or less, StartDownload sends every request to pendingRequests.
		maxConcurrentDownload = concurrent;
		onComplete = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.i(DEBUGTAG, "Event: " + action + " has been received.");
				// A broadcast without the extra yields id 0.
				long id = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				// A successful download frees its slot and starts the next pending one; a failed
				// one does so below.
				if (validDownload(id)) {
					Log.i(DEBUGTAG,
							"The event was received for completed download");
					// The file rename happens before the bookkeeping below, while the request is
					// still in currentRequests.
					handleReceive(context, intent);
					// Searches currentRequests only; returns null for an id CancelDownload has
					// already removed.
					DownloadRequest request = GetRequestWithInternalId(id);

					if (request != null) {
						completedRequestsExternalIds.add(request.externalId);
						currentRequests.remove(request);
					}

					if (pendingRequests.size() > 0) {
						DownloadRequest nextRequest = pendingRequests.get(0);
						pendingRequests.remove(0);
						Log.i(DEBUGTAG, "Next Download started");
						// The new DownloadManager id is stored so the completion broadcast for
						// this request can be matched later.
						nextRequest.internalId = manager.enqueue(nextRequest.request);
						currentRequests.add(nextRequest);
					}
				} else {
					Log.i(DEBUGTAG,
							"The event was received for a cancelled or failed download");
					// A failed download is still in currentRequests: it gives up its slot to the
					// next pending request, and GetDownloadProgress then reports it as -2.
					DownloadRequest failed = GetRequestWithInternalId(id);
					// Null for a download CancelDownload already removed. That method has already
					// started the next pending request, so none is started a second time here.
					if (failed != null) {
						currentRequests.remove(failed);
						if (pendingRequests.size() > 0) {
							DownloadRequest nextRequest = pendingRequests.get(0);
							pendingRequests.remove(0);
							Log.i(DEBUGTAG, "Next Download started");
							nextRequest.internalId = manager.enqueue(nextRequest.request);
							currentRequests.add(nextRequest);
						}
					}
				}
			}
		};
		mContext.registerReceiver(onComplete, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		
		Log.i(DEBUGTAG, "Download Helper has been initialized");
	}

	/**
	 * True only when DownloadManager still has a row for the id and its status is
	 * STATUS_SUCCESSFUL; a missing row or any other status gives false.
	 */
	private boolean validDownload(long downloadId) {

		Log.d(DEBUGTAG, "Checking download status for id: " + downloadId);

		// Verify if download is a success
		DownloadManager.Query downloadQuery = new DownloadManager.Query();
		downloadQuery.setFilterById(downloadId);

		Cursor cursor = manager.query(downloadQuery);

		if (cursor.moveToFirst()) {

			// checking download status
			int status = cursor.getInt(cursor
					.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
			if (status == DownloadManager.STATUS_SUCCESSFUL) {
				Log.d(DEBUGTAG, "File was downloading properly.");
				cursor.close();
				return true;
			} else {
				int reason = cursor.getInt(cursor
						.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
				Log.d(DEBUGTAG, "Download not correct, status [" + status
						+ "] reason [" + reason + "]");
			}
		}
		cursor.close();
		return false;
	}

	/**
	 * The returned external id is the caller's handle for progress and cancel calls; the
	 * DownloadManager id is never returned.
	 */
	public long StartDownload(String requestUrl, String requestDestination,
			String requestTitle, boolean isOculusDevice) {
		Log.i(DEBUGTAG, "Download requested with" + " url:" + requestUrl
				+ " destination:" + requestDestination + " title:"
				+ requestTitle + " is oculus device:" + isOculusDevice);

		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(requestUrl));
		request.setTitle(requestTitle);
		request.allowScanningByMediaScanner();
		request.setDestinationUri(Uri.parse(requestDestination));
		request.setVisibleInDownloadsUi(false);
		// The completion notification is shown only when isOculusDevice is true; otherwise the
		// download runs with no notification.
		if (isOculusDevice)
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		else
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		Log.i(DEBUGTAG, "Request has been created :" + request.toString());

		DownloadRequest downloadRequest = new DownloadRequest();
		downloadRequest.request = request;
		downloadRequest.externalId = ++externalIdCount;

		// For example, with a limit of 3 and three running, a fourth request waits here with
		// internalId 0 until a slot frees.
		if (currentRequests.size() >= maxConcurrentDownload) {
			pendingRequests.add(downloadRequest);
		} else {
			downloadRequest.internalId = manager.enqueue(request);
			currentRequests.add(downloadRequest);
		}

		return downloadRequest.externalId;
	}

	/**
	 * Returns 100 when done, -1 while waiting in the queue or paused/pending in DownloadManager,
	 * -2 for failed or unknown ids, -3 for an unrecognised status, 0 when DownloadManager has no
	 * row, and otherwise the percent.
	 */
	public int GetDownloadProgress(long downloadId) {

		// Checked first because a finished request has left currentRequests and would otherwise
		// fall through to -2.
		if (completedRequestsExternalIds.contains(downloadId))
			return 100;

		DownloadRequest request = GetRequestWithExternalId(downloadId);
		if (request == null && IsRequestPending(downloadId))
			return -1;

		// Covers ids that were cancelled, failed, or never issued.
		if (request == null)
			return -2;

		DownloadManager.Query q = new DownloadManager.Query();
		long internalId = request.internalId;
		q.setFilterById(internalId);
		Cursor cursor = manager.query(q);
		// When no row matches the id, the method falls through to return 0.
		if (cursor.moveToFirst()) {
			
			int status = cursor.getInt(cursor
					.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));

			switch (status) {
			case DownloadManager.STATUS_PAUSED:
				int reason = cursor.getInt(cursor
						.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
				Log.i(DEBUGTAG, "ID:" + internalId + " - Download Paused (-1). COLUMN_REASON: " + reason);
				cursor.close();
				return -1;
			case DownloadManager.STATUS_PENDING:
				reason = cursor.getInt(cursor
						.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
				Log.i(DEBUGTAG, "ID:" + internalId + " - Download Pending (-1). COLUMN_REASON: " + reason);
				cursor.close();
				return -1;
			case DownloadManager.STATUS_RUNNING:
				long total = cursor
						.getLong(cursor
								.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				long bytesSoFar = cursor
						.getLong(cursor
								.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				// Multiplying before dividing keeps integer precision, e.g. 512 of 2048 bytes
				// gives 51200 / 2048 = 25. A total not yet known (-1 or 0) gives 0.
				int progress = total > 0 ? (int) (bytesSoFar * 100 / total) : 0;
				Log.i(DEBUGTAG, "ID:" + internalId + " - Downloading (" + progress + ") - Bytes: " + bytesSoFar + " of " + total);
				cursor.close();
				return progress;
			case DownloadManager.STATUS_SUCCESSFUL:
				Log.i(DEBUGTAG, "ID:" + internalId + " - Download Successful (100).");
				cursor.close();
				return 100;
			case DownloadManager.STATUS_FAILED:
				reason = cursor.getInt(cursor
						.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
				Log.i(DEBUGTAG, "ID:" + internalId + " - Download Failed (-100). COLUMN_REASON: " + reason);
				cursor.close();
				return -2;
			default:
				Log.i(DEBUGTAG, "ID:" + internalId + "- Unknown download status: " + status);
				cursor.close();
				return -3;
			}
		}
		cursor.close();
		return 0;
	}

	/**
	 * A slot is filled from DownloadManager only when its id is in currentRequests; every other
	 * slot is 0.
	 */
	public int[] GetDownloadsProgress(long[] downloadIds) {
		int[] progress = new int[downloadIds.length];

		// Each id costs one DownloadManager query; paused and pending are merged into -1 without
		// reading the reason.
		for (int i = 0; i < progress.length; i++) {
			DownloadRequest request = GetRequestWithExternalId(downloadIds[i]);
			// Only the running requests are queried here
			if (request != null) {
				long internalId = request.internalId;
				DownloadManager.Query q = new DownloadManager.Query();
				q.setFilterById(internalId);
				Cursor cursor = manager.query(q);
				if (cursor.moveToFirst()) {

					int status = cursor.getInt(cursor
							.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));

					switch (status) {
					case DownloadManager.STATUS_PAUSED:
					case DownloadManager.STATUS_PENDING:
						Log.i("DownloadHelper",
								"ID:" + internalId + " - Download Pending or Paused (-1).");
						progress[i] = -1;
						break;
					case DownloadManager.STATUS_RUNNING:
						long total = cursor
								.getLong(cursor
										.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
						long bytesSoFar = cursor
								.getLong(cursor
										.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						int p = total > 0 ? (int) (bytesSoFar * 100 / total) : 0;
						Log.i("DownloadHelper",
								"ID:" + internalId + " - Downloading (" + p + ") - Bytes: " + bytesSoFar + " of " + total);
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
					}
				} else
					progress[i] = 0;
				cursor.close();
			} else
				progress[i] = 0;
		}

		return progress;
	}

	/**
	 * Linear scan of the waiting queue; null when the id is not there.
	 */
	private DownloadRequest GetPendingRequestWithExternalId(long externalId) {
		for (int j = 0; j < pendingRequests.size(); j++) {
			if (pendingRequests.get(j).externalId == externalId)
				return pendingRequests.get(j);
		}
		return null;
	}

	/**
	 * Same scan as above, but returns only whether a match exists.
	 */
	private boolean IsRequestPending(long externalId) {
		for (int i = 0; i < pendingRequests.size(); i++) {
			if (pendingRequests.get(i).externalId == externalId)
				return true;
		}
		return false;
	}

	/**
	 * Searches only running requests, so waiting and finished ids give null.
	 */
	private DownloadRequest GetRequestWithExternalId(long externalId) {
		for (int i = 0; i < currentRequests.size(); i++) {
			if (currentRequests.get(i).externalId == externalId)
				return currentRequests.get(i);
		}
		return null;
	}

	private DownloadRequest GetRequestWithInternalId(long internalId) {
		for (int i = 0; i < currentRequests.size(); i++) {
			if (currentRequests.get(i).internalId == internalId)
				return currentRequests.get(i);
		}
		return null;
	}

	/**
	 * A running download is removed from DownloadManager and its slot goes to the oldest waiting
	 * request; a waiting one is just dropped from the queue.
	 */
	public void CancelDownload(long externalId) {
		Log.i(DEBUGTAG, "Cancel download request received. External Id: " + externalId);
		// -1 is never issued by StartDownload, so it is treated as "no download" and ignored.
		if (externalId == -1)
			return;
		DownloadRequest currentRequest = GetRequestWithExternalId(externalId);
		if (currentRequest != null) {
			Log.i(DEBUGTAG, "The download was currently running with Internal Id: " + currentRequest.internalId);
			Log.i(DEBUGTAG, "There are " + pendingRequests.size() + " pending requests.");
			
			manager.remove(currentRequest.internalId);
			currentRequests.remove(currentRequest);
			if (pendingRequests.size() > 0) {
				Log.i(DEBUGTAG, "There are other downloads waiting...");
				currentRequest = pendingRequests.get(0);
				pendingRequests.remove(0);
				Log.i(DEBUGTAG, "Next Download started");
				currentRequest.internalId = manager.enqueue(currentRequest.request);
				currentRequests.add(currentRequest);
			}
		} else
			for (int i = pendingRequests.size() - 1; i >= 0; i--) {
				if (pendingRequests.get(i).externalId == externalId)
					pendingRequests.remove(i);
			}
	}

	/**
	 * Re-queries the completed download through the receiver's context and renames its local file
	 * only when the status is successful and a local URI is present.
	 */
	private void handleReceive(Context context, Intent intent) {

		String action = intent.getAction();
		if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			DownloadManager.Query downloadQuery = new DownloadManager.Query();
			downloadQuery.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
			final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			Cursor cursor = downloadManager.query(downloadQuery);
			// A null cursor is skipped so the method does nothing.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					if (cursor.getCount() > 0) {
						int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
						if (status == DownloadManager.STATUS_SUCCESSFUL) {
							// Strip the ".temp" suffix from the downloaded file
							String uriString = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
							if (uriString != null) { 
								Uri tempUri = Uri.parse(uriString);
								File from = new File(tempUri.getPath());
								// Only the last ".temp" counts, e.g. "/x/file.bin.temp" gives idx
								// 11 and the new name "/x/file.bin"; without one (idx -1) the name stays.
								int idx = tempUri.getPath().lastIndexOf(".temp");
								File to = new File(tempUri.getPath().substring(0, idx < 0 ? tempUri.getPath().length() : idx));
								from.renameTo(to);
	
								Log.i("BCR", "renamed file name = " + to.getAbsolutePath());
							}
						}
					}
				}
				cursor.close();
			}
		}
	}
}
