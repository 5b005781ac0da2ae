/*
 * Keeps results as JSON text in one SQLite table, tagged with the FileTypes name and a timestamp.
 * Writers add rows either on the caller's thread or through one shared background thread. A reader
 * takes the highest id of a type, reads every row of that type up to it as one JSON array, then
 * deletes up to the same id, so rows inserted in between survive for the next round.
 */
package com.alvonia.insight.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.timeserver.TimeServer;
import com.alvonia.insight.utils.JsonUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The result store: each result is kept as its JSON record, by FileTypes, until UploadManager has
 * sent it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "insight_results.db";
	private static final String TABLE_NAME_RESULTS = "results";

	// One writer thread for the async inserts, shared by all instances
	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "InsightResults");
			thread.setDaemon(true);
			return thread;
		}
	});

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps ids from being reused after deletes, so a later row always gets a
		// larger id than any maxId already handed out.
		db.execSQL("CREATE TABLE " + TABLE_NAME_RESULTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, timestamp INTEGER, json TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Serializes the result now, so later changes to it are not stored, and writes it on the
	 * writer thread.
	 */
	public void insertResultAsync(final FileTypes type, Object result) {
		final String json = JsonUtils.toJson(type, result);
		// The timestamp is also taken at call time, not when the writer thread gets to the row.
		final long timestampMillis = TimeServer.getTimeInMillis(null);
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				insert(type, json, timestampMillis);
			}
		});
	}

	/**
	 * Writes on the calling thread, with a timestamp chosen by the caller.
	 */
	public void insertResult(FileTypes type, Object result, long timestampMillis) {
		insert(type, JsonUtils.toJson(type, result), timestampMillis);
	}

	private void insert(FileTypes type, String json, long timestampMillis) {
		ContentValues values = new ContentValues();
		values.put("type", type.name());
		values.put("timestamp", timestampMillis);
		values.put("json", json);
		getWritableDatabase().insert(TABLE_NAME_RESULTS, null, values);
	}

	/**
	 * Returns the id of the newest record of this type, or 0 when there is none.
	 */
	public long getMaxId(FileTypes type) {
		// MAX over no matching rows still gives one row holding NULL, which getLong reads as 0.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(id) FROM " + TABLE_NAME_RESULTS + " WHERE type = ?", new String[]{type.name()});
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns the records of this type up to maxId, oldest first, as one JSON array.
	 */
	public String readResults(FileTypes type, long maxId) {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT json FROM " + TABLE_NAME_RESULTS + " WHERE type = ? AND id <= ? ORDER BY id",
				new String[]{type.name(), String.valueOf(maxId)});
		StringBuilder records = new StringBuilder("[");
		try {
			while (cursor.moveToNext()) {
				// Only "[" is in the builder before the first record, so a comma precedes every
				// record but the first; with no rows the result is "[]".
				if (records.length() > 1) {
					records.append(',');
				}
				records.append(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return records.append(']').toString();
	}

	public void deleteResults(FileTypes type, long maxId) {
		getWritableDatabase().delete(TABLE_NAME_RESULTS, "type = ? AND id <= ?", new String[]{type.name(), String.valueOf(maxId)});
	}
}
