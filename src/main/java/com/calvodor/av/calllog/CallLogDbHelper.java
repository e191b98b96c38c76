/*
 * Opens a call log SQLite database per name at schema version 1 and creates the table and index in
 * one transaction. getWritableDatabase opens an existing file directly and builds the schema when
 * the stored version is 0. Only when the file does not exist yet does it use the normal
 * SQLiteOpenHelper path.
 */
package com.calvodor.av.calllog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.calvodor.av.calllog.schema.CallLogIndexSchema;
import com.calvodor.av.calllog.schema.CallLogTableSchema;
import com.calvodor.sdkbase.RKCloudLog;

import java.io.File;

/**
 * 通话记录 数据库操作类
 * 
 */
class CallLogDbHelper extends SQLiteOpenHelper {

	private static final String TAG = CallLogDbHelper.class.getSimpleName();
	private static final int VERSION = 1;

	private File databaseFile;

	/**
	 * 初始化方法
	 * 
	 * @param context
	                    上下文
	 * @param name
	                   数据库名称
	 */
	CallLogDbHelper(Context context, String name) {
		// No cursor factory is used; VERSION is what the helper compares when it goes through the
		// normal path.
		super(context, name, null, VERSION);

		// Used to check whether the file exists and to open it directly.
		this.databaseFile = context.getDatabasePath(name);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table, the index and the version are committed together; if any step throws, nothing
		// is committed and the error is only logged.
		db.beginTransaction();
		try {
			db.execSQL(CallLogTableSchema.CREATE_SQL);
			db.execSQL(CallLogIndexSchema.CREATE_SQL);
			db.setVersion(VERSION);
			db.setTransactionSuccessful();

			RKCloudLog.i(TAG, "onCreate()--create table success.");
		} catch (Exception e) {
			RKCloudLog.w(TAG, "onCreate()--create table error, info="
					+ e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		if (!databaseFile.exists()) {
			return super.getWritableDatabase();
		}

		// An existing file skips the helper's own version handling; NO_LOCALIZED_COLLATORS skips
		// setting up the localized collator.
		SQLiteDatabase database = SQLiteDatabase.openDatabase(
				databaseFile.toString(), null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		final int oldVersion = database.getVersion();
		final int newVersion = VERSION;

		if (oldVersion != newVersion) {
			RKCloudLog.i(TAG, String.format(
					"getWritableDatabase() -- oldVersion: %d, newVersion: %d",
					oldVersion, newVersion));

			// A stored version of 0 means no schema was recorded, so it is built now; a stored
			// version above 1 matches neither branch and is returned unchanged.
			if (oldVersion == 0) {
				onCreate(database);
			} else if (oldVersion <= newVersion) {
				onUpgrade(database, oldVersion, newVersion);
			}

			// Write-ahead logging needs API 11, and it is only enabled on an open where the stored
			// version differed.
			if (Build.VERSION.SDK_INT >= 11) {
				database.enableWriteAheadLogging();
			}
		}

		return database;
	}

}
