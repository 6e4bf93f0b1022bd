/*
 * ContentProvider that exposes one SQLite table, m_shop in data.db, to other components. Every
 * operation ignores the URI it is given and works on that table. onCreate only builds the helper,
 * and the database file is opened on the first query, insert or delete.
 */
package com.zenlanex.chain.tac07414.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * 店舗マスタ(m_shop)のContentProvider
 */
public class DataProvider extends ContentProvider {

    public static final String AUTHORITY = "com.zenlanex.chain.tac07414.provider";
    private static final String TABLE_M_SHOP = "m_shop";
    /**
     * Callers pass this URI, and insert appends the new row id to it.
     */
    public static final Uri URI_M_SHOP = Uri.parse("content://" + AUTHORITY + "/" + TABLE_M_SHOP);

    private DbHelper helper;

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // Database version 1; a higher number here would make SQLite call onUpgrade on
            // existing files.
            super(context, "data.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every column is TEXT, coordinates included, and id is the primary key, so a second
            // row with the same id is rejected.
            db.execSQL("CREATE TABLE m_shop (id TEXT PRIMARY KEY, name TEXT, description TEXT,"
                    + " address1 TEXT, address2 TEXT, lat TEXT, lng TEXT, app_version TEXT,"
                    + " download_url TEXT, reserve_url TEXT, tracking_id TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection and its arguments go straight to SQLite; no grouping or having clause is
        // applied.
        return helper.getReadableDatabase().query(TABLE_M_SHOP, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE_M_SHOP, null, values);
        // A rejected insert gives row id -1, so the returned URI then ends in /-1.
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE_M_SHOP, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
