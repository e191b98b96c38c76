/*
 * Reads and writes attendee rows of the mutlimeeting_users table through one writable connection
 * fetched from UserDbHelper at construction. The single-row methods and clearAllUsers return a row
 * id or affected-row count, or 0 when the connection is null or the call throws. syncAllUsers uses
 * queryUserMap to replace the whole table in one transaction while keeping each stored mute flag,
 * and getAllUsers returns the current rows as public beans.
 */
package com.calvodor.multiVoice.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvodor.multiVoice.RKCloudMeetingUserBean;
import com.calvodor.multiVoice.meeting.MeetingUser;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeetingUserDao {

    private static final String logTag = MeetingUserDao.class.getSimpleName();

    private UserDbHelper dbHelper;
    /**
     * Fetched once in the constructor; every method checks it for null and returns 0 or an empty
     * map rather than throwing.
     */
    private SQLiteDatabase database;
    private Context context;

    public MeetingUserDao(Context context) {
        this.dbHelper = new UserDbHelper(context);
        // UserDbHelper's override hands back one static connection, so several DAOs built in the
        // same process share it.
        this.database = dbHelper.getWritableDatabase();
        this.context = context;
    }

    /**
     * 清除本地所有与会者数据
     */
    public final long clearAllUsers() {
        if (database == null) {
            return 0L;
        }
        long result = 0L;
        try {
            // A null where clause removes every row, and the return value is the number removed.
            result = database.delete("mutlimeeting_users", null, null);
        } catch (Exception e) {
            RKCloudLog.w(logTag, "clearAllDatas--exception info:" + e.getMessage());
        }
        return result;
    }

    public final long deleteUser(String account){
        if (database == null) {
            return 0L;
        }
        long result = 0L;
        try {
            // Removes rows whose account equals the argument; returns the number deleted, 0 when
            // none match.
            result = database.delete("mutlimeeting_users", String.format("%s=?",  "account"), new String[]{account});
        } catch (Exception e) {
            RKCloudLog.w(logTag, "clearAllDatas--exception info:" + e.getMessage());
        }
        return result;
    }

    /**
     * 插入一个与会者
     */
    public final long insertUser(MeetingUser bean){
        // Mute is stored as 1 or 0 and the bean's state goes into the role column. Returns the new
        // row id, the -1 SQLiteDatabase.insert gives when the insert fails, or 0 if it throws,
        // which is swallowed without a log.
        if (database == null) {
            return 0L;
        }
        long result = 0L;
        ContentValues values = new ContentValues();
        values.put("account", bean.getAttendeeAccount());
        values.put("is_mute", bean.isMute() ? 1 : 0);
        values.put("role", bean.state);
        try {
            result = database.insert("mutlimeeting_users", null, values);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * 更新成员的状态
     */
    public final long updateUser(String account, final ContentValues values) {
        if (database == null) {
            return 0L;
        }
        long result = 0L;
        try {
            // Only the columns present in values change, on every row with that account; returns
            // the number of rows updated.
            result = database.update("mutlimeeting_users", values, String.format("%s=?",  "account"), new String[]{account});

            RKCloudLog.d(logTag, "updateUser--result:"+result);

        } catch (Exception e) {
            RKCloudLog.w(logTag, "updateUser--exception info:" + e.getMessage());
        }
        return result;
    }

    /**
     * 同步所有的与会者数据
     */
    public final long syncAllUsers(List<MeetingUser> data) {
        if (database == null) {
            return 0L;
        }
        long count = 0L;
        // Stored rows are read before the table is cleared, so an account already present keeps
        // its stored mute flag over the incoming one; its role column takes the incoming state.
        Map<String, MeetingUser> queryUserMap = queryUserMap();
        // The delete and all inserts share one transaction, so on commit readers see the new set
        // at once, and on an exception endTransaction without setTransactionSuccessful restores
        // the old rows.
        database.beginTransaction();
        try {
            database.delete("mutlimeeting_users", null, null);
            for (MeetingUser user : data) {
                // Matching is by exact account string. The caller's MeetingUser objects are
                // changed in place, so the list passed in also ends up holding the stored mute
                // flags; a stored muted "joe" makes an incoming unmuted "joe" muted.
                MeetingUser storedUser = queryUserMap.get(user.getAttendeeAccount());
                if (storedUser != null) {
                    user.setMute(storedUser.isMute());
                }
                ContentValues values = new ContentValues();
                values.put("account", user.getAttendeeAccount());
                values.put("is_mute", user.isMute() ? 1 : 0);
                values.put("role", user.state);
                long value = database.insert("mutlimeeting_users", null, values);
                // Only inserts that return a positive row id are counted; an insert returning -1
                // is skipped without aborting the loop.
                if (value > 0L)
                    count++;
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // Rolled back: no row was written.
            count = 0L;
            RKCloudLog.w(logTag, "sync all user infos--exception info:" + e.getMessage());
        } finally {
            database.endTransaction();
        }
        RKCloudLog.d(logTag, "sync all user infos--count:" + count);
        return count;
    }

    /**
     * 查询当前会议所有的与会者信息表的数据
     */
    private Map<String, MeetingUser> queryUserMap() {
        // Reads only account and is_mute; role is not loaded, so state on the returned users is
        // not set from the table. A later row with the same account replaces an earlier one in the
        // map.
        if (database == null)
            return new HashMap<String, MeetingUser>();
        Map<String, MeetingUser> allDatas = null;
        Cursor cursor = null;
        try {
            cursor = database.query("mutlimeeting_users", null, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                allDatas = new HashMap<String, MeetingUser>(cursor.getCount());
                // Column indexes are looked up once, on the first row, and reused for every later
                // row.
                boolean firstFlag = true;
                Map<String, Integer> rowIndexs = new HashMap<String, Integer>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (firstFlag) {
                        firstFlag = false;
                        rowIndexs.put("account", cursor.getColumnIndex("account"));
                        rowIndexs.put("is_mute", cursor.getColumnIndex("is_mute"));
                    }
                    MeetingUser user = new MeetingUser();
                    user.setAttendeeAccount(cursor.getString(rowIndexs.get("account")));
                    // Only a stored value of exactly 1 counts as muted.
                    user.setMute(1 == cursor.getInt(rowIndexs.get("is_mute")));
                    allDatas.put(user.getAttendeeAccount(), user);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(logTag, "queryAllUsers--exception info:" + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // allDatas is null only when there were no rows or the query threw before the map was
        // built, and it becomes an empty map so callers need no null check; an exception mid-loop
        // returns the rows read so far.
        if (allDatas == null)
            allDatas = new HashMap<String, MeetingUser>();
        return allDatas;
    }


    /**
     * 查询当前会议所有的与会者信息表的数据
     */
    public final Map<String, RKCloudMeetingUserBean> getAllUsers() {
        // Same reading as queryUserMap, but the MeetingUser objects are returned as the public
        // bean type. Each call builds new objects, so changing them does not touch the table.
        if (database == null)
            return new HashMap<String, RKCloudMeetingUserBean>();
        Map<String, RKCloudMeetingUserBean> allDatas = null;
        Cursor cursor = null;
        try {
            cursor = database.query("mutlimeeting_users", null, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                allDatas = new HashMap<String, RKCloudMeetingUserBean>(cursor.getCount());
                boolean firstFlag = true;
                Map<String, Integer> rowIndexs = new HashMap<String, Integer>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (firstFlag) {
                        firstFlag = false;
                        rowIndexs.put("account", cursor.getColumnIndex("account"));
                        rowIndexs.put("is_mute", cursor.getColumnIndex("is_mute"));
                    }
                    MeetingUser user = new MeetingUser();
                    user.setAttendeeAccount(cursor.getString(rowIndexs.get("account")));
                    user.setMute(1 == cursor.getInt(rowIndexs.get("is_mute")));
                    allDatas.put(user.getAttendeeAccount(), user);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(logTag, "queryAllUsers--exception info:" + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (allDatas == null)
            allDatas = new HashMap<String, RKCloudMeetingUserBean>();
        return allDatas;
    }


}
