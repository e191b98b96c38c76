/*
 * Keeps per-user chat settings in a PreferenceStore held in static fields. It offers getters and
 * setters for notification options, the voice playback mode, client-defined custom values and the
 * group sync time. getInstance rebuilds the singleton when RKCloud reports a different user name.
 * The store is only created when a user name is present, and every accessor returns a default or
 * does nothing while the store is null. Notification options have two paths. setMsgRemindBoolean
 * and setMsgRemindString only persist a value. setBoolean and setString push all five options to
 * ChatManagerImpl, taking the other four from the store.
 */
package com.calvodor.chat;

import android.content.Context;
import android.text.TextUtils;

import com.calvodor.chat.database2.ChatManagerImpl;
import com.calvodor.chat.util.PreferenceStore;
import com.calvodor.sdkbase.RKCloud;

/**
 * 配置相关类（SDK自己存储的配置信息get/set）
 */
public class RKCloudChatConfigManager {
    
    private static RKCloudChatConfigManager sInstance;
    
    /**
     * These fields are static, so every instance returned by getInstance reads and writes the same
     * user name and store.
     */
    private static String sUserName;
    private static PreferenceStore sConfigStore;
    
    public final static String NEWMSG_SHOW_IN_NOTIFICATIONBAR = "chat.newmsg.notice.enable";
    public final static String NEWMSG_NOTICE_SOUND = "chat.newmsg.notice.sound";
    public final static String NEWMSG_NOTICE_SOUND_URI = "chat.newmsg.notice.sound.uri";
    public final static String NEWMSG_NOTICE_MSGCONTENT = "chat.newmsg.notice.msgcontent";
    public final static String NEWMSG_NOTICE_VIBRATION = "chat.newmsg.notice.vibration";

    public final static int NEWMSG_NOTIFY_OPEN = 1;
    public final static int NEWMSG_NOTIFY_CLOSE = 0;
    
    private Context mContext;
    
    private RKCloudChatConfigManager(Context context){
        this.mContext = context;
        
        // When the user name is empty, sConfigStore is not reassigned and keeps whatever it held
        // before.
        sUserName = !TextUtils.isEmpty(RKCloud.getUserName()) ? RKCloud.getUserName() : "";
        if(!TextUtils.isEmpty(sUserName)) {
            sConfigStore = new PreferenceStore(mContext);
        }
    }
    
    /**
     * The comparison ignores case. A call made while RKCloud has no user name returns the existing
     * instance unchanged. The context passed in is used only when a new instance is built.
     */
    public static RKCloudChatConfigManager getInstance(Context context){
        if (null == sInstance) {
            sInstance = new RKCloudChatConfigManager(context);
        }else if(!TextUtils.isEmpty(RKCloud.getUserName()) && !RKCloud.getUserName().equalsIgnoreCase(sUserName)){
            sInstance = new RKCloudChatConfigManager(context);
        }
        
        return sInstance;
    }

    /**
     * Resetting sUserName to "" means the next getInstance call made with a non-empty user name
     * builds a new instance.
     */
    static void clearCachedConfig(){
        if(sConfigStore != null){
            sConfigStore.remove("sync.mygroups.lasttime");
            sConfigStore.remove(NEWMSG_SHOW_IN_NOTIFICATIONBAR);
            sConfigStore.remove(NEWMSG_NOTICE_SOUND);
            sConfigStore.remove(NEWMSG_NOTICE_SOUND_URI);
            sConfigStore.remove(NEWMSG_NOTICE_VIBRATION);
            sConfigStore.remove(NEWMSG_NOTICE_MSGCONTENT);
        }
        sUserName = "";
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    //            内部使用(存储、获取非用户端该设置的配置信息)
    //
    ///////////////////////////////////////////////////////////////////////////
    public String getString(String key){
        // A missing key, or no store yet, reads as an empty string.
        if(sConfigStore == null) {
            return "";
        }
        return sConfigStore.getString(key, "");
    }
    
    public boolean getBoolean(String key){
        // A missing key, or no store yet, reads as true, so every notification option counts as
        // enabled until it is stored.
        if(sConfigStore == null) {
            return true;
        }
        return sConfigStore.getBoolean(key, true);
    }
    
    /**
     * Only the sound URI key has any effect, and nothing is written to the store. The four
     * booleans are read from the store, each defaulting to true.
     */
    public void setString(String key, String value){
        if(NEWMSG_NOTICE_SOUND_URI.equals(key)){
            ChatManagerImpl.getInstance().setNewMsgNotifyConfig(getBoolean(NEWMSG_SHOW_IN_NOTIFICATIONBAR),
                    getBoolean(NEWMSG_NOTICE_MSGCONTENT),
                    getBoolean(NEWMSG_NOTICE_SOUND),
                    getBoolean(NEWMSG_NOTICE_VIBRATION), value);
        }
    }
    
    /**
     * Each branch passes value in the slot for its own key and reads the other options from the
     * store. For example, setBoolean(NEWMSG_NOTICE_SOUND, false) with nothing stored sends (true,
     * true, false, true, ""). Keys that match no branch are ignored.
     */
    public void setBoolean(String key, boolean value){
        if(NEWMSG_SHOW_IN_NOTIFICATIONBAR.equals(key)){
            ChatManagerImpl.getInstance().setNewMsgNotifyConfig(value, getBoolean(NEWMSG_NOTICE_MSGCONTENT), 
                    getBoolean(NEWMSG_NOTICE_SOUND), getBoolean(NEWMSG_NOTICE_VIBRATION), getString(NEWMSG_NOTICE_SOUND_URI));
            
        }else if(NEWMSG_NOTICE_MSGCONTENT.equals(key)){
            ChatManagerImpl.getInstance().setNewMsgNotifyConfig(getBoolean(NEWMSG_SHOW_IN_NOTIFICATIONBAR),
                    value, getBoolean(NEWMSG_NOTICE_SOUND), getBoolean(NEWMSG_NOTICE_VIBRATION), getString(NEWMSG_NOTICE_SOUND_URI));
            
        }else if(NEWMSG_NOTICE_SOUND.equals(key)){
            ChatManagerImpl.getInstance().setNewMsgNotifyConfig(getBoolean(NEWMSG_SHOW_IN_NOTIFICATIONBAR),
                    getBoolean(NEWMSG_NOTICE_MSGCONTENT), value, getBoolean(NEWMSG_NOTICE_VIBRATION),
                    getString(NEWMSG_NOTICE_SOUND_URI));
        }else if(NEWMSG_NOTICE_VIBRATION.equals(key)){
            ChatManagerImpl.getInstance().setNewMsgNotifyConfig(getBoolean(NEWMSG_SHOW_IN_NOTIFICATIONBAR),
                    getBoolean(NEWMSG_NOTICE_MSGCONTENT), getBoolean(NEWMSG_NOTICE_SOUND), 
                    value, getString(NEWMSG_NOTICE_SOUND_URI));
            
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    //            暴露给用户使用(存储通知设置信息)
    //
    ///////////////////////////////////////////////////////////////////////////
    public void setMsgRemindBoolean(String key, boolean isNotify){
        // Only writes the store and never calls ChatManagerImpl. The change is applied through
        // setBoolean or setString. Without a store (no user name yet) nothing is written.
        if(sConfigStore == null) {
            return;
        }
        sConfigStore.putBoolean(key, isNotify);
    }
    
    /**
     * This only persists the value, like setMsgRemindBoolean. Nothing reaches ChatManagerImpl.
     */
    public void setMsgRemindString(String key, String value){
        if(sConfigStore == null) {
            return;
        }
        sConfigStore.putString(key, value);
    }
    
    
    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    //           播放语音消息的模式，未设置时默认为true
    //
    ///////////////////////////////////////////////////////////////////////////
    public boolean getVoicePlayModel(){
        // If no store exists or nothing is stored, the result is true.
        if(sConfigStore == null) {
            return true;
        }
        
        return sConfigStore.getBoolean("chat.play.audiomsg.in.earphone", true);
    }
    
    public void setVoicePlayModel(boolean isEarphone){
        if(sConfigStore == null) {
            return;
        }
        
        sConfigStore.putBoolean("chat.play.audiomsg.in.earphone", isEarphone);
    }
    
    /** 存储自定义相关的实体 start **/
    /**
     * 自定义设置属性，提供给客户端存储自定义的信息
     * @param key 键
     * @param value 值
     */
     public void setCustomStringValue(String key, String value){
        // An empty or null key is ignored. The this. prefix still reaches the shared static store.
        if(this.sConfigStore == null || TextUtils.isEmpty(key)) {
            return;
        }
        
        this.sConfigStore.putString(key, value);
     }
     
     /**
      * 获取自定义值
      * 
      * @param key 键
      * @return 对应的值，不存在时为null
      */
     public String getCustomStringValue(String key){
         // A missing key gives null here, while getString gives "" for the same case.
         if(this.sConfigStore == null || TextUtils.isEmpty(key)) {
             return null;
         }
         
         return this.sConfigStore.getString(key, null);
      }
     
     /**
     * 自定义设置属性，提供给客户端存储自定义的整型值
     * 
     * @param key 键
     * @param value 值
     */
    public void setCustomIntValue(String key, int value){
        if(this.sConfigStore == null || TextUtils.isEmpty(key)) {
            return;
        }
        
        this.sConfigStore.putInt(key, value);
    }

    /**
     * 获取保存自定义属性的值
     * 
     * @param key 键
     * @return 对应的值
     */
    public int getCustomIntValue(String key){
        if(this.sConfigStore == null || TextUtils.isEmpty(key)) {
            return 0;
        }
        
        // The value is 0 only when there is no store or the key is empty. For a missing key, the
        // result is whatever PreferenceStore.getInt returns.
        return this.sConfigStore.getInt(key);
    }

    /**
     * 自定义设置属性，提供给客户端存储自定义的小数值
     * 
     * @param key 键
     * @param value 值
     */
    public void setCustomFloatValue(String key, float value){
        if(this.sConfigStore == null || TextUtils.isEmpty(key)) {
            return;
        }
        
        this.sConfigStore.putFloat(key, value);
    }

    /**
     * 获取保存设置的自定义属性
     * 
     * @param key 键
     * @return 对应的值
     */
    public float getCustomFloatValue(String key){
        if(this.sConfigStore == null || TextUtils.isEmpty(key)) {
            return 0;
        }
        
        return this.sConfigStore.getFloat(key);
    }

    /**
     * 自定义设置属性，提供给客户端存储自定义的长整型值
     * 
     * @param key 键
     * @param value 值
     */
    public void setCustomLongValue(String key, long value){
        if(this.sConfigStore == null || TextUtils.isEmpty(key)) {
            return;
        }
        
        this.sConfigStore.putLong(key, value);
    }

    /**
     * 获取保存设置的自定义属性
     * 
     * @param key 键
     * @return 对应的值
     */
    public long getCustomLongValue(String key){
        if(this.sConfigStore == null || TextUtils.isEmpty(key)) {
            return 0;
        }
        
        return this.sConfigStore.getLong(key);
    }

    /**
     * 自定义设置布尔属性，提供给客户端存储自定义的布尔值
     * 
     * @param key 键
     * @param value 值
     */
    public void setCustomBooleanValue(String key, boolean value){
        if(this.sConfigStore == null || TextUtils.isEmpty(key)) {
            return;
        }
        
        this.sConfigStore.putBoolean(key, value);
    }

    /**
     * 获取保存设置的布尔类型的自定义属性
     * 
     * @param key 键
     * @return 对应的值，默认false
     */
    public boolean getCustomBooleanValue(String key){
        if(this.sConfigStore == null || TextUtils.isEmpty(key)) {
            return false;
        }
        
        return this.sConfigStore.getBoolean(key, false);
    }
    /** 存储自定义相关的实体 end **/
    
    /**
     * 记录同步群列表的lastTime
     */
    public void setSyncMyGroupsLastTime(){
        if(this.sConfigStore == null) {
            return;
        }
        
        // Stores the current wall-clock time in milliseconds. clearCachedConfig removes this key.
        this.sConfigStore.putLong("sync.mygroups.lasttime", System.currentTimeMillis());
    }
}
