/*
 * Opens the chat SQLite database, builds its six tables on first use and migrates older schemas by
 * adding tables and columns. getWritableDatabase keeps a single connection in a field and hands it
 * out again while it stays open. For a file that already exists, it compares the stored version
 * with DB_VERSION and routes to onCreate or onUpgrade itself. close shuts both the superclass
 * connection and the kept one, then clears the field so the next call opens a fresh connection.
 */
package com.calvodor.chat.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.calvodor.chat.database.table.ChatGroupTable;
import com.calvodor.chat.database.table.ChatMessageTable;
import com.calvodor.chat.database.table.ChatRecordTable;
import com.calvodor.chat.database.table.ChatSessionTable;
import com.calvodor.chat.database.table.ChatUserTable;
import com.calvodor.chat.database.table.HttpRequestDao;
import com.calvodor.sdkbase.RKCloudLog;

import java.io.File;

public class ChatDatabaseHelper extends SQLiteOpenHelper {
	private final static String TAG = ChatDatabaseHelper.class.getSimpleName();

	/**
	 * Both onCreate and onUpgrade write this value as the stored version. onUpgrade's switch has
	 * cases only for versions 1 and 2, so a file at any other lower version only gets its version
	 * number rewritten.
	 */
	private static final int DB_VERSION = 3;

	/**
	 * Resolved once from the context's database directory; getWritableDatabase checks whether this
	 * file exists before choosing a path.
	 */
	private File databaseFile;

	/** The connection getWritableDatabase handed out; returned again while open, closed by close. */
	private SQLiteDatabase database;
	
	public ChatDatabaseHelper(Context context, String dbName) {
		super(context, dbName, null, DB_VERSION);
		databaseFile = context.getDatabasePath(dbName);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All six CREATE TABLE statements and the version stamp commit together. If one fails, the
		// exception is only logged, endTransaction rolls everything back, and the caller still
		// gets the database without an error.
		db.beginTransaction();
		try {
			db.execSQL(ChatMessageTable.CREATE_TABLE);
			db.execSQL(ChatUserTable.CREATE_TABLE);
			db.execSQL(ChatRecordTable.CREATE_TABLE);
			db.execSQL(ChatGroupTable.CREATE_TABLE);
			db.execSQL(HttpRequestDao.CREATE_TABLE);
        	db.execSQL(ChatSessionTable.CREATE_TABLE); 
			
		    // The version is written inside the transaction, so a file first seen at version 0
		    // reads 3 on the next open and takes the early return.
		    db.setVersion(DB_VERSION);
            db.setTransactionSuccessful();
            RKCloudLog.i(TAG, "onCreate--create table success.");
		} catch (Exception e) {
			RKCloudLog.w(TAG, "onCreate--create table error, info=" + e.getMessage());
			e.getStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * An existing file is opened here, and its stored version decides between onCreate and
	 * onUpgrade. Only a missing file goes through SQLiteOpenHelper's own path. Either way the
	 * connection is kept, handed out again while it is open, and closed by close.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		if (database != null && database.isOpen()) {
			return database;
		}
		// A missing file goes through the superclass, which creates the file and calls onCreate
		// itself.
		if(!databaseFile.exists()) {
			return database = super.getWritableDatabase();
		}
		

		// The file is opened read-write without localized collators. It is stored in the field at
		// once, so later calls reuse it even while migration is still running below.
		SQLiteDatabase db = database = SQLiteDatabase.openDatabase(databaseFile.toString(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		int oldVersion = db.getVersion();
		
		int newVersion = DB_VERSION;
		
		if (oldVersion == newVersion) {
			return db;
		}
		
		RKCloudLog.i(TAG, String.format("getWritableDatabase() -- oldVersion: %d, newVersion: %d", oldVersion, newVersion));
		
		// An existing file with version 0 has no schema yet and gets every table. A stored version
		// above DB_VERSION matches neither branch and is used as it is.
		if (oldVersion == 0) {
			onCreate(db);
		} else if (oldVersion <= newVersion) {
			onUpgrade(db, oldVersion, newVersion);
		} 
		
		// Write-ahead logging needs API level 11 (Honeycomb), hence the guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			db.enableWriteAheadLogging();
		}
		
		return db;
	}

	@Override
	public synchronized void close() {
		// super.close closes the connection the superclass opened for a missing file. The field
		// may hold a connection opened separately, so it is closed too and then cleared.
		super.close();
		if (database != null && database.isOpen()) {
			database.close();
		}
		database = null;
	}
	
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Set only for a version-1 file; the user-table columns are added later, inside the
    	// transaction.
    	boolean upgradeUserTable = false;
    	
		// Case 1 has no break and falls into case 2. For example, oldVersion 1 sets the flag,
		// creates the HTTP and session tables and adds five message columns, and then the block
		// below adds four user columns. These case statements run outside the transaction.
		switch (oldVersion) {
			case 1:
				upgradeUserTable = true;
			case 2: // upgrade to 3
				db.execSQL(HttpRequestDao.CREATE_TABLE);
				db.execSQL(ChatSessionTable.CREATE_TABLE);
				db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT;", "rkcloud_chat_msgs", "custom_receipt"));
				db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT;", "rkcloud_chat_msgs", "at_user"));
				db.execSQL(String.format("ALTER TABLE %s ADD %s INTEGER DEFAULT 0;", "rkcloud_chat_msgs", "syn_sl"));
				db.execSQL(String.format("ALTER TABLE %s ADD %s INTEGER DEFAULT 0;", "rkcloud_chat_msgs", "_delete"));
				db.execSQL(String.format("ALTER TABLE %s ADD %s INTEGER DEFAULT 0;", "rkcloud_chat_msgs", "is_history"));
				break;
		}
		
		// The transaction covers the user columns and the version stamp. If a step fails, it is
		// logged and rolled back, and the stored version stays at its old value.
		db.beginTransaction();
		try {
			if (upgradeUserTable) {
				db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT;", "rkcloud_chat_users", "user_nickname"));
				
				db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT;", "rkcloud_chat_users", "excol_1"));
				
				db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT;", "rkcloud_chat_users", "excol_2"));
				
				db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT;", "rkcloud_chat_users", "excol_3"));
			}
			db.setVersion(newVersion);
	        db.setTransactionSuccessful();
	        
		} catch (Exception e) {
			RKCloudLog.w(TAG, String.format("onUpgrade--from %d to %d error, info=%s", oldVersion, newVersion, e.getMessage()));
			e.getStackTrace();
		} finally {
			db.endTransaction();
		}
    }
}
