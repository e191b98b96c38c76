/*
 * Static helpers for the chat module: building message ids, choosing a storage root, taking a file
 * name from a path, copying a file or the chat database, and joining or splitting comma-separated
 * name lists. The only mutable shared state is the id counter in two static fields, which only the
 * synchronized generateMessageId reads and writes; every other method works on its arguments
 * alone.
 */
package com.calvodor.chat.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 聊天模块，该类封装了一些公用方法，提供给上层聊天模块的使用。
 * <p/>
 * 提供生成消息ID、获取存储路径等类方法。
 *
 */
public class ChatUtils {

    private static final String logTag = ChatUtils.class.getSimpleName();

    /**
     * The second of the last id issued and the next counter value within that second. The counter
     * is padded to three digits but never capped, so a thousandth id in one second ends in "1000"
     * and the field grows wider.
     */
    private static long lastTimeSecond = 0l;
    private static int sequence = 0;

    /**
     * 生成消息ID
     * <p/>
     * 客户端生成消息主键ID, 该函数负责生成全局唯一的MessageId
     *
     * @return MessageId
     */
    public static synchronized String generateMessageId() { // ${UID}$-${秒级时间戳}$-${自增ID}$
        // Format is uid-second-sequence, with the uid lowercased and the sequence zero-padded to
        // three digits. For example, uid "Abc" at second 1000 with sequence 7 gives
        // "abc-1000-007". Uniqueness relies on the uid plus the per-second counter kept in static
        // state, which the class lock guards for calls from several threads.
        String uid = RKCloud.getUid(); // 获取上层原始的UID
        long curTimeSecond = System.currentTimeMillis() / 1000l;

        // 进入新的一秒时重置自增ID
        if (curTimeSecond != lastTimeSecond) {
            lastTimeSecond = curTimeSecond;
            sequence = 0;
        }
        // Post-increment means the id uses the current counter before it advances, so the first id
        // in each new second ends in "000".
        return String.format("%s-%d-%03d", uid.toLowerCase(Locale.US), lastTimeSecond, sequence++);
    }

    /**
     * sd卡上的存储路径
     */
    public static String getStorageRoot() {
        String exteroot = null;
        // 如果外部存储可用
        boolean externalstorageEnable = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
        // When external storage is not mounted, the system root directory's path is returned
        // instead of the SD card path.
        if (externalstorageEnable) {
            exteroot = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            exteroot = Environment.getRootDirectory().getAbsolutePath();
        }
        return exteroot;
    }

    /**
     * 从文件全路径中获取文件名
     *
     * @param fullpathfilename
     * @return String
     */
    public static String getFileName(String fullpathfilename) {
        // Returns null for null or empty input, for a path with no separator, and for a path
        // ending in a separator; for example "/sdcard/a.jpg" gives "a.jpg", while a bare "a.jpg"
        // gives null.
        if (TextUtils.isEmpty(fullpathfilename))
            return null;
        int index = fullpathfilename.lastIndexOf(File.separator);
        if (index == -1)
            return null;
        String fileName = fullpathfilename.substring(index + 1);
        if (TextUtils.isEmpty(fileName))
            return null;
        return fileName;
    }

    // 文件拷贝
    public static boolean copyFile(File in, File out) {
        // True only when every byte was read and written without an exception. FileOutputStream
        // creates or truncates the target, and each stream is closed in its own try so a failure
        // closing one still closes the other.
        boolean isSuccess = false;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(in);
            fos = new FileOutputStream(out);
            byte[] buf = new byte[4096];
            int len;
            while (-1 != (len = fis.read(buf))) {
                fos.write(buf, 0, len);
            }
            isSuccess = true;
        } catch (Exception e) {
            RKCloudLog.w(logTag, "copyFile--error, info=" + e.getMessage());
            e.getStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    RKCloudLog.w(logTag, "copyFile--close input stream error, info=" + e.getMessage());
                    e.getStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    RKCloudLog.w(logTag, "copyFile--close output stream error, info=" + e.getMessage());
                    e.getStackTrace();
                }
            }
        }
        return isSuccess;
    }

    /**
     * Copies the app database named "rkcloud_chatsdk_db_" plus userName to destPath plus that name
     * plus ".db". destPath is joined with no separator added, so it must end in one:
     * "/sdcard/bak/" and "joe" give "/sdcard/bak/rkcloud_chatsdk_db_joe.db". It returns silently
     * when there is no context, the user name is empty, the folder cannot be made or the file
     * cannot be created.
     */
    public static void copyDatabase(String userName, String destPath) {
        Context context = RKCloud.getContext();
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(userName)) { // 验证用户名
            return;
        }

        // userName now holds the prefixed name, so the later getDatabasePath call looks up the
        // prefixed database and not the raw user name.
        userName = String.format("%s%s", "rkcloud_chatsdk_db_", userName);

        String databaseName = String.format("%s%s.db", destPath, userName);
        File file = new File(databaseName);

        if (!file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                return ;
            }
        }

        // Any existing copy is deleted and recreated first; if createNewFile still returns false
        // or throws, nothing is copied.
        if (file.exists()) {
            file.delete();
        }

        try {
            if (!file.createNewFile()) {
                return;
            }
        } catch (IOException e1) {
            return;
        }

        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            is = new FileInputStream(context.getDatabasePath(userName));// 读入原文件
            os = new FileOutputStream(databaseName);
            byte[] buffer = new byte[4089];
            int read;
            while ((read = is.read(buffer)) > 0) {
                os.write(buffer, 0, read);
            }
        } catch (Exception ex) {
            ex.getStackTrace();
        } finally {
            // The output is flushed and closed before the input; errors while closing either
            // stream are ignored.
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Trims each name, skips names that are empty after trimming, then drops the trailing comma;
     * [" joe", "", "jack "] gives "joe,jack", and a list with no usable names gives "".
     */
    public static String joinWithComma(List<String> names) { // 格式：joe,jack,rose
        StringBuffer result = new StringBuffer();
        for (String s : names) {
            String n = s.trim();
            if (!TextUtils.isEmpty(n)) {
                result.append(n).append(",");
            }
        }
        int len = result.length();
        if (len > 0) {
            result.deleteCharAt(len - 1);
        }
        return result.toString();
    }

    /**
     * Never returns null: null or empty input gives an empty list. StringTokenizer skips empty
     * fields, so "joe,,jack" gives [joe, jack], but a field of only spaces, as in "joe, ,jack",
     * survives as an empty string after trim.
     */
    public static List<String> splitToList(String names) {
        List<String> result = null;
        if (!TextUtils.isEmpty(names)) {
            StringTokenizer sTokens = new StringTokenizer(names, ",");
            result = new ArrayList<String>(sTokens.countTokens());
            while (sTokens.hasMoreElements()) {
                result.add(sTokens.nextToken().trim());
            }
        } else {
            result = new ArrayList<String>();
        }
        return result;
    }

    /**
     * Each key is replaced by its mapped value, or kept as is when that value is null or empty,
     * and duplicates are kept; keys [a, b] with {a: "Ann"} give "Ann,b". Because keys is non-empty
     * here, at least one comma was appended, so removing the last character is always a comma.
     */
    public static String joinMappedValues(List<String> keys, Map<String, String> from) {
        if (keys == null || keys.size() == 0) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        for (String key : keys) {
            String value = from.get(key);
            result.append(TextUtils.isEmpty(value) ? key : value).append(",");
        }
        result.deleteCharAt(result.length() - 1);
        return result.toString();
    }

    /**
     * Linear scan returning the value of the first key equal to key ignoring case, or key itself
     * when none matches or the value is empty; {"Joe": "Joseph"} with "JOE" gives "Joseph". If
     * several keys differ only by case, the map's iteration order decides which wins.
     */
    public static String lookupIgnoreCase(String key, Map<String, String> map) {
        String result = null;
        for (String k : map.keySet()) {
            if (k.equalsIgnoreCase(key)) {
                result = map.get(k);
                break;
            }
        }
        if (TextUtils.isEmpty(result)) {
            result = key;
        }
        return result;
    }
}
