/*
 * A static facade over the app's data layers that holds no state of its own. Most methods get the
 * EbCache singleton, pick its SysDataCache or ChatCache, and pass the call straight through. A few
 * go instead to DbDao for the local database, to LogonCenter for logon addresses, or to UserCenter
 * for the signed-in user. The methods that add logic are isExistMember, getAppInfo,
 * getGroupMemberInfos, getHistoryMsg and getMyDepartments, which scan, sort or filter what the
 * cache returns.
 */
package net.galvelix.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.galvelix.service.api.LogonCenter;
import net.galvelix.service.api.UserCenter;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.SysDataCache;
import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.entity.AppAccountInfo;
import net.galvelix.service.entity.BroadcastMessage;
import net.galvelix.service.entity.CallInfo;
import net.galvelix.service.entity.CardInfo;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.service.entity.ContactGroup;
import net.galvelix.service.entity.ContactInfo;
import net.galvelix.service.entity.DepartmentInfo;
import net.galvelix.service.entity.DynamicNews;
import net.galvelix.service.entity.EnterpriseInfo;
import net.galvelix.service.entity.FuncInfo;
import net.galvelix.service.entity.GroupInfo;
import net.galvelix.service.entity.MemberInfo;
import net.galvelix.service.entity.PersonGroupInfo;
import net.galvelix.service.entity.Resource;
import net.galvelix.service.entity.SearchResultInfo;
import net.galvelix.service.localdatabase.DbDao;

/**
 * 系统静态数据接口：通过声明本类的属性、函数，实现系统静态数据的获取与操作
 */
public class EntboostCache {

    /**
     * Checks a group's cached member list for an employee uid by scanning it linearly, so the cost
     * grows with the size of the group.
     */
    public static boolean isExistMember(Long groupid, Long uid) {
        List<MemberInfo> memberlist = EbCache.getInstance().getSysDataCache().getGroupMemberInfos(groupid);
        // If the cache has no list for the group, the uid counts as not a member rather than
        // raising an error.
        if (memberlist == null) return false;
        for (MemberInfo memberinfo : memberlist) {
            // Subtracting unboxes both Longs, so numeric values are compared rather than object
            // identity, which == would test for values outside Java's small Long cache; for
            // example, 1005 - 1005 is 0, so it matches. A null uid or null emp_uid throws
            // NullPointerException here.
            if (((memberinfo.getEmp_uid() - uid) == 0))
                return true;
        }
        return false;
    }

    /************************************ 广播消息记录部分功能 ********************************************/
    /**
     * 返回广播消息列表
     *
     * @return List<BroadcastMessage>
     */
    public static List<BroadcastMessage> getBroadcastMessages() {
        // Queries the local database on every call; the in-memory cache is not consulted.
        return DbDao.getInstance().getBroadcastMessages();
    }

    /**
     * 返回APP应用系统
     *
     * @return AppAccountInfo
     */
    public static AppAccountInfo getAppInfo() {
        // Tries the in-memory cache first.
        AppAccountInfo appinfo = EbCache.getInstance().getSysDataCache().getAppInfo();
        // Falls back to the local database when the cache has no app info. The result is not
        // stored back into the cache here, so each call made while the cache is empty reads the
        // database again.
        if (appinfo == null)
            appinfo = DbDao.getInstance().getAppAccountInfo();
        return appinfo;
    }

    /**
     * 我的消息
     *
     * @return FuncInfo
     */
    public static FuncInfo getMyMessageFuncInfo() {
        SysDataCache sdc = EbCache.getInstance().getSysDataCache();
        // Uses the current user's group message subid as the key into the function list, so a user
        // must already be loaded in SysDataCache; a null getUser() throws NullPointerException.
        return sdc.getFuncInfo(sdc.getUser().getGroup_msg_subid());
    }

    /**
     * 应用
     *
     * @return FuncInfo
     */
    public static FuncInfo getFindFuncInfo() {
        SysDataCache sdc = EbCache.getInstance().getSysDataCache();
        // Same lookup as getMyMessageFuncInfo, but keyed by the user's find-app subid.
        return sdc.getFuncInfo(sdc.getUser().getFind_app_subid());
    }

    /**
     * 名片
     *
     * @param uid uid
     * @return CardInfo
     */
    public static CardInfo getCardInfo(Long uid) {
        // Card data comes from the chat cache, not from SysDataCache like most lookups here.
        return EbCache.getInstance().getChatCache().getCardInfo(uid);
    }
    /************************************ 广播消息记录部分功能  over********************************************/


    /************************************ 通话记录部分功能 ********************************************/
    /**
     * 返回通话列表
     *
     * @return Vector<CallInfo>
     */
    public static Vector<CallInfo> getAllDealCallInfos() {
        // Call records are held in the chat cache.
        return EbCache.getInstance().getChatCache().getAllDealCallInfos();
    }
    /************************************ 通话部分功能 ********************************************/

    /************************************ 系统配置与共享配置 ********************************************/
    /**
     * 返回最后一次登录的账号
     *
     * @return String
     */
    public static String getLastLoginAccount() {
        return EbCache.getInstance().getSysDataCache().getCurAccount();
    }

    /**
     * 返回历史登录记录列表
     *
     * @return String[]
     */
    public static String[] getAccountHistorys() {
        return EbCache.getInstance().getSysDataCache().getAccountHistorys();
    }

    /**
     * 获取APP 功能菜单列表
     *
     * @return Vector<FuncInfo>
     */
    public static Vector<FuncInfo> getFuncInfos() {
        return EbCache.getInstance().getSysDataCache().getFuncInfos();
    }

    /**
     * 共享配置是否配置了默认的LogonCenter
     *
     * @return String=sip://account@logonaddr
     */
    public static String getSharedLogonCenterAddr() {
        // Reads through LogonCenter, while the last-configured address in getLogonCenterAddr comes
        // from SysDataCache.
        return LogonCenter.getInstance().getSharedLogonCenterAddr();
    }

    /**
     * 保存登录服务地址
     *
     * @param addr addr
     * @return boolean
     */
    public static boolean setLogonCenterAddr(String addr) {
        // Saving goes through LogonCenter, not the cache that getLogonCenterAddr reads, so that
        // getter sees the new value only if LogonCenter's save also reaches SysDataCache.
        return LogonCenter.getInstance().saveLogonCenterAddr(addr);
    }

    /**
     * 获取最后一次配置的登录服务地址
     *
     * @return String
     */
    public static String getLogonCenterAddr() {
        return EbCache.getInstance().getSysDataCache().getLogonCenterAddr();
    }

    /**
     * 返回使用可扩展逻辑端口配置
     *
     * @return boolean
     */
    public static boolean getDefaultLogon() {
        return EbCache.getInstance().getSysDataCache().getDefaultLogon();
    }
    /************************************ 系统配置与共享配置 over********************************************/

    /**
     * 根据员工编号获取成员基本信息
     *
     * @param emp_code emp_code
     * @return MemberInfo
     */
    public static MemberInfo getMemberByCode(Long emp_code) {
        return EbCache.getInstance().getSysDataCache().getMemberByCode(emp_code);
    }

    /**
     * 返回某个部门下的某个员工
     *
     * @param uid     uid
     * @param groupid groupid
     * @return MemberInfo
     */
    public static MemberInfo getMember(Long uid, Long groupid) {
        // Arguments are passed on in the same uid, groupid order.
        return EbCache.getInstance().getSysDataCache().getMember(uid, groupid);
    }

    /**
     * 获取我的默认在线身份
     *
     * @return MemberInfo
     */
    public static MemberInfo getMyDefaultMember() {
        return EbCache.getInstance().getSysDataCache().getMyDefaultMember();
    }

    /**
     * 获取名称
     *
     * @param uid uid
     * @return String
     */
    public static String getName(Long uid) {
        return EbCache.getInstance().getSysDataCache().getName(uid);
    }

    /**
     * 在联系人中搜索
     *
     * @param list list
     * @param key  key
     */
    public static void searchContact(List<SearchResultInfo> list, String key) {
        // Returns nothing, so results can reach the caller only through the list passed in.
        EbCache.getInstance().getSysDataCache().searchContact(list, key);
    }

    /**
     * 在群组中搜索
     *
     * @param list list
     * @param key  key
     */
    public static void searchGroup(List<SearchResultInfo> list, String key) {
        // Uses the same output-list convention as searchContact.
        EbCache.getInstance().getSysDataCache().searchGroup(list, key);
    }

    /**
     * 获取未读消息数量
     *
     * @return int
     */
    public static int getUnreadNumDynamicNews() {
        return EbCache.getInstance().getSysDataCache().getUnreadNumDynamicNews();
    }

    /**
     * 已读消息
     *
     * @param sender sender
     */
    public static void readMsg(Long sender) {
        // Marks the sender's messages as read in SysDataCache; per the getter above, the unread
        // count comes from the same dynamic news data.
        EbCache.getInstance().getSysDataCache().readMsg(sender);
    }

    /**
     * 清空所有的会话记录
     */
    public static void clearAllMsgHistory() {
        // The conversation history is SysDataCache's dynamic news list, so clearing it clears the
        // whole history list returned by getHistoryMsgList.
        EbCache.getInstance().getSysDataCache().clearAllDynamicNewsList();
    }

    /**
     * 清除历史会话消息
     *
     * @param news news
     */
    public static void clearMsgHistory(DynamicNews news) {
        // Clears the history of a single conversation entry only.
        EbCache.getInstance().getSysDataCache().clearDynamicNewsList(news);
    }

    /************************************ 用户基本信息部分  ************************************/

    /**
     * 获取用户ID，即我的在线ID
     *
     * @return Long
     */
    public static Long getUid() {
        // The user id comes from UserCenter, whereas getMyMessageFuncInfo and getFindFuncInfo read
        // the user object from SysDataCache.
        return UserCenter.getInstance().getUserid();
    }

    /**
     * 获取用户账户信息
     *
     * @return AccountInfo
     */
    public static AccountInfo getUser() {
        return UserCenter.getInstance().getUser();
    }

    /************************************ 用户基本信息部分 over ************************************/


    /*******************************联系人、联系组、群组的静态数据获取************************************/

    /**
     * 获取联系人列表数据
     *
     * @return List
     */
    public static List<ContactInfo> getContactInfos() {
        return EbCache.getInstance().getSysDataCache().getContactInfos();
    }

    /**
     * 获取联系人组列表数据
     *
     * @return List
     */
    public static List<ContactGroup> getContactGroups() {
        return EbCache.getInstance().getSysDataCache().getContactGroup();
    }

    /**
     * 通过uid唯一获取联系人信息
     *
     * @param uid uid
     * @return ContactInfo
     */
    public static ContactInfo getContactInfo(Long uid) {
        return EbCache.getInstance().getSysDataCache().getContactInfo(uid);
    }

    /**
     * 通过id获取联系人信息
     *
     * @param id id
     * @return ContactInfo
     */
    public static ContactInfo getContactInfoById(Long id) {
        return EbCache.getInstance().getSysDataCache().getContactInfoById(id);
    }

    /**
     * 通过sipAccount、email、Phone获取联系人信息
     *
     * @param contact contact
     * @return ContactInfo
     */
    public static ContactInfo getContactInfo(String contact) {
        return EbCache.getInstance().getSysDataCache().getContactInfo(contact);
    }

    /**
     * 获取联系人群组列表数据
     *
     * @return List<PersonGroupInfo>
     */
    public static List<PersonGroupInfo> getPersonGroups() {
        return EbCache.getInstance().getSysDataCache().getPersonGroupInfos();
    }

    // 获取企业通讯录信息
    public static Map<Long, List<MemberInfo>> getAllGroupMemberInfos() {
        // Returns the same map as getDepartmentMemberInfos; the two methods differ only in name.
        return EbCache.getInstance().getSysDataCache().getGroupMemberInfos();
    }

    /**
     * 返回群组成员信息列表
     *
     * @param groupid groupid
     * @return List<MemberInfo>
     */
    public static List<MemberInfo> getGroupMemberInfos(Long groupid) {
        // Fetches one group's member list by id from the same cache map that
        // getAllGroupMemberInfos returns.
        List<MemberInfo> list = EbCache.getInstance().getSysDataCache().getGroupMemberInfos(groupid);
        // Sorts in place on every call using MemberInfo's natural ordering, so MemberInfo must be
        // Comparable. A null list skips the sort and is returned as null.
        if (list != null) Collections.sort(list);        //数据排序
        return list;
    }

    /**
     * 返回表情资源
     *
     * @return Vector<Resource>
     */
    public static Vector<Resource> getEmotionslist() {
        return EbCache.getInstance().getSysDataCache().getEmotionslist();
    }

    /**
     * 返回头像资源
     *
     * @return Vector<Resource>
     */
    public static Vector<Resource> getHeadlist() {
        return EbCache.getInstance().getSysDataCache().getHeadlist();
    }

    /************************************ 系统历史会话列表 ********************************************/
    /**
     * 历史会话列表数据
     *
     * @return Vector<DynamicNews>
     */
    public static Vector<DynamicNews> getHistoryMsgList() {
        // The history list is the same Vector that getHistoryMsg scans.
        return EbCache.getInstance().getSysDataCache().getDynamicNewsList();
    }

    /**
     * 根据发送者获取历史会话信息
     *
     * @param sender sender
     * @return DynamicNews
     */
    public static DynamicNews getHistoryMsg(Long sender) {
        // Looks up a conversation by sender in the shared history Vector.
        Vector<DynamicNews> hmlist = EbCache.getInstance().getSysDataCache().getDynamicNewsList();
        // Vector's own methods lock on the Vector itself. Holding that lock for the whole loop
        // keeps other threads from changing it mid-iteration, which would otherwise raise
        // ConcurrentModificationException.
        synchronized (hmlist) {
            for (DynamicNews news : hmlist) {
                // Returns the first entry whose sender equals the argument, comparing by
                // subtraction as isExistMember does; a null sender throws NullPointerException.
                if (sender - news.getSender() == 0) return news;
            }
        }
        // No conversation exists for this sender.
        return null;
    }

    /**
     * @param to to
     * @return Vector<ChatRoomRichMsg>
     */
    public static Vector<ChatRoomRichMsg> getChatMsgs(Long to) {
        // Messages are keyed by the target id `to` in the chat cache.
        return EbCache.getInstance().getChatCache().getChatMsgs(to);
    }

    /**
     * @param groupid groupid
     */
    public static void loadGroupChatMsg(Long groupid) {
        // Returns nothing; any loaded group messages are not handed back by this method.
        DbDao.getInstance().loadGroupChatMsg(groupid);
    }

    /**
     * @param uid uid
     */
    public static void loadPersonChatMsg(Long uid) {
        // Like loadGroupChatMsg, but for a one-to-one chat keyed by uid.
        DbDao.getInstance().loadPersonChatMsg(uid);
    }

    /**
     * 获取某个部门信息
     *
     * @param depid depid
     * @return GroupInfo
     */
    public static GroupInfo getGroup(Long depid) {
        return EbCache.getInstance().getSysDataCache().getGroupInfo(depid);
    }

    /**
     * 获取我所在的部门信息
     *
     * @return List<DepartmentInfo>
     */
    public static List<DepartmentInfo> getMyDepartments() {
        // Builds a new list, so adding to or removing from the result leaves the cache's list
        // unchanged, though the DepartmentInfo objects themselves are shared.
        List<DepartmentInfo> list = new ArrayList<>();
        List<DepartmentInfo> alllist = EbCache.getInstance().getSysDataCache().getDepartmentInfos();
        // Locks the cached list while iterating; this guards against concurrent writes only if
        // writers lock the same list object.
        synchronized (alllist) {
            for (DepartmentInfo department : alllist) {
                // A positive my_emp_id marks a department where the current user holds a post. For
                // example, 37 is kept, while 0 or null is skipped; the null check must come first
                // because the > comparison unboxes.
                if (department.getMy_emp_id() != null && department.getMy_emp_id() > 0) {
                    list.add(department);
                }
            }
        }
        return list;
    }

    /**
     * 获取企业信息
     *
     * @return EnterpriseInfo
     */
    public static EnterpriseInfo getEnterpriseInfo() {
        return EbCache.getInstance().getSysDataCache().getEnterpriseInfo();
    }

    /**
     * 获取所有部门列表
     *
     * @return List<DepartmentInfo>
     */
    public static List<DepartmentInfo> getDepartments() {
        // Returns the cache's list itself, the same object that getMyDepartments locks and
        // filters.
        return EbCache.getInstance().getSysDataCache().getDepartmentInfos();
    }

    /**
     * 获取某个部门信息
     *
     * @param depId depId
     * @return DepartmentInfo
     */
    public static DepartmentInfo getDepartment(Long depId) {
        return EbCache.getInstance().getSysDataCache().getDepartmentInfo(depId);
    }

    /**
     * 获取根部门列表
     *
     * @return List<DepartmentInfo>
     */
    public static List<DepartmentInfo> getRootDepartmentInfos() {
        // The starting point for walking the department tree; descend with getNextDepartmentInfos
        // on each parent id.
        return EbCache.getInstance().getSysDataCache().getRootDepartmentInfos();
    }

    /**
     * 获取部门下的子部门列表
     *
     * @param parentId parentId
     * @return List<DepartmentInfo>
     */
    public static List<DepartmentInfo> getNextDepartmentInfos(Long parentId) {
        // Returns only the direct children of parentId; deeper levels need repeated calls.
        return EbCache.getInstance().getSysDataCache().getNextDepartmentInfos(parentId);
    }

    /**
     * 获取通讯录
     *
     * @return Map<Long, List<MemberInfo>>
     */
    public static Map<Long, List<MemberInfo>> getDepartmentMemberInfos() {
        // Returns the same group-to-members map as getAllGroupMemberInfos.
        return EbCache.getInstance().getSysDataCache().getGroupMemberInfos();
    }

}
