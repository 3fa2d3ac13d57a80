/*
 * Serves one SQLite table of chat messages, stored in chats.db, through a content provider. query
 * and insert accept only the table URI, and update accepts only a single-row URI ending in the
 * numeric id. delete always throws. Query cursors watch the table URI, and insert and update
 * notify, so open lists reload after each change.
 */
package com.brivono.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class ChatProvider extends ContentProvider {
	public static final String AUTHORITY = "com.brivono.db.provider.Chats";
	public static final String TABLE = "chats";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

	private static final int CHATS = 1;
	private static final int CHAT_ID = 2;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, TABLE, CHATS);
		// The # wildcard matches numeric row ids only.
		sMatcher.addURI(AUTHORITY, TABLE + "/#", CHAT_ID);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new DbHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (sMatcher.match(uri) != CHATS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = mHelper.getReadableDatabase().query(TABLE, projection, selection,
				selectionArgs, null, null, sortOrder == null ? "_id ASC" : sortOrder);
		// The cursor watches this URI and any URI below it, so the row notifications from insert
		// and update reach it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sMatcher.match(uri) != CHATS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		// SQLite's insert returns -1 on failure, and callers then get null and no notification is
		// sent.
		if (id < 0) {
			return null;
		}
		Uri row = ContentUris.withAppendedId(CONTENT_URI, id);
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (sMatcher.match(uri) != CHAT_ID) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The selection and its arguments are ignored, and only the row whose id is the URI's last
		// segment changes.
		int count = mHelper.getWritableDatabase().update(TABLE, values, "_id=?",
				new String[] { uri.getLastPathSegment() });
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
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
			// Version 1 with an empty onUpgrade. A schema change here also needs an upgrade step,
			// or existing installs keep the old table.
			super(context, "chats.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " inout INTEGER, isread INTEGER, fromuserid TEXT, toroomid TEXT,"
					+ " content TEXT, timesend TEXT, pid TEXT, type TEXT, messageid TEXT,"
					+ " issend TEXT, location_lat TEXT, location_lng TEXT, timelen TEXT,"
					+ " filedata TEXT, filesize TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
