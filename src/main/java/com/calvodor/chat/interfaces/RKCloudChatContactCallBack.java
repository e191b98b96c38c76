package com.calvodor.chat.interfaces;

import java.util.List;
import java.util.Map;

/**
 * Supplied by the app so the chat module can resolve names and avatar photos for contact uids.
 */
public interface RKCloudChatContactCallBack {
    /**
     * @param contactUid 需要获取名字的联系人
     * @return 联系人名字
     */
    String getContactName(String contactUid);

    /**
     * @param contactUids 需要获取名字的联系人集合
     * @return 联系人结果集
     */
    Map<String, String> getContactNames(List<String> contactUids);

    /**
     * @param contactUid 需要获取头像的联系人
     * @return 联系人头像
     */
    String getContactHeaderPhoto(String contactUid);

    /**
     * @param contactUids 需要获取头像的联系人集合
     * @return 联系人结果集
     */
    Map<String, String> getContactHeaderPhotos(List<String> contactUids);
}
