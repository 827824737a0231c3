/*
 * Opens the named database file, creating both tables when the file is new.
 */
package com.prisanex.ccas.model.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prisanex.ccas.model.sqlite.table.CountTable;
import com.prisanex.ccas.model.sqlite.table.MyPaperTable;

public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes Android call onUpgrade on existing databases; the tables'
     * onUpgrade get no version numbers, so each must handle any old version itself.
     */
    private static final int VERSION = 1;

    public SQLiteHelper(Context context, String name) {
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        MyPaperTable.onCreate(db);
        CountTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MyPaperTable.onUpgrade(db);
        CountTable.onUpgrade(db);
    }
}
