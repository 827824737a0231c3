/*
 * Exposes two SQLite tables, my_paper and count_data, through one provider authority, mapping each
 * URI path to the table of the same name. Each query, insert, delete and update call gets a code
 * from the matcher, runs the matching SQLiteDatabase call on a database opened through the helper,
 * and passes the selection and its arguments through unchanged. An unmatched URI changes nothing:
 * query returns null, delete and update return 0, and insert returns the URI with id 0 appended.
 */
package com.prisanex.ccas.model.sqlite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class WallpaperProvider extends ContentProvider {
	/**
	 * Starting from NO_MATCH means any URI not registered in the static block falls to the default
	 * branches.
	 */
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	
	private final static int MATCH_MY_PAPER = 10000;
	
	private final static int MATCH_COUNT_DATA = 10001;
	
	static {
		MATCHER.addURI("com.prisanex.ccas.provider", "my_paper", MATCH_MY_PAPER);
		MATCHER.addURI("com.prisanex.ccas.provider", "count_data", MATCH_COUNT_DATA);
	}
	
	private SQLiteHelper sqLiteHelper;
	
	@Override
	public boolean onCreate() {
		// Only the helper is created here; the database itself is opened later by the
		// getReadableDatabase or getWritableDatabase call in each operation.
		sqLiteHelper = new SQLiteHelper(getContext(), "wallpaper.db");
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		Cursor cursor = null;
		switch (MATCHER.match(uri)) {
		case MATCH_MY_PAPER:
			cursor = db.query("my_paper", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case MATCH_COUNT_DATA:
			cursor = db.query("count_data", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		default:
			break;
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
		long id = 0;
		switch (MATCHER.match(uri)) {
		case MATCH_MY_PAPER:
			// db.insert returns the new row id, or -1 if the row could not be inserted, and that
			// value is what gets appended to the URI below.
			id = db.insert("my_paper", null, values);
			break;
		case MATCH_COUNT_DATA:
			id = db.insert("count_data", null, values);
			break;
		default:
			break;
		};
		// For example, a new my_paper row with id 5 yields the request URI with "/5" added to its
		// path.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
		int num = 0;
		switch (MATCHER.match(uri)) {
		case MATCH_MY_PAPER:
			num = db.delete("my_paper", selection, selectionArgs);
			break;
		case MATCH_COUNT_DATA:
			num = db.delete("count_data", selection, selectionArgs);
			break;
		default:
			break;
		}
		return num;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
		int num = 0;
		switch (MATCHER.match(uri)) {
		case MATCH_MY_PAPER:
			num = db.update("my_paper", values, selection, selectionArgs);
			break;
		case MATCH_COUNT_DATA:
			num = db.update("count_data", values, selection, selectionArgs);
			break;
		default:
			break;
		};
		return num;
	}

}
