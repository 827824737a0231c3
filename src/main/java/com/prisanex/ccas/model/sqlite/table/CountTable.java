/*
 * Keeps a log of per-wallpaper actions, one row per event, and reads it back through the content
 * resolver at URI. addCountData appends an event. getCountDataArray folds every row up to a given
 * id into JSON counts grouped by paper, category and action, and clearCountData removes the rows
 * up to that same id. Reading getMaxID first and passing its value to both calls leaves rows added
 * in between for the next round.
 */
package com.prisanex.ccas.model.sqlite.table;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountTable extends BaseTable {
	
	public static final String TABLE_NAME = "count_data";
	
	// count_data fields
	public static final String _ID = "_id";
	public static final String PAPER_ID = "paper_id";
	public static final String CATEGORY_ID = "category_id";
	public static final String FLAG_ACTION = "flag_action";
	
	// count_data sql
	public static final String CREATE_TABLE = 
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
			_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
			PAPER_ID + " TEXT NOT NULL, " + 
			CATEGORY_ID + " TEXT, " + 
			FLAG_ACTION + " TEXT" + ");"; 
	
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";"; 
	
	// count_data URI
	public static final Uri URI = new Uri.Builder()
			.scheme("content").authority("com.prisanex.ccas.new.provider").path(TABLE_NAME).build();
	
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE);
	}
	
	public static void onUpgrade(SQLiteDatabase database) {
		// Upgrading drops the table and any rows still in it, then recreates it empty.
		database.execSQL(DROP_TABLE);
		onCreate(database);
	}
	
	public static void addCountData(ContentResolver resolver, String paperId, String categoryId, String flagAction) {
		ContentValues values = new ContentValues();
		values.put(PAPER_ID, paperId);
		values.put(CATEGORY_ID, categoryId);
		values.put(FLAG_ACTION, flagAction);
		resolver.insert(URI, values);
	}
	
	public static void clearCountData(ContentResolver resolver, long maxId) {
		// Deletes every row with an id at or below maxId, so rows inserted after maxId was read
		// survive.
		String where = String.format("%s<=%s", _ID, maxId);
		resolver.delete(URI, where, null);
	}
	
	public static long getMinID(ContentResolver resolver) {
		// The aggregate query yields one row even on an empty table, where its value is NULL
		// rather than a real id. -1 comes back only when the resolver returns no cursor or the
		// cursor has no row.
		Cursor cursor = resolver.query(URI, new String[] { String.format("MIN(%s)", _ID) }, 
				null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		return -1;
	}
	
	public static long getMaxID(ContentResolver resolver) {
		// Same shape as getMinID but with MAX, giving the newest id to hand to getCountDataArray
		// and clearCountData.
		Cursor cursor = resolver.query(URI, new String[] { String.format("MAX(%s)", _ID) }, 
				null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		return -1;
	}
	
	public static JSONArray getCountDataArray(ContentResolver resolver, 
			long maxId) throws Exception {
		JSONArray array = new JSONArray();
		// prepare
		String[] columns = new String[4];
		columns[0] = PAPER_ID;
		columns[1] = CATEGORY_ID;
		columns[2] = FLAG_ACTION;
		columns[3] = String.format("COUNT(%s)", _ID);
		// GROUP BY and ORDER BY are appended to the selection, so they ride inside the provider's
		// WHERE clause. Ordering by paper and then by category puts all rows of one pair next to
		// each other, and the merge loop below depends on that.
		String where = String.format("%s<=%s GROUP BY %s,%s,%s ORDER BY %s ASC,%s ASC", 
				_ID, maxId, PAPER_ID, CATEGORY_ID, FLAG_ACTION, PAPER_ID, CATEGORY_ID);
		Cursor cursor = resolver.query(URI, columns, where, null, null);
		if (cursor != null) {
			JSONObject object = null;
			JSONArray statNodes = null;
			JSONObject statNode = null;
			// previous data
			String paperId = null;
			String labelId = null;
			try {
				while (cursor.moveToNext()) {// fetch data
					// compare paper_id, category_id
					String rowPaperId = cursor.getString(0);
					String rowCategoryId = cursor.getString(1);
					String flagAction = cursor.getString(2);
					int count = cursor.getInt(3);
					// No group is open yet, so this one starts without emitting anything. A row
					// may have no category, so the open group is told by its stat nodes.
					if (statNodes == null) {
						statNodes = new JSONArray();
						paperId = rowPaperId;
						labelId = rowCategoryId;
					} else if (!paperId.equals(rowPaperId) || !TextUtils.equals(labelId, rowCategoryId)) {
						object = new JSONObject();
						object.put("id", paperId);
						object.put("labelId", labelId);
						object.put("statNodes", statNodes);
						array.put(object);
						statNodes = new JSONArray();
						paperId = rowPaperId;
						labelId = rowCategoryId;
					}
					// put stat nodes
					statNode = new JSONObject();
					statNode.put("type", flagAction);
					statNode.put("count", count);
					statNodes.put(statNode);
				}
				// Flushes the last open group, which the loop never emits. statNodes stays null
				// only when the cursor had no rows, and then the array is returned empty.
				if (statNodes != null) {
					object = new JSONObject();
					object.put("id", paperId);
					object.put("labelId", labelId);
					object.put("statNodes", statNodes);
					array.put(object);
				}
			} finally {
				cursor.close();
			}
		}
		return array;
	}
}
