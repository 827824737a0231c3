/*
 * Stores each user's saved wallpapers, one row per user and paper, with an integer flag_action,
 * and reaches them through the content resolver. Every read and write is scoped by user_id, and
 * the flag controls which rows each query sees. markAsDelete sets the flag to 2, which
 * getMyPaperList and checkMyPaper filter out. clearMyPaperList removes only rows whose flag is 0,
 * and getProcessPaper returns the oldest row whose flag is not 0. addMyPaper updates or inserts by
 * user and paper id, and parse turns a row into a WallpaperDTO.
 */
package com.prisanex.ccas.model.sqlite.table;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.prisanex.ccas.model.dto.WallpaperDTO;

import java.util.ArrayList;

public class MyPaperTable extends BaseTable {
	
	public static final String TABLE_NAME = "my_paper";
	
	// my_paper fields
	public static final String _ID = "_id";
	public static final String USER_ID = "user_id";
	public static final String PAPER_ID = "paper_id";
	public static final String PAPER_NAME = "paper_name";
	public static final String PAPER_URL = "paper_url";
	public static final String PAPER_THUMB = "paper_thumb";
	public static final String TIME_STAMP = "time_stamp";
	public static final String FLAG_ACTION = "flag_action";
	
	// my_paper sql
	public static final String CREATE_TABLE = 
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
			_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			USER_ID + " TEXT NOT NULL, " + 
			PAPER_ID + " TEXT NOT NULL, " + 
			PAPER_NAME + " TEXT, " + 
			PAPER_URL + " TEXT, " + 
			PAPER_THUMB + " TEXT, " + 
			TIME_STAMP + " INTEGER, " + 
			FLAG_ACTION + " INTEGER" + ");"; 
	
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";"; 
	
	// my_paper URI
	public static final Uri URI = new Uri.Builder()
			.scheme("content").authority("com.prisanex.ccas.new.provider").path(TABLE_NAME).build();
	
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE);
	}
	
	public static void onUpgrade(SQLiteDatabase database) {
		database.execSQL(DROP_TABLE);
		onCreate(database);
	}
	
	/**
	 * Escapes single quotes so a value can be placed inside a quoted SQL literal.
	 */
	private static String escape(String value) {
		// A null value passes through as null, which String.format then writes as the text null
		// inside the quotes.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Looks columns up by name, so the cursor must include every column read here. The queries
	 * below pass a null projection, which returns all of them. time_stamp is not copied into the
	 * DTO.
	 */
	private static WallpaperDTO parse(Cursor cursor) {
		WallpaperDTO dto = new WallpaperDTO();
		dto.setId(cursor.getString(cursor.getColumnIndex(PAPER_ID)));
		dto.setName(cursor.getString(cursor.getColumnIndex(PAPER_NAME)));
		dto.setPhotoUrl(cursor.getString(cursor.getColumnIndex(PAPER_URL)));
		dto.setThumbUrl(cursor.getString(cursor.getColumnIndex(PAPER_THUMB)));
		dto.setAction(cursor.getInt(cursor.getColumnIndex(FLAG_ACTION)));
		return dto;
	}
	
	public static ArrayList<WallpaperDTO> getMyPaperList(ContentResolver resolver, String userId) {
		ArrayList<WallpaperDTO> list = new ArrayList<WallpaperDTO>();
		// Rows flagged 2 are hidden, and the newest time_stamp comes first.
		String where = String.format("%s='%s' AND %s!=2 ORDER BY %s DESC", 
				USER_ID, escape(userId), FLAG_ACTION, TIME_STAMP);
		Cursor cursor = resolver.query(URI, null, where, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					list.add(parse(cursor));
				}
			} finally {
				cursor.close();
			}
		}
		return list;
	}
	
	public static WallpaperDTO getProcessPaper(ContentResolver resolver, String userId) {
		// The ascending order with moveToFirst picks the row with the oldest time_stamp among
		// those whose flag is not 0. Returns null when none match.
		String where = String.format("%s='%s' AND %s!=0 ORDER BY %s ASC", 
				USER_ID, escape(userId), FLAG_ACTION, TIME_STAMP);
		Cursor cursor = resolver.query(URI, null, where, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return parse(cursor);
				}
			} finally {
				cursor.close();
			}
		}
		return null;
	}
	
	public static void clearMyPaperList(ContentResolver resolver, String userId) {
		// Deletes only rows flagged 0, so rows carrying any other flag, including 2, stay.
		String where = String.format("%s='%s' AND %s=0", USER_ID, escape(userId), FLAG_ACTION);
		resolver.delete(URI, where, null);
	}
	
	public static void addMyPaper(ContentResolver resolver, String userId, WallpaperDTO dto) {
		ContentValues values = new ContentValues();
		values.put(USER_ID, userId);
		values.put(PAPER_ID, dto.getId());
		values.put(PAPER_NAME, dto.getName());
		values.put(PAPER_URL, dto.getPhotoUrl());
		values.put(PAPER_THUMB, dto.getThumbUrl());
		values.put(TIME_STAMP, dto.getTimestamp());
		String where = String.format("%s='%s' AND %s='%s'", 
				USER_ID, escape(userId), PAPER_ID, escape(dto.getId()));
		// Updating first lets an existing row keep its flag_action. Only when no row matched is
		// the DTO's flag added and a new row inserted. Example: saving paper p for user u twice
		// refreshes name, urls and time_stamp the second time without touching the flag.
		if (resolver.update(URI, values, where, null) == 0) {
			values.put(FLAG_ACTION, dto.getAction());
			resolver.insert(URI, values);
		}
	}
	
	public static void markAsDelete(ContentResolver resolver, 
			String userId, String paperIds) {
		ContentValues values = new ContentValues();
		values.put(FLAG_ACTION, 2);
		// paperIds is a comma-separated list whose items may be quoted SQL style. For example,
		// "'a', 'b''c'" yields the bound arguments a and b'c and the clause paper_id IN (?,?).
		// Null input gives no arguments.
		String[] tokens = paperIds == null ? new String[0] : paperIds.split(",");
		ArrayList<String> args = new ArrayList<String>();
		StringBuilder placeholders = new StringBuilder();
		for (String token : tokens) {
			String id = token.trim();
			// Strips one pair of surrounding quotes and undoes doubled quotes, because the ids are
			// bound as arguments rather than written into the SQL text.
			if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
				id = id.substring(1, id.length() - 1).replace("''", "'");
			}
			// Empty items, such as those from a trailing comma or blank input, are skipped so they
			// add no placeholder.
			if (id.length() == 0) {
				continue;
			}
			if (placeholders.length() > 0) {
				placeholders.append(',');
			}
			placeholders.append('?');
			args.add(id);
		}
		String where = String.format("%s='%s' AND %s IN (%s)", 
				USER_ID, escape(userId), PAPER_ID, placeholders.toString());
		resolver.update(URI, values, where, args.toArray(new String[args.size()]));
	}
	
	public static void markActionFlag(ContentResolver resolver, 
			String userId, String paperId, int flagAction) {
		ContentValues values = new ContentValues();
		values.put(FLAG_ACTION, flagAction);
		String where = String.format("%s='%s' AND %s='%s'", 
				USER_ID, escape(userId), PAPER_ID, escape(paperId));
		resolver.update(URI, values, where, null);
	}
	
	public static void deleteMyPaper(ContentResolver resolver, String userId, String paperId) {
		String where = String.format("%s='%s' AND %s='%s'", 
				USER_ID, escape(userId), PAPER_ID, escape(paperId));
		resolver.delete(URI, where, null);
	}
	
	public static boolean checkMyPaper(ContentResolver resolver, String userId, String paperId) {
		// True when at least one row for this user and paper has a flag other than 2. A null
		// cursor counts as not found.
		String where = String.format("%s='%s' AND %s='%s' AND %s!=2", 
				USER_ID, escape(userId), PAPER_ID, escape(paperId), FLAG_ACTION);
		Cursor cursor = resolver.query(URI, null, where, null, null);
		if (cursor != null) {
			try {
				if (cursor.getCount() <= 0) {
					return false;
				} else {
					return true;
				}
			} finally {
				cursor.close();
			}
		} else {
			return false;
		}
	}

}
