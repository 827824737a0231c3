/*
 * Serves the my_paper and count_data tables of wallpaper.db through a content provider. Each CRUD
 * method maps the URI to a table with MATCHER and passes projection, selection, arguments and
 * values straight to SQLiteDatabase. A URI that matches neither path makes query return a null
 * cursor, makes delete and update return 0, and makes insert return the URI with 0 appended.
 * getType returns null for every URI.
 */
package com.prisanex.ccas.model.sqlite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class WallpaperProviderNew extends ContentProvider {

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Codes only need to differ from each other and from UriMatcher.NO_MATCH.
     */
    private static final int MATCH_MY_PAPER = 10000;
    private static final int MATCH_COUNT_DATA = 10001;

    static {
        MATCHER.addURI("com.prisanex.ccas.new.provider", "my_paper", MATCH_MY_PAPER);
        MATCHER.addURI("com.prisanex.ccas.new.provider", "count_data", MATCH_COUNT_DATA);
    }

    private SQLiteHelper sqLiteHelper;

    @Override
    public boolean onCreate() {
        sqLiteHelper = new SQLiteHelper(getContext(), "wallpaper.db");
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A readable database is fetched on each call rather than kept in a field.
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
        Cursor cursor = null;
        switch (MATCHER.match(uri)) {
            case MATCH_MY_PAPER:
                cursor = database.query("my_paper", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case MATCH_COUNT_DATA:
                cursor = database.query("count_data", projection, selection, selectionArgs, null, null, sortOrder);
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
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        long id = 0;
        switch (MATCHER.match(uri)) {
            case MATCH_MY_PAPER:
                // SQLiteDatabase.insert returns -1 when the row cannot be inserted, so the
                // returned URI then ends in -1 rather than a row id.
                id = database.insert("my_paper", null, values);
                break;
            case MATCH_COUNT_DATA:
                id = database.insert("count_data", null, values);
                break;
            default:
                break;
        }

        // Appends the row id as the last path segment: id 5 on the my_paper URI adds "/5".
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        int rownum = 0;
        switch (MATCHER.match(uri)) {
            case MATCH_MY_PAPER:
                // A null selection makes SQLiteDatabase.delete remove every row of the table, and
                // the count it returns includes all of those rows.
                rownum = database.delete("my_paper", selection, selectionArgs);
                break;
            case MATCH_COUNT_DATA:
                rownum = database.delete("count_data", selection, selectionArgs);
                break;
            default:
                break;
        }
        return rownum;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        int rownum = 0;
        switch (MATCHER.match(uri)) {
            case MATCH_MY_PAPER:
                // A null selection updates every row; the returned count is the number of rows
                // changed.
                rownum = database.update("my_paper", values, selection, selectionArgs);
                break;
            case MATCH_COUNT_DATA:
                rownum = database.update("count_data", values, selection, selectionArgs);
                break;
            default:
                break;
        }
        return rownum;
    }
}
