package com.jaltero.goodplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jaltero.ftp.FtpServerInfo;
import com.jaltero.network.DirectStreamInfo;
import com.jaltero.network.WebDavConfig;
import com.jaltero.samba.SambaServerInfo;
import com.jaltero.servers.ServerEntry;
import com.jaltero.servers.ServerType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's SQLite database: media (saved time, tracks, pictures), media folders, search history,
 * playlist files, direct streams and the saved servers of each kind.
 */
public class MediaDatabase {
    private static final String DB_NAME = "goodplayer_database";
    private static final int DB_VERSION = 1;

    private static final String MEDIA_TABLE = "media_table";
    private static final String DIR_TABLE = "directories_table";
    private static final String SEARCH_TABLE = "search_history_table";
    private static final String PLAYLIST_TABLE = "playlist_table";
    private static final String STREAM_TABLE = "direct_stream_table";
    private static final String SERVER_TABLE = "server_table";
    private static final String SAMBA_TABLE = "samba_server_table";
    private static final String FTP_TABLE = "ftp_server_table";
    private static final String WEBDAV_TABLE = "webdav_server_table";

    private static final String[] MEDIA_COLUMNS = { "location", "title", "type", "length", "time",
            "audio_track", "spu_track", "picture", "artwork" };

    public enum MediaTrackType {
        MEDIA_AUDIOTRACK, MEDIA_SPUTRACK
    }

    private static MediaDatabase instance;

    private final SQLiteDatabase db;

    private MediaDatabase(Context context) {
        db = new DatabaseHelper(context).getWritableDatabase();
    }

    public synchronized static MediaDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new MediaDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + MEDIA_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "location TEXT UNIQUE NOT NULL, title TEXT, type INTEGER, length INTEGER, "
                    + "time INTEGER, audio_track INTEGER, spu_track INTEGER, picture BLOB, artwork BLOB)");
            db.execSQL("CREATE TABLE " + DIR_TABLE + " (path TEXT PRIMARY KEY NOT NULL)");
            db.execSQL("CREATE TABLE " + SEARCH_TABLE + " (query_text TEXT PRIMARY KEY NOT NULL, "
                    + "date INTEGER)");
            db.execSQL("CREATE TABLE " + PLAYLIST_TABLE + " (path TEXT PRIMARY KEY NOT NULL)");
            db.execSQL("CREATE TABLE " + STREAM_TABLE + " (url TEXT PRIMARY KEY NOT NULL, name TEXT)");
            db.execSQL("CREATE TABLE " + SERVER_TABLE + " (type TEXT NOT NULL, address TEXT NOT NULL, "
                    + "path TEXT, port TEXT, username TEXT, password TEXT, PRIMARY KEY (type, address))");
            db.execSQL("CREATE TABLE " + SAMBA_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "address TEXT, alias TEXT, username TEXT, password TEXT, workgroup TEXT)");
            db.execSQL("CREATE TABLE " + FTP_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "host TEXT, name TEXT, username TEXT, password TEXT, port TEXT, encoding TEXT, "
                    + "passive_mode INTEGER, path TEXT)");
            db.execSQL("CREATE TABLE " + WEBDAV_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "server_url TEXT, username TEXT, password TEXT, remote_path TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /* ---------------- media ---------------- */

    /** Stores a scanned item unless its location is already there. */
    void addMedia(MediaItem media) {
        ContentValues values = new ContentValues();
        values.put("location", media.getLocation());
        values.put("title", media.getTitle());
        values.put("type", media.getType());
        values.put("length", media.getLength());
        values.put("time", media.getTime());
        values.put("audio_track", media.getAudioTrack());
        values.put("spu_track", media.getSpuTrack());
        db.insertWithOnConflict(MEDIA_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    void removeMedia(String location) {
        db.delete(MEDIA_TABLE, "location=?", new String[] { location });
    }

    /** Forgets every stored media (saved times, tracks, thumbnails); a rescan stores them anew. */
    public void clearMedia() {
        db.delete(MEDIA_TABLE, null, null);
    }

    /** The stored item for a location, or null. */
    public MediaItem getMedia(String location) {
        Cursor cursor = db.query(MEDIA_TABLE, MEDIA_COLUMNS, "location=?", new String[] { location },
                null, null, null);
        try {
            return cursor.moveToFirst() ? readMedia(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /** Every stored item by location. */
    HashMap<String, MediaItem> getMediaMap() {
        HashMap<String, MediaItem> map = new HashMap<String, MediaItem>();
        Cursor cursor = db.query(MEDIA_TABLE, MEDIA_COLUMNS, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                MediaItem item = readMedia(cursor);
                map.put(item.getLocation(), item);
            }
        } finally {
            cursor.close();
        }
        return map;
    }

    private static MediaItem readMedia(Cursor cursor) {
        return new MediaItem(cursor.getString(0), cursor.getString(1), cursor.getInt(2),
                cursor.getLong(3), cursor.getLong(4), cursor.getInt(5), cursor.getInt(6),
                decodeBitmap(cursor.getBlob(7)), decodeBitmap(cursor.getBlob(8)));
    }

    private static Bitmap decodeBitmap(byte[] data) {
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** Stores the thumbnail (or, with artwork, the cover) of a stored item. */
    void updateMediaPicture(String location, boolean artwork, Bitmap picture) {
        ContentValues values = new ContentValues();
        if (picture == null) {
            values.putNull(artwork ? "artwork" : "picture");
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put(artwork ? "artwork" : "picture", out.toByteArray());
        }
        db.update(MEDIA_TABLE, values, "location=?", new String[] { location });
    }

    /** Remembers the chosen audio or subtitle track of a media, adding the media if unknown. */
    public synchronized void saveTrack(String location, MediaTrackType type, int id) {
        ContentValues values = new ContentValues();
        values.put(type == MediaTrackType.MEDIA_AUDIOTRACK ? "audio_track" : "spu_track", id);
        if (db.update(MEDIA_TABLE, values, "location=?", new String[] { location }) == 0) {
            addMedia(new MediaItem(location, false));
            db.update(MEDIA_TABLE, values, "location=?", new String[] { location });
        }
    }

    /** Stores where playback of a stored media was left; false when the media is not stored. */
    public boolean saveTime(String location, long time) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        return db.update(MEDIA_TABLE, values, "location=?", new String[] { location }) > 0;
    }

    /**
     * Media whose lower-cased title contains the key. Besides stored columns the projection may
     * ask for "suggest_intent_data" (the location); the title is then also given as
     * "suggest_text_1" for the search framework to show.
     */
    public Cursor searchMedia(String key, String[] projection) {
        ArrayList<String> columns = new ArrayList<String>();
        for (String column : projection) {
            if ("suggest_intent_data".equals(column)) {
                columns.add("location AS suggest_intent_data");
                columns.add("title AS suggest_text_1");
            } else {
                columns.add(column);
            }
        }
        return db.query(MEDIA_TABLE, columns.toArray(new String[columns.size()]),
                "LOWER(title) LIKE ?", new String[] { "%" + key + "%" }, null, null, "title");
    }

    /* ---------------- media folders ---------------- */

    public void addDir(String path) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        db.insertWithOnConflict(DIR_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeDir(String path) {
        db.delete(DIR_TABLE, "path=?", new String[] { path });
    }

    public List<File> getMediaFolders() {
        List<File> folders = new ArrayList<File>();
        Cursor cursor = db.query(DIR_TABLE, new String[] { "path" }, null, null, null, null, null);
        try {
            while (cursor.moveToNext())
                folders.add(new File(cursor.getString(0)));
        } finally {
            cursor.close();
        }
        return folders;
    }

    /* ---------------- search history ---------------- */

    /** At most max queries, newest first. */
    public ArrayList<String> getSearchHistory(int max) {
        ArrayList<String> history = new ArrayList<String>();
        Cursor cursor = db.query(SEARCH_TABLE, new String[] { "query_text" }, null, null, null, null,
                "date DESC", String.valueOf(max));
        try {
            while (cursor.moveToNext())
                history.add(cursor.getString(0));
        } finally {
            cursor.close();
        }
        return history;
    }

    /** A query already there moves to the top. */
    public void addSearchHistoryItem(String key) {
        ContentValues values = new ContentValues();
        values.put("query_text", key);
        values.put("date", System.currentTimeMillis());
        db.replace(SEARCH_TABLE, null, values);
    }

    public void deleteSearchHistoryItem(String key) {
        db.delete(SEARCH_TABLE, "query_text=?", new String[] { key });
    }

    public void clearSearchHistory() {
        db.delete(SEARCH_TABLE, null, null);
    }

    /* ---------------- playlist files ---------------- */

    public void addFilePath(String path) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        db.insertWithOnConflict(PLAYLIST_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public ArrayList<String> getPlaylists() {
        ArrayList<String> paths = new ArrayList<String>();
        Cursor cursor = db.query(PLAYLIST_TABLE, new String[] { "path" }, null, null, null, null, null);
        try {
            while (cursor.moveToNext())
                paths.add(cursor.getString(0));
        } finally {
            cursor.close();
        }
        return paths;
    }

    public void deletePlaylist(String path) {
        db.delete(PLAYLIST_TABLE, "path=?", new String[] { path });
    }

    /* ---------------- direct streams ---------------- */

    /** Keyed by url: adding a known url replaces its name. */
    public void addDirectStreamInfo(DirectStreamInfo info) {
        ContentValues values = new ContentValues();
        values.put("url", info.getUrl());
        values.put("name", info.getName());
        db.replace(STREAM_TABLE, null, values);
    }

    public void deleteDirectStreamInfo(DirectStreamInfo info) {
        db.delete(STREAM_TABLE, "url=?", new String[] { info.getUrl() });
    }

    public ArrayList<DirectStreamInfo> getDirectStreamInfos() {
        ArrayList<DirectStreamInfo> infos = new ArrayList<DirectStreamInfo>();
        Cursor cursor = db.query(STREAM_TABLE, new String[] { "url", "name" }, null, null, null, null,
                "rowid");
        try {
            while (cursor.moveToNext()) {
                DirectStreamInfo info = new DirectStreamInfo();
                info.setUrl(cursor.getString(0));
                info.setName(cursor.getString(1));
                infos.add(info);
            }
        } finally {
            cursor.close();
        }
        return infos;
    }

    /* ---------------- discovered servers (credentials) ---------------- */

    /** The stored entry with the same type and address, or null. */
    public ServerEntry findServer(ServerEntry server) {
        Cursor cursor = db.query(SERVER_TABLE, new String[] { "type", "address", "path", "port",
                "username", "password" }, "type=? AND address=?",
                new String[] { server.getType().name(), server.getAddress() }, null, null, null);
        try {
            if (!cursor.moveToFirst())
                return null;
            ServerEntry entry = new ServerEntry();
            entry.setType(ServerType.valueOf(cursor.getString(0)));
            entry.setAddress(cursor.getString(1));
            entry.setPath(cursor.getString(2));
            entry.setPort(cursor.getString(3));
            entry.setUserName(cursor.getString(4));
            entry.setPassword(cursor.getString(5));
            return entry;
        } finally {
            cursor.close();
        }
    }

    /** Inserts, or replaces the entry with the same type and address. */
    public void saveServer(ServerEntry server) {
        ContentValues values = new ContentValues();
        values.put("type", server.getType().name());
        values.put("address", server.getAddress());
        values.put("path", server.getPath());
        values.put("port", server.getPort());
        values.put("username", server.getUserName());
        values.put("password", server.getPassword());
        db.replace(SERVER_TABLE, null, values);
    }

    public void deleteServer(ServerEntry server) {
        db.delete(SERVER_TABLE, "type=? AND address=?",
                new String[] { server.getType().name(), server.getAddress() });
    }

    /* ---------------- Samba servers added by hand ---------------- */

    public ArrayList<SambaServerInfo> getSambaServers() {
        ArrayList<SambaServerInfo> servers = new ArrayList<SambaServerInfo>();
        Cursor cursor = db.query(SAMBA_TABLE, new String[] { "address", "alias", "username",
                "password", "workgroup" }, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                SambaServerInfo server = new SambaServerInfo();
                server.setAddress(cursor.getString(0));
                server.setAlias(cursor.getString(1));
                server.setUserName(cursor.getString(2));
                server.setPassword(cursor.getString(3));
                server.setWorkgroup(cursor.getString(4));
                servers.add(server);
            }
        } finally {
            cursor.close();
        }
        return servers;
    }

    private static ContentValues values(SambaServerInfo server) {
        ContentValues values = new ContentValues();
        values.put("address", server.getAddress());
        values.put("alias", server.getAlias());
        values.put("username", server.getUserName());
        values.put("password", server.getPassword());
        values.put("workgroup", server.getWorkgroup());
        return values;
    }

    /** Always adds a new entry; an edit deletes the old one first. */
    public void saveServer(SambaServerInfo server) {
        db.insert(SAMBA_TABLE, null, values(server));
    }

    /** Deletes the entry stored with these fields. */
    public void deleteServer(SambaServerInfo server) {
        deleteMatching(SAMBA_TABLE, values(server));
    }

    /* ---------------- FTP servers added by hand ---------------- */

    public ArrayList<FtpServerInfo> getFtpServers() {
        ArrayList<FtpServerInfo> servers = new ArrayList<FtpServerInfo>();
        Cursor cursor = db.query(FTP_TABLE, new String[] { "host", "name", "username", "password",
                "port", "encoding", "passive_mode", "path" }, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                FtpServerInfo server = new FtpServerInfo();
                server.setHost(cursor.getString(0));
                server.setName(cursor.getString(1));
                server.setUsername(cursor.getString(2));
                server.setPassword(cursor.getString(3));
                server.setPort(cursor.getString(4));
                server.setEncoding(cursor.getString(5));
                server.setPassiveMode(cursor.getInt(6));
                server.setPath(cursor.getString(7));
                servers.add(server);
            }
        } finally {
            cursor.close();
        }
        return servers;
    }

    private static ContentValues values(FtpServerInfo server) {
        ContentValues values = new ContentValues();
        values.put("host", server.getHost());
        values.put("name", server.getName());
        values.put("username", server.getUsername());
        values.put("password", server.getPassword());
        values.put("port", server.getPort());
        values.put("encoding", server.getEncoding());
        values.put("passive_mode", server.getPassiveMode());
        values.put("path", server.getPath());
        return values;
    }

    /** Always adds a new entry; an edit deletes the old one first. */
    public void saveServer(FtpServerInfo server) {
        db.insert(FTP_TABLE, null, values(server));
    }

    /** Deletes the entry stored with these fields. */
    public void deleteServer(FtpServerInfo server) {
        deleteMatching(FTP_TABLE, values(server));
    }

    /* ---------------- WebDAV servers ---------------- */

    public ArrayList<WebDavConfig> getServers() {
        ArrayList<WebDavConfig> servers = new ArrayList<WebDavConfig>();
        Cursor cursor = db.query(WEBDAV_TABLE, new String[] { "server_url", "username", "password",
                "remote_path" }, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                WebDavConfig server = new WebDavConfig();
                server.setServerUrl(cursor.getString(0));
                server.setUsername(cursor.getString(1));
                server.setPassword(cursor.getString(2));
                server.setRemotePath(cursor.getString(3));
                servers.add(server);
            }
        } finally {
            cursor.close();
        }
        return servers;
    }

    private static ContentValues values(WebDavConfig server) {
        ContentValues values = new ContentValues();
        values.put("server_url", server.getServerUrl());
        values.put("username", server.getUsername());
        values.put("password", server.getPassword());
        values.put("remote_path", server.getRemotePath());
        return values;
    }

    /** Always adds a new entry; an edit deletes the old one first. */
    public void saveServer(WebDavConfig server) {
        db.insert(WEBDAV_TABLE, null, values(server));
    }

    /** Deletes the entry stored with these fields. */
    public void deleteServer(WebDavConfig server) {
        deleteMatching(WEBDAV_TABLE, values(server));
    }

    /** Deletes the rows whose columns hold these values, a null value matching NULL. */
    private void deleteMatching(String table, ContentValues values) {
        StringBuilder where = new StringBuilder();
        ArrayList<String> args = new ArrayList<String>();
        for (Map.Entry<String, Object> value : values.valueSet()) {
            where.append(where.length() > 0 ? " AND " : "").append(value.getKey());
            if (value.getValue() == null) {
                where.append(" IS NULL");
            } else {
                where.append("=?");
                args.add(value.getValue().toString());
            }
        }
        db.delete(table, where.toString(), args.toArray(new String[args.size()]));
    }
}
