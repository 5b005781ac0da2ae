/*
 * Uploads the stored results of each file type and clears the ones the endpoint accepted.
 * uploadFiles passes the work to AsyncTask's shared pool. upload is synchronized on the manager,
 * so overlapping calls run one after the other, and the later one usually finds the interval not
 * yet over. For each type with rows, it reads the rows up to the current maximum id, gzips them,
 * POSTs them and deletes them on 200.
 */
package com.alvonia.insight.upload;

import android.os.AsyncTask;
import android.util.Log;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.compression.GZip;
import com.alvonia.insight.database.DatabaseHelper;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.timeserver.TimeServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the stored results, one gzip-compressed JSON array per FileTypes, to UPLOAD_URL and drops
 * them from the store once the endpoint has answered 200.
 */
public class UploadManager {

	private static final boolean DEBUG = false;

	private static final String TAG = UploadManager.class.getSimpleName();

	private static final int TIMEOUT = 30000;

	/**
	 * Uploads in the background. Unless forced, it skips when the last complete upload is less
	 * than UPLOAD_INTERVAL ago.
	 */
	public void uploadFiles(final boolean force) {
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				upload(force);
			}
		});
	}

	private synchronized void upload(boolean force) {
		long now = TimeServer.getTimeInMillis(null);
		// An unforced call right after a complete upload sees a difference below UPLOAD_INTERVAL
		// and returns without touching the network.
		if (!force && now - InsightCore.getInsightSettings().getLastUploadTimestamp() < InsightCore.getInsightConfig().UPLOAD_INTERVAL()) {
			return;
		}
		DatabaseHelper databaseHelper = InsightCore.getDatabaseHelper();
		try {
			for (FileTypes type : FileTypes.values()) {
				long maxId = databaseHelper.getMaxId(type);
				// A type with no rows sends no request.
				if (maxId > 0) {
					byte[] body = GZip.compress(databaseHelper.readResults(type, maxId).getBytes("UTF-8"));
					// The query names the type, which is the endpoint's only way to tell the
					// arrays apart.
					HttpURLConnection connection = (HttpURLConnection) new URL(InsightCore.getInsightConfig().UPLOAD_URL() + "?type=" + type.name()).openConnection();
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/json");
					connection.setRequestProperty("Content-Encoding", "gzip");
					OutputStream out = connection.getOutputStream();
					out.write(body);
					out.close();
					int responseCode = connection.getResponseCode();
					connection.disconnect();
					// Any answer but 200 stops the run: later types are not sent, types already
					// deleted stay deleted, and the timestamp is not moved, so the next unforced
					// call tries again.
					if (responseCode != HttpURLConnection.HTTP_OK) {
						if (DEBUG) Log.d(TAG, "upload of " + type + " refused: " + responseCode);
						return;
					}
					databaseHelper.deleteResults(type, maxId);
				}
			}
			// Reached only when every type with rows was accepted.
			InsightCore.getInsightSettings().setLastUploadTimestamp(now);
		} catch (IOException e) {
			if (DEBUG) Log.d(TAG, "upload failed: " + e);
		}
	}
}
