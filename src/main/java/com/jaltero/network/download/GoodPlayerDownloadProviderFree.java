/*
 * Content provider over one "download" table, kept by DownloadDatabaseHelper in database
 * "goodplayer_database_two", which onCreate opens. The matcher maps "downloads" to the whole table
 * and "downloads/#" to a single row by its id column. Query and delete accept both forms, insert
 * accepts only the table form and update only the single-row form. Any other URI throws
 * UnsupportedOperationException.
 */
package com.jaltero.network.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.jaltero.util.Logger;

public class GoodPlayerDownloadProviderFree extends ContentProvider {
	static final UriMatcher uriMatcher;
	/**
	 * Stays null until onCreate runs, so every other method depends on onCreate having been called
	 * first.
	 */
	private DownloadDatabaseHelper dbHelper = null;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.jaltero.network.download.GoodPlayerDownloadProviderFree", "downloads", 4000);
		// "#" matches only a numeric last segment, so "downloads/abc" matches neither pattern.
		uriMatcher.addURI("com.jaltero.network.download.GoodPlayerDownloadProviderFree", "downloads/#", 4001);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int ret = -1;
		switch (uriMatcher.match(uri)) {
		case 4000:
			ret = dbHelper.deleteRows("download", selection, selectionArgs);
			break;
		case 4001:
			// An id of 0 or less is logged and leaves ret at -1 without deleting anything.
			long id = ContentUris.parseId(uri);
			if (id > 0) {
				ret = dbHelper.deleteRows("download",
						"id=?", new String[] { String.valueOf(id) });
			} else {
				Logger.debug("GoodPlayerDownloadProvider",
						"delete download data error:" + uri);
			}

			break;
		default:
			throw new UnsupportedOperationException("Unknown URI "
					+ uri.toString());
		}
		return ret;

	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case 4000:
		case 4001:
			// Neither pattern reports a MIME type.
			return null;
		default:
			return null;
		}

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int ret;
		switch (uriMatcher.match(uri)) {
		case 4000:

			ret = dbHelper.insertRow("download", values);
			// A negative insertRow result means nothing was inserted, so null is returned;
			// otherwise row 12, for example, yields ".../downloads/12".
			if (ret < 0) {
				return null;
			} else {
				return ContentUris.withAppendedId(uri, ret);
			}
		default:
			throw new UnsupportedOperationException("Unknown URI "
					+ uri.toString());
		}
	}

	@Override
	public boolean onCreate() {
		// Schema version 1 of the helper's database.
		dbHelper = new DownloadDatabaseHelper(getContext(), "goodplayer_database_two", null, 1);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		switch (uriMatcher.match(uri)) {
		case 4000:
			cursor = dbHelper.queryRows("download",
					null, selection, selectionArgs, sortOrder);
			break;
		case 4001:
			// Only the row with the URI's id, further filtered by the selection if one is given.
			cursor = dbHelper.queryRows("download",
					null, DatabaseUtils.concatenateWhere(selection, "id=?"), DatabaseUtils.appendSelectionArgs(
							selectionArgs, new String[] { String.valueOf(ContentUris.parseId(uri)) }), sortOrder);
			break;
		default:
			throw new UnsupportedOperationException("Unknown URI "
					+ uri.toString());

		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// The table URI is not handled here, so an update on it throws like an unknown URI.
		switch (uriMatcher.match(uri)) {
		case 4001:
			long id = ContentUris.parseId(uri);
			if (id > 0) {
				return dbHelper.updateRows("download", values,
						"id=?", new String[] { String.valueOf(id) });
			} else {
				Logger.debug("GoodPlayerDownloadProvider", "update download data error:" + uri);
			}
			break;
		default:
			throw new UnsupportedOperationException("Unknown URI "
					+ uri.toString());
		}
		// Reached only when the URI's id is 0 or less.
		return -1;
	}

}
