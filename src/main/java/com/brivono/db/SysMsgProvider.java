/*
 * Stores system messages in one SQLite table (auto-numbered _id, timesend integer, content text)
 * and exposes it as a ContentProvider that supports query and insert. Cursors from query watch
 * CONTENT_URI, and insert notifies the new row's URI beneath it, so open cursors learn of each
 * added row.
 */
package com.brivono.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class SysMsgProvider extends ContentProvider {
	public static final String AUTHORITY = "com.brivono.db.provider.SysMsgs";
	public static final String TABLE = "sysmsgs";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new DbHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The uri is not consulted; rows default to _id ascending when sortOrder is null.
		Cursor c = mHelper.getReadableDatabase().query(TABLE, projection, selection,
				selectionArgs, null, null, sortOrder == null ? "_id ASC" : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		// insert returns -1 when the row cannot be written; the caller then gets null and nothing
		// is notified.
		if (id < 0) {
			return null;
		}
		// For id 7 this is CONTENT_URI with /7 appended.
		Uri row = ContentUris.withAppendedId(CONTENT_URI, id);
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context, "sysmsgs.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when sysmsgs.db does not exist yet; AUTOINCREMENT stops _id values being
			// reused.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " timesend INTEGER, content TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
