/*
 * Opens the rkcloud_mutlimeeting_users database for MeetingUserDao and creates its table at
 * version 1. getWritableDatabase keeps one static connection: it reuses it while open, lets
 * SQLiteOpenHelper create a missing file, and otherwise opens the existing file directly, calling
 * onCreate or onUpgrade itself when the stored version differs.
 */
package com.calvodor.multiVoice.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.calvodor.sdkbase.RKCloudLog;

import java.io.File;

/**
 * 数据库连接帮助类
 * <p/>
 */
class UserDbHelper extends SQLiteOpenHelper {

    private final static String logTag = UserDbHelper.class.getSimpleName();
    private File databaseFile;
    private final static int dbVersion = 1;
    // The one connection that every helper hands out while it stays open.
    private static SQLiteDatabase openDatabase;

    UserDbHelper(Context context) {
        super(context, "rkcloud_mutlimeeting_users", null, dbVersion);
        // The path checked in getWritableDatabase to choose between creating through the helper
        // and opening the file directly.
        databaseFile = context.getDatabasePath("rkcloud_mutlimeeting_users");
    }

    public void onCreate(SQLiteDatabase db) {
        // Table creation and the version stamp run in one transaction; if either fails, the error
        // is only logged and nothing is committed.
        db.beginTransaction();
        try {
            db.execSQL(MeetingUserConstants.SQL_CREATE_TABLE_USERS);
            db.setVersion(dbVersion);
            RKCloudLog.i(logTag, "onCreate()--create table success.");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            RKCloudLog.w(logTag, "onCreate()--create table error, info=" + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 更新数据库暂无需操作
    }

    /**
     * 获取可写数据库
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        // An existing file is opened directly rather than through the helper; the connection is
        // opened once and handed to every later call.
        if (openDatabase != null && openDatabase.isOpen()) {
            return openDatabase;
        }
        if (!databaseFile.exists()) { // 若本地无数据，执行OnCreate()操作
            return openDatabase = super.getWritableDatabase();
        }
        SQLiteDatabase db =
                SQLiteDatabase.openDatabase(databaseFile.toString(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        int oldVersion = db.getVersion();
        // Stored version 0 runs onCreate, stored 1 needs nothing, and any stored version above 1
        // runs neither, so the file is used as it is.
        if (oldVersion != dbVersion) {
            RKCloudLog.i(logTag,
                    String.format("getWritableDatabase() -- oldVersion: %d, newVersion: %d", oldVersion, dbVersion));
            if (oldVersion == 0) {
                onCreate(db);
            } else if (oldVersion <= dbVersion) {
                onUpgrade(db, oldVersion, dbVersion);
            }

            // Write-ahead logging is turned on only in this mismatch branch and only on Honeycomb
            // or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                db.enableWriteAheadLogging();
            }
        }
        // The assignment stores the directly opened connection in the static field so later calls
        // and other helpers reuse it.
        return openDatabase = db;
    }
}
