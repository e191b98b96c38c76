/*
 * Opens a helper once to create the database file, then opens a second helper over the existing
 * file. With the second helper it checks that getWritableDatabase keeps returning one connection
 * and that close closes that connection.
 */
package com.calvodor.chat.database;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatDatabaseHelperTest {
	@Test
	public void keepsOneConnectionToAnExistingFileAndClosesIt() {
		Context context = RuntimeEnvironment.getApplication();
		ChatDatabaseHelper first = new ChatDatabaseHelper(context, "rkcloud_chatsdk_db_helpertest");
		first.getWritableDatabase();
		// Closing here means the next helper starts from a file that already exists.
		first.close();

		// the file exists now, as at every later login
		ChatDatabaseHelper helper = new ChatDatabaseHelper(context, "rkcloud_chatsdk_db_helpertest");
		SQLiteDatabase database = helper.getWritableDatabase();
		// A repeated call returns the same SQLiteDatabase object and does not open a new one.
		assertSame(database, helper.getWritableDatabase());
		helper.close();
		// The helper's close shuts the connection it handed out.
		assertFalse(database.isOpen());
	}
}
