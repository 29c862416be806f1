/*
 * Content provider that answers media searches from the app's media database. A static URI matcher
 * sorts each request into a whole-table query, a single-row query, a search suggestion or a search
 * shortcut. getType and query both switch on that result and reject anything unmatched with
 * IllegalArgumentException. Table and suggestion queries take the search key from the first
 * selection argument, lower-case it in the default locale and pass it to the database's media
 * search with a fixed column list. Insert, update and delete are not supported and throw.
 */
package com.jaltero.search;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.jaltero.util.Logger;
import com.jaltero.goodplayer.MediaDatabase;

import java.util.Locale;

public class SearchSuggestionProviderFree extends ContentProvider {
    public static String authority = "com.jaltero.search.SearchSuggestionProviderFree";
    public static final Uri CONTENT_URI = Uri.parse("content://"+authority + "/mediatable");
    String logTag="SearchSuggestionProvider";
    /**
     * Match codes returned by the URI matcher; each one is a switch case in getType and query.
     */
    private static final int MEDIATABLE_ALL=0;
    private static final int MEDIATABLE_ID=1;
    private static final int SEARCH_SUGGEST=2;
    private static final int SEARCH_SHORTCUT=3;
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = buildUriMatcher();
    }

    private static UriMatcher buildUriMatcher() {
        // NO_MATCH is the code for the root URI, and unmatched paths also yield it, so they fall
        // to the default cases.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Declare the possible paths and their matching ID
        matcher.addURI(authority, "mediatable", MEDIATABLE_ALL);
        // The # segment matches only digits, so mediatable/12 maps to the single-row code while
        // mediatable/abc matches nothing.
        matcher.addURI(authority, "mediatable/#", MEDIATABLE_ID);

        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // Suggestion URIs may carry the typed text as an extra segment. Both forms map to the same
        // code, and the key is still read from selectionArgs.
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SEARCH_SHORTCUT);
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SEARCH_SHORTCUT);

        return matcher;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        final String ret;
        switch (uriMatcher.match(uri)) {
            case MEDIATABLE_ALL:
                ret = "vnd.android.cursor.dir/vnd.com.example.mediatable";
                break;
            case MEDIATABLE_ID:
                ret = "vnd.android.cursor.item/vnd.com.example.mediatable";
                break;

            // Search Mode
            case SEARCH_SUGGEST:
                ret = SearchManager.SUGGEST_MIME_TYPE;
                break;
            case SEARCH_SHORTCUT:
                ret = SearchManager.SHORTCUT_MIME_TYPE;
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        Logger.debug(logTag, "onCreate");
        return true;
    }

    @SuppressLint("DefaultLocale")
	@Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        Logger.debug(logTag, "search query:" + uri);
        switch (uriMatcher.match(uri)) {
            case MEDIATABLE_ALL:
                // Only a null array is checked here; the key is always taken from element 0.
                if (selectionArgs == null) {
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
                }
                cursor= queryLocations(selectionArgs[0]);
                break;
            case MEDIATABLE_ID:
                cursor=queryMediaById(uri);
                break;
                // Search
            case SEARCH_SUGGEST:
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "selectionArgs must be provided for the Uri: " + uri);
                }
                cursor=querySuggestions(selectionArgs[0]);
                break;
            case SEARCH_SHORTCUT:
                cursor=queryShortcut(uri);
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return cursor;
    }

    private Cursor queryMediaById(Uri uri) {
        return null;
    }

    private Cursor querySuggestions(String key) {
        Logger.debug(logTag, "query key:" + key);
        // Lower-casing makes the key case-insensitive on this side, e.g. "Beach" is sent as
        // "beach"; any further matching rules belong to the database.
        String processedKey = key.toLowerCase(Locale.getDefault());
        // Suggestion rows supply the intent data column, which the search framework puts into the
        // intent it launches when a suggestion is picked.
        String[] projection={"_id", "title", SearchManager.SUGGEST_COLUMN_INTENT_DATA};
        MediaDatabase mediaDatabase = MediaDatabase.getInstance(getContext());
        return mediaDatabase.searchMedia(processedKey, projection);
    }

    private Cursor queryShortcut(Uri uri) {
        return null;
    }

    private Cursor queryLocations(String key) {
        String processedKey = key.toLowerCase(Locale.getDefault());
        // Same search as for suggestions, but it returns location and title columns to callers of
        // the table URI.
        String[] projection = {"_id", "location", "title"};
        MediaDatabase mediaDatabase = MediaDatabase.getInstance(getContext());
        return mediaDatabase.searchMedia(processedKey, projection);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
