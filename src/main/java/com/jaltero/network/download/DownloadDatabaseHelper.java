/*
 * Wraps an SQLite database for download records. onCreate builds the download table when the
 * helper first creates the database. The protected insert, update, delete and query methods each
 * open the writable database and pass their arguments straight through, so callers supply table
 * names, selections and bound arguments themselves.
 */
package com.jaltero.network.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDatabaseHelper extends SQLiteOpenHelper {
	private static DownloadDatabaseHelper instance = null;
	private int version = 1;

	protected DownloadDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Returns the new row id narrowed to int; SQLiteDatabase.insert reports failure as -1, which
	 * stays -1 after the cast.
	 */
	protected int insertRow(String tableName, ContentValues cv) {
		SQLiteDatabase db = this.getWritableDatabase();
		long rowId = db.insert(tableName, "Null", cv);
		return (int) rowId;
	}

	protected int updateRows(String tableName, ContentValues cv,
			String selectionStr, String[] selectionArgs) {
		SQLiteDatabase db = this.getWritableDatabase();
		int rows = db.update(tableName, cv, selectionStr, selectionArgs);
		return rows;
	}

	protected int deleteRows(String tableName, String selectionStr,
			String[] selectionArgs) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete(tableName, selectionStr, selectionArgs);
	}

	/**
	 * The caller owns the returned Cursor and must close it; the query runs on the writable
	 * database with no grouping or having clause.
	 */
	protected synchronized Cursor queryRows(String tableName, String[] columns,
			String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.query(tableName, columns, selection, selectionArgs, null,
				null, sortOrder);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE IF NOT EXISTS download (id INTEGER PRIMARY KEY autoincrement, "
				+ "url TEXT, "
				+ "filename TEXT, "
				+ "filefolderpath TEXT, "
				+ "totalsize LONG, "
				+ "downloadsize LONG, "
				+ "status BYTE, "
				+ "createdate INTEGER, "
				+ "donedate INTEGER, "
				+ " TEXT DEFAULT '', "
				+ "flag INTEGER DEFAULT 0, "
				+ " BYTE, " + "tasktype INTEGER);");

	}

	/**
	 * Leaves the schema as it is and only records the old version number in the field.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		this.version = oldVersion;
	}
}
