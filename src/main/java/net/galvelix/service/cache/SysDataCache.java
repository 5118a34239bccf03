/*
 * Keeps in memory the data of the logged-in account: departments, personal groups and their
 * members, contacts and contact groups, news entries, emotion and head resources, function
 * entries, plus server addresses and screen size. Most add and set methods replace an entry
 * matched by its key, copy the stored row id onto the newcomer, and then persist it through DbDao.
 * The init methods fill memory only and write nothing. Version pairs hold the server's copy (new)
 * and the saved copy (old); the equals methods compare them and sync and save the old copy when
 * they differ. clear resets the per-login data, and loginLoadFinish counts how many load steps
 * have finished.
 */
package net.galvelix.service.cache;

import android.content.Context;
import android.os.Message;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import net.galvelix.service.constants.EB_RESOURCE_TYPE;
import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.entity.AppAccountInfo;
import net.galvelix.service.entity.CardInfo;
import net.galvelix.service.entity.ContactGroup;
import net.galvelix.service.entity.ContactInfo;
import net.galvelix.service.entity.DepartmentInfo;
import net.galvelix.service.entity.DepartmentVer;
import net.galvelix.service.entity.DynamicNews;
import net.galvelix.service.entity.EnterpriseInfo;
import net.galvelix.service.entity.FuncInfo;
import net.galvelix.service.entity.GroupInfo;
import net.galvelix.service.entity.MemberInfo;
import net.galvelix.service.entity.PersonGroupInfo;
import net.galvelix.service.entity.PersonGroupVer;
import net.galvelix.service.entity.Resource;
import net.galvelix.service.entity.SearchResultInfo;
import net.galvelix.service.localdatabase.DbDao;

import org.apache.commons.lang3.StringUtils;

public class SysDataCache {
	/**
	 * Orders news newest first: a larger getTime sorts earlier, so times 100, 300 and 200 come out
	 * as 300, 200, 100. getDynamicNewsList sorts with it.
	 */
	class DynamicNewsCompare implements Comparator<DynamicNews> {

		@Override
		public int compare(DynamicNews e1, DynamicNews e2) {

			if(e1.getTime()>e2.getTime()){
				return -1;
			}
			if(e1.getTime()<e2.getTime()){
				return 1;
			}
			return 0;
		}

	}
	/**
	 * Sorts ascending by rindex, so rindex 5, 1, 3 gives 1, 3, 5; the head list and the emotion
	 * list both use it.
	 */
	class EmotionCompare implements Comparator<Resource> {

		@Override
		public int compare(Resource e1, Resource e2) {
			if(e1.getRindex()>e2.getRindex()){
				return 1;
			}
			if(e1.getRindex()<e2.getRindex()){
				return -1;
			}
			return 0;
		}

	}
	
	/**
	 * Fallback size, kept only until init(Context) reads the real display metrics.
	 */
	private int screenWidth = 480;
	private int screenHeight = 800;
	private String curAccount;
	private String[] accountHistorys;
	private String logonCenterAddr;
	/**
	 * Default address of the application center, used until setAppCenterAddr replaces it.
	 */
	private String appCenterAddr = "im-center.example:18012";
	private AppAccountInfo appInfo;

	/**
	 * Each Vector call is synchronized on its own, but a multi-step walk or sort is wrapped in a
	 * synchronized block on the same vector.
	 */
	private Vector<DynamicNews> dynamicNewslist = new Vector<DynamicNews>();
	private Vector<Resource> emotionslist = new Vector<Resource>();
	private Vector<Resource> headlist = new Vector<Resource>();
	private AccountInfo user;
	private EnterpriseInfo enterpriseInfo;
	private List<DepartmentInfo> departmentInfos = new ArrayList<DepartmentInfo>();
	private List<PersonGroupInfo> groupInfos = new ArrayList<PersonGroupInfo>();
	/**
	 * Member lists keyed by group code, shared by departments and personal groups; the map is
	 * concurrent but each inner list is a plain ArrayList.
	 */
	private Map<Long, List<MemberInfo>> groupMemberInfos = new ConcurrentHashMap<Long, List<MemberInfo>>();
	private List<ContactInfo> contactInfos = new ArrayList<ContactInfo>();
	private List<ContactGroup> contactGroup = new ArrayList<ContactGroup>();
	
	private boolean defaulLogon = true;
	
	private Vector<FuncInfo> funcInfos = new Vector<FuncInfo>();
	/**
	 * The new versions come from the server and the old ones are the saved copies; the equals
	 * methods below copy new into old when they differ.
	 */
	private PersonGroupVer newPersonGroupVer;
	private PersonGroupVer oldPersonGroupVer;
	private DepartmentVer newDepartmentVer;
	private DepartmentVer oldDepartmentVer;
	
	/**
	 * Counts loginLoadFinish calls since the last clear.
	 */
	private int loginLoadStatus;
	/**
	 * Synchronized so that concurrent callers each count once. It returns true only on the third
	 * call after a reset: calls 1 and 2 return false, call 3 returns true, and call 4 and later
	 * return false because the count keeps rising past 3.
	 */
	public synchronized boolean loginLoadFinish(){
		loginLoadStatus++;
		if(loginLoadStatus==3){
			return true;
		}
		return false;
	}

	
	public List<ContactGroup> getContactGroup() {
		return contactGroup;
	}

	public void setContactGroup(List<ContactGroup> contactGroup) {
		this.contactGroup = contactGroup;
	}

	/**
	 * With no server version there is nothing to compare, so it reports a match. On a mismatch it
	 * copies num and version into the old copy, creating it if needed, and saves it, so the next
	 * call matches. The return value is the result from before the sync, so a caller sees false
	 * only once per change.
	 */
	public boolean equalsDepartmentVer(){
		if(newDepartmentVer==null) return true;
		boolean flag = newDepartmentVer.equalsVer(oldDepartmentVer);
		if(!flag) {
			if(oldDepartmentVer==null){
				oldDepartmentVer = new DepartmentVer();
			}
			oldDepartmentVer.setNum(newDepartmentVer.getNum());
			oldDepartmentVer.setVersion(newDepartmentVer.getVersion());
			DbDao.getInstance().saveDepartmentVer();
		}
		return flag;
	}

	/**
	 * 判断群组版本是否一致
	 * 
	 * @return boolean
	 */
	public boolean equalsGroupVer(Long groupid){
		
		// A code found among personal groups is checked against the personal-group versions before
		// departments are tried. A code found in neither list returns false.
		GroupInfo group = getPersonGroupInfo(groupid);
		if(group!=null){
			return equalsPersonGroupVer(groupid);
		}
		group = getDepartmentInfo(groupid);
		if(group!=null){
			return equalsDepartmentVer(groupid);
		}
		return false;
	}
	/**
	 * When the old copy must be created here, its overall num and version are copied as well. When
	 * it already exists, only this group's entry is updated and the overall values stay as they
	 * were.
	 */
	public boolean equalsDepartmentVer(Long groupid){
		if(newDepartmentVer==null) return true;
		
		boolean flag = newDepartmentVer.equalsGroupVer(oldDepartmentVer,groupid);
		if(!flag) {
			if(oldDepartmentVer==null){
				oldDepartmentVer = new DepartmentVer();
				oldDepartmentVer.setNum(newDepartmentVer.getNum());
				oldDepartmentVer.setVersion(newDepartmentVer.getVersion());
			}
			
			oldDepartmentVer.setGroupVer(groupid, newDepartmentVer.getGroupVer(groupid));
			DbDao.getInstance().saveDepartmentVer();
		}
		return flag;
	}
	
	/**
	 * 判断个人群组版本是否一致
	 * 
	 * @return boolean
	 */
	public boolean equalsPersonGroupVer(){
		// Works like the department check: a null server version counts as a match, and a mismatch
		// is synced into the old copy and saved before the earlier result is returned.
		if(newPersonGroupVer==null) return true;
		
		boolean flag = newPersonGroupVer.equalsVer(oldPersonGroupVer);
		if(!flag) {
			if(oldPersonGroupVer==null){
				oldPersonGroupVer = new PersonGroupVer();
			}
			oldPersonGroupVer.setNum(newPersonGroupVer.getNum());
			oldPersonGroupVer.setVersion(newPersonGroupVer.getVersion());
			
			DbDao.getInstance().savePersonGroupVer();
		}
		return flag;
	}

	/**
	 * Per-group check: a missing old copy is created with the overall num and version, then only
	 * this group's entry is copied and saved.
	 */
	public boolean equalsPersonGroupVer(Long groupid){
		if(newPersonGroupVer==null) return true;
	
		boolean flag = newPersonGroupVer.equalsGroupVer(oldPersonGroupVer,groupid);
		if(!flag) {
			if(oldPersonGroupVer==null){
				oldPersonGroupVer = new PersonGroupVer();
				oldPersonGroupVer.setNum(newPersonGroupVer.getNum());
				oldPersonGroupVer.setVersion(newPersonGroupVer.getVersion());
			}
			oldPersonGroupVer.setGroupVer(groupid, newPersonGroupVer.getGroupVer(groupid));
			DbDao.getInstance().savePersonGroupVer();
		}
		return flag;
	}



	public DepartmentVer getNewDepartmentVer() {
		return newDepartmentVer;
	}

	public void setNewDepartmentVer(DepartmentVer newDepartmentVer) {
		this.newDepartmentVer = newDepartmentVer;
	}

	public DepartmentVer getOldDepartmentVer() {
		return oldDepartmentVer;
	}

	public void setOldDepartmentVer(DepartmentVer oldDepartmentVer) {
		this.oldDepartmentVer = oldDepartmentVer;
	}

	public PersonGroupVer getNewPersonGroupVer() {
		return newPersonGroupVer;
	}

	public void setNewPersonGroupVer(PersonGroupVer newPersonGroupVer) {
		this.newPersonGroupVer = newPersonGroupVer;
	}

	public PersonGroupVer getOldPersonGroupVer() {
		return oldPersonGroupVer;
	}

	public void setOldPersonGroupVer(PersonGroupVer oldPersonGroupVer) {
		this.oldPersonGroupVer = oldPersonGroupVer;
	}

	public String getCurAccount() {
		return curAccount;
	}

	public void setCurAccount(String curAccount) {
		this.curAccount = curAccount;
	}

	public String[] getAccountHistorys() {
		return accountHistorys;
	}

	public void setAccountHistorys(String[] accountHistorys) {
		this.accountHistorys = accountHistorys;
	}


	/**
	 * Resets the per-login lists, the enterprise info, all four versions and the load counter back
	 * to 0. The current account, history, addresses, user, app info, contact groups and the
	 * default-logon flag are kept.
	 */
	public void clear() {
		dynamicNewslist.clear();
		emotionslist.clear();
		headlist.clear();
		enterpriseInfo =null;
		departmentInfos.clear();
		groupInfos.clear();
		groupMemberInfos.clear();
		contactInfos.clear();
		loginLoadStatus = 0;
		funcInfos.clear();
		newPersonGroupVer = null;
		oldPersonGroupVer = null;
		newDepartmentVer = null;
		oldDepartmentVer = null;
		
	}
	public Vector<FuncInfo> getFuncInfos() {
		return funcInfos;
	}
	
	/**
	 * Linear search by sub id. StringUtils.equals treats two nulls as equal, so a null subid
	 * matches the first entry whose sub id is null.
	 */
	public FuncInfo getFuncInfo(String subid){
		for (FuncInfo finfo : funcInfos) {
			if(StringUtils.equals(finfo.getSub_id(), subid)){
				return finfo;
			}
		}
		return null;
	}
	/**
	 * A null list leaves the current entries in place, while an empty list clears them. Nothing is
	 * written to the database.
	 */
	public void initFuncInfo(List<FuncInfo> flist){
		if(flist!=null){
			funcInfos.clear();
			funcInfos.addAll(flist);
		}
	}
	
	/**
	 * The match copies the stored id onto the new entry so that the save updates the existing row.
	 * Breaking right after remove stops the loop over the vector it has just changed. The save
	 * runs outside the lock.
	 */
	public void addFuncInfo(FuncInfo funcInfo){
		synchronized (funcInfos) {
			for (FuncInfo fi : funcInfos) {
				if (StringUtils.equals(fi.getSub_id(), funcInfo.getSub_id())) {
					funcInfo.setId(fi.getId());//更新记录
					funcInfos.remove(fi);
					break;
				}
			}
			funcInfos.add(funcInfo);
		}
		DbDao.getInstance().saveOrUpdateFuncInfo(funcInfo);
	}

	/**
	 * 是否默认登陆服务器，默认为true
	 * @param defaulLogon
	 */
	public void setDefaulLogon(boolean defaulLogon) {
		this.defaulLogon = defaulLogon;
	}

	/**
	 * 是否默认登陆服务器
	 */
	public boolean getDefaultLogon() {
		return defaulLogon;
	}

	/**
	 * Results are cleared first, so a blank key leaves them empty. Matching is a case-insensitive
	 * substring test on the name: key "dev" matches "Dev Team". Departments are added first, then
	 * personal groups; both use type 1 and differ only in the src label.
	 */
	public void searchGroup(List<SearchResultInfo> results,
			String key) {
		results.clear();
		if(StringUtils.isBlank(key)) return;
		//搜索企业群组
		if(departmentInfos!=null){
			for (GroupInfo gi : departmentInfos) {
				if(StringUtils.containsIgnoreCase(gi.getDep_name(),key)){
					SearchResultInfo sc = new SearchResultInfo();
					sc.setType(1);
					sc.setName(gi.getDep_name());
					sc.setUid(gi.getDep_code());
					sc.setSrc("企业群组");
					sc.setObj(gi);
					results.add(sc);
				}
			}
		}
		if(groupInfos!=null){
			for (GroupInfo gi : groupInfos) {
				if(StringUtils.containsIgnoreCase(gi.getDep_name(),key)){
					SearchResultInfo sc = new SearchResultInfo();
					sc.setType(1);
					sc.setName(gi.getDep_name());
					sc.setUid(gi.getDep_code());
					sc.setSrc("个人群组");
					sc.setObj(gi);
					results.add(sc);
				}
			}
		}
	}
	public String getContactGroupName(Long groupid){
		for (ContactGroup group : contactGroup) {
			// Ids are matched by subtracting and comparing with 0, which unboxes both values, so
			// both must be non-null.
			if(group.getUgid()-groupid==0){
				return group.getGroupname();
			}
		}
		// Label returned when no contact group has this id.
		return "未分组";
	}
	public ContactGroup getContactGroup(Long groupid){
		for (ContactGroup group : contactGroup) {
			if(group.getUgid()-groupid==0){
				return group;
			}
		}
		return null;
	}
	
	/**
	 * Removes the group and moves its contacts to group 0, both under the contactGroup lock. Only
	 * memory changes here; DbDao is not called.
	 */
	public void delContactGroup(Long groupid) {
		synchronized (contactGroup) {
			for (ContactGroup group : contactGroup) {
				if(group.getUgid()-groupid==0){
					contactGroup.remove(group);
					break;
				}
			}
			for (ContactInfo ci : contactInfos) {
				if(ci.getUgid()-groupid==0){
					ci.setUgid(0L);
				}
			}
		}
		
	}
	
	/**
	 * Matches on either the account or the name. The display name has the form name(account), so
	 * name "Ann" with account "a01" gives "Ann(a01)". The src label includes the contact's group
	 * name, taken from getContactGroupName.
	 */
	public void searchContact(List<SearchResultInfo> results,
			String key) {
		results.clear();
		if(StringUtils.isBlank(key)) return;
		
		if(contactInfos!=null){
			for (ContactInfo ci : contactInfos) {
				if(StringUtils.containsIgnoreCase(ci.getContact(),key)
						||StringUtils.containsIgnoreCase(ci.getName(),key)){
					SearchResultInfo sc = new SearchResultInfo();
					sc.setType(2);
					sc.setUid(ci.getCon_uid());
					sc.setObj(ci);
					sc.setName(ci.getName()+"("+ci.getContact()+")");
					sc.setSrc("联系人分组("+getContactGroupName(ci.getUgid())+")成员");
					results.add(sc);
				}
			}
		}
	}
	
	/**
	 * Builds the name by plain concatenation with no separator: service id "7" and uid 42 give the
	 * fixed prefix followed by "742".
	 */
	public String getLocalDataName(Long uid){
		return "entboostDB"+getServiceId()+uid;
	}
	
	public void addDynamicNews(DynamicNews news) {
		this.addDynamicNews(news, true);
	}
	/**
	 * Keeps one entry per sender: an entry with the same sender is merged through update,
	 * otherwise the news is appended. saveFlag false skips the database write, for example when
	 * loading saved rows. In both cases a message with what 103 carrying the incoming news is sent
	 * to the EbCache handler while the lock is still held.
	 */
	public void addDynamicNews(DynamicNews news,boolean saveFlag) {
		synchronized (dynamicNewslist) {
			boolean isNew = true;
			for (DynamicNews dnew : dynamicNewslist) {
				if(news.getSender()-dnew.getSender()==0){
					dnew.update(news);
					if(saveFlag) DbDao.getInstance().saveDynamicNews(dnew);
					isNew = false;
					break;
				}
			}
			if(isNew){
				dynamicNewslist.add(news);
				if(saveFlag) DbDao.getInstance().saveDynamicNews(news);
			}
			
			Message m = EbCache.getInstance().getHandler().obtainMessage();
			m.what = 103;
			m.obj = news;
			EbCache.getInstance().getHandler().sendMessage(m);
		}
	}
	/**
	 * Reads app info through the EbCache singleton rather than this object's field. If app info
	 * exists but has no deploy id, the stored deploy id is not consulted and logonCenterAddr is
	 * returned. If app info is null, the stored deploy id is tried first.
	 */
	public String getServiceId() {
		AppAccountInfo appinfo = EbCache.getInstance().getSysDataCache().getAppInfo();
		if(appinfo!=null){
			Long deploy_id = appinfo.getDeploy_id();
			if(deploy_id!=null)	return deploy_id+"";
		}else{
			String deploy = DbDao.getDeploy_id();
			if(deploy!=null) return deploy;
		}
		
		return logonCenterAddr;
	}
	public void clearDynamicNewsList(DynamicNews news) {
		if(news==null) return;
		dynamicNewslist.remove(news);
		DbDao.getInstance().delDynamicNews(news);		
	}
	
	public void clearAllDynamicNewsList() {
		dynamicNewslist.clear();
		DbDao.getInstance().delAllDynamicNews();
	}
	
	/**
	 * Sorts in place under the lock and returns the shared vector itself, not a copy.
	 */
	public Vector<DynamicNews> getDynamicNewsList() {
		synchronized (dynamicNewslist) {
			Collections.sort(dynamicNewslist, new DynamicNewsCompare());
		}
		return dynamicNewslist;
	}
	/**
	 * Sums the unread counts of all entries; an empty list gives 0.
	 */
	public int getUnreadNumDynamicNews(){
		int num = 0;
		synchronized (dynamicNewslist) {
			for (DynamicNews news : dynamicNewslist) {
				num+= news.getNoReadNum();
			}
		}
		return num;
	}
	/**
	 * Marks every entry from this sender as read in memory only; nothing is saved.
	 */
	public void readMsg(Long sender){
		synchronized (dynamicNewslist) {
			for (DynamicNews news : dynamicNewslist) {
				if(news.getSender()-sender==0){
					news.readAll();
				}
			}
		}
	}
	/**
	 * Lookup order is: chat-cache card, personal groups, departments, contacts (name, else
	 * account), then group members (username, else account). If nothing matches, the uid itself is
	 * returned as text.
	 */
	public String getName(Long uid){
		CardInfo card = EbCache.getInstance().getChatCache().getCardInfo(uid);
		if(card!=null){
			return card.getNa();
		}
		for (GroupInfo group : groupInfos) {
			if(uid-group.getDep_code()==0){
				return group.getDep_name();
			}
		}
		for (GroupInfo group : departmentInfos) {
			if(uid-group.getDep_code()==0){
				return group.getDep_name();
			}
		}
		for (ContactInfo contact : contactInfos) {
			if(contact.getCon_uid()!=null&&(uid-contact.getCon_uid()==0)){
				if(StringUtils.isNotBlank(contact.getName())){
					return contact.getName();
				}
				return contact.getContact();
			}
		}
		for (List<MemberInfo> miList : groupMemberInfos.values()) {
			for (MemberInfo mi: miList) {
				if(mi.getEmp_uid()-uid==0){
					if(StringUtils.isNotBlank(mi.getUsername())){
						return mi.getUsername();
					}
					return mi.getEmp_account();
				}
			}	
		}
		return String.valueOf(uid);
	}
	public MemberInfo getMemberByAccount(String account){
		for (List<MemberInfo> miList : groupMemberInfos.values()) {
			for (MemberInfo mi: miList) {
				if(StringUtils.equals(account,mi.getEmp_account())){
					return mi;
				}
			}	
		}
		return null;
	}
	/**
	 * Returns the department of the first member with this employee code, scanning member lists in
	 * map order. A null result means no match.
	 */
	public Long getDepCode(Long empCode){
		for (List<MemberInfo> miList : groupMemberInfos.values()) {
			for (MemberInfo mi: miList) {
				if(mi.getEmp_code()-empCode==0){
					return mi.getDep_code();
				}
			}	
		}
		return null;
	}
	
	/**
	 * 默认员工，按当前用户的默认员工编号查找，如果没有找到，则返回null
	 */
	public MemberInfo getMyDefaultMember(){
		// A null user or a null default employee both lead to null without any search.
		Long defaultEmp = getUser()==null?null:getUser().getDefault_emp();
		if(defaultEmp!=null) {
			return getMemberByCode(defaultEmp);			
		}
		return null;
	}
	
	public MemberInfo getMember(Long uid){

		for (List<MemberInfo> miList : groupMemberInfos.values()) {
			for (MemberInfo mi: miList) {
				if(mi.getEmp_uid()-uid==0){
					return mi;
				}
			}	
		}
		return null;
	}
	/**
	 * Collects every membership of this uid across all groups, so one person in three groups
	 * yields three entries; no match gives an empty list.
	 */
	public List<MemberInfo> getMembers(Long uid){
		List<MemberInfo> members = new ArrayList<MemberInfo>();
		for (List<MemberInfo> miList : groupMemberInfos.values()) {
			for (MemberInfo mi: miList) {
				if(mi.getEmp_uid()-uid==0){
					members.add(mi);
				}
			}	
		}
		return members;
	}
	/**
	 * A null group code returns null without looking anything up.
	 */
	public MemberInfo getMember(Long uid,Long groupid) {
		if(groupid==null) return null;
		List<MemberInfo> miList = groupMemberInfos.get(groupid);
		if(miList==null) return null;
		for (MemberInfo mi: miList) {
			if(mi.getEmp_uid()-uid==0){
				return mi;
			}
		}
		return null;
	}

	public MemberInfo getMemberByCode(Long emp_code){

		for (List<MemberInfo> miList : groupMemberInfos.values()) {
			for (MemberInfo mi: miList) {
				if(mi.getEmp_code()-emp_code==0){
					return mi;
				}
			}	
		}
		return null;
		
	}

	/**
	 * Unlike getName, this returns the username even when it is blank, and falls back to the uid
	 * text only when no member matches.
	 */
	public String getMemberName(Long uid) {
		MemberInfo memberInfo = getMember(uid);
		if(memberInfo==null){
			return String.valueOf(uid);
		}
		return memberInfo.getUsername();
	}
	
	/**
	 * Splits the list by type ordinal into emotions and heads and drops any other type. Both lists
	 * are emptied first, even when rslist is null. Nothing is saved.
	 */
	public void initResource(List<Resource> rslist) {
		emotionslist.clear();
		headlist.clear();
		if(rslist!=null){
			for (Resource rs : rslist) {
				if(rs.getRes_type()==EB_RESOURCE_TYPE.EB_RESOURCE_EMOTION.ordinal()){
					emotionslist.add(rs);
				}else if(rs.getRes_type()==EB_RESOURCE_TYPE.EB_RESOURCE_HEAD.ordinal()){
					headlist.add(rs);
				}
			}
		}
		
	}
	
	
	/**
	 * Replaces by resource id while keeping the stored row id, then saves. Resources of any other
	 * type are neither cached nor saved.
	 */
	public void addResource(Resource resource) {
		if(resource.getRes_type()==EB_RESOURCE_TYPE.EB_RESOURCE_EMOTION.ordinal()){
			synchronized (emotionslist) {
				for (Resource r : emotionslist) {
					if (resource.getRes_id()-r.getRes_id()==0) {
						resource.setId(r.getId());//更新记录
						emotionslist.remove(r);
						break;
					}
				}
				emotionslist.add(resource);
			}
			DbDao.getInstance().saveOrUpdateResource(resource);
			
		}else if(resource.getRes_type()==EB_RESOURCE_TYPE.EB_RESOURCE_HEAD.ordinal()){
			synchronized (headlist) {
				for (Resource r : headlist) {
					if (resource.getRes_id()-r.getRes_id()==0) {
						resource.setId(r.getId());//更新记录
						headlist.remove(r);
						break;
					}
				}
				headlist.add(resource);
			}
			DbDao.getInstance().saveOrUpdateResource(resource);
		}
	}
	/**
	 * Sorted in place by rindex under the lock, and the shared vector itself is returned.
	 */
	public Vector<Resource> getHeadlist() {
		synchronized (headlist) {
			Collections.sort(headlist,new EmotionCompare());
		}
		return headlist;
	}	

	public Vector<Resource> getEmotionslist() {
		synchronized (emotionslist) {
			Collections.sort(emotionslist,new EmotionCompare());
		}
		return emotionslist;
	}
	
	/**
	 * Walks the emotions with an Enumeration in their current order and returns null when the id
	 * is absent.
	 */
	public Resource getEmotions(Long rid) {
		for (Enumeration<Resource> itemEnum = emotionslist.elements(); itemEnum.hasMoreElements();) {
			Resource item = itemEnum.nextElement();
			if (rid-item.getRes_id()==0) {
				return item;
			}
		}
		return null;
	}
	public MemberInfo getMemberInfo(Long groupCode, Long emp_uid) {
		List<MemberInfo> miList = groupMemberInfos.get(groupCode);
		if(miList!=null){
			for (MemberInfo mi: miList) {
				if(mi.getEmp_uid()-emp_uid==0){
					return mi;
				}
			}
		}
		return null;
	}

	public List<ContactInfo> getContactInfos() {
		return contactInfos;
	}
	
	public ContactInfo getContactInfo(String account){
		for (ContactInfo ci : contactInfos) {
			if(StringUtils.equals(ci.getContact(), account)){
				return ci;
			}
		}
		return null;
	}
	public ContactInfo getContactInfo(Long uid){
		if(uid==null) return null;
		for (ContactInfo ci : contactInfos) {
			if(ci.getCon_uid()!=null&&ci.getCon_uid()-uid==0){
				return ci;
			}
		}
		return null;
	}
	public ContactInfo getContactInfoById(Long id){
		for (ContactInfo ci : contactInfos) {
			if(ci.getCon_id()-id==0){
				return ci;
			}
		}
		return null;
	}
	public Long getContactUid(String account){
		for (ContactInfo ci : contactInfos) {
			if(StringUtils.equals(ci.getContact(), account)){
				return ci.getCon_uid();
			}
		}
		return null;
	}
	
	/**
	 * Removes the first contact with this id from memory and from the database. The break is
	 * needed because the list has just been changed.
	 */
	public void delContactInfoById(Long con_id){
		for (ContactInfo ci : contactInfos) {
			if(ci.getCon_id()-con_id==0){
				contactInfos.remove(ci);
				DbDao.getInstance().delContact(ci);
				break;
			}
		}
	}
	public void delContactInfoByUId(Long con_uid){
		for (ContactInfo ci : contactInfos) {
			if(ci.getCon_uid()!=null&&ci.getCon_uid()-con_uid==0){
				contactInfos.remove(ci);
				DbDao.getInstance().delContact(ci);
				break;
			}
		}
	}
	
	/**
	 * Fills memory only, with no database write; contactInfos must not be null.
	 */
	public void initContactInfos(List<ContactInfo> contactInfos) {
		synchronized (this.contactInfos) {
			this.contactInfos.clear();
			this.contactInfos.addAll(contactInfos);
		}
	}
	
	/**
	 * Same replace-by-con_id step as addContactInfo, except that here the save runs after the lock
	 * is released.
	 */
	public void addNewContactInfo(ContactInfo contactInfo){
		synchronized (contactInfos) {
			for (ContactInfo ci : contactInfos) {
				if (ci.getCon_id()-contactInfo.getCon_id()==0) {
					contactInfo.setId(ci.getId());//更新记录
					contactInfos.remove(ci);
					break;
				}
			}
			contactInfos.add(contactInfo);
		}
		DbDao.getInstance().saveContact(contactInfo);		
	}
	/**
	 * Stored row ids are copied onto the incoming contacts that have the same con_id, so that
	 * saveAllContacts updates those rows. Then the list contents are swapped for the incoming
	 * ones.
	 */
	public void setContactInfos(List<ContactInfo> contactInfos) {
		for (ContactInfo ci : this.contactInfos) {
			for (ContactInfo c2 : contactInfos) {
				if (ci.getCon_id()-c2.getCon_id()==0) {
					c2.setId(ci.getId());//更新记录
					break;
				}
			}
		}
		
		this.contactInfos.clear();
		this.contactInfos.addAll(contactInfos);
		DbDao.getInstance().saveAllContacts(contactInfos);
	}
	
	public void addContactInfo(ContactInfo contactInfo) {
		synchronized (contactInfos) {
			for (ContactInfo ci : contactInfos) {
				if (ci.getCon_id()-contactInfo.getCon_id()==0) {
					contactInfo.setId(ci.getId());//更新记录
					contactInfos.remove(ci);
					break;
				}
			}
			contactInfos.add(contactInfo);
			DbDao.getInstance().saveContact(contactInfo);	
		}
	}
	
	
	public List<MemberInfo> getGroupMemberInfos(Long groupCode) {
		return groupMemberInfos.get(groupCode);
	}
	
	public Map<Long, List<MemberInfo>> getGroupMemberInfos() {
		return groupMemberInfos;
	}

	
	
	/**
	 * Replaces the group's member list contents while keeping the same list object. A null code or
	 * a null list changes nothing.
	 */
	public void setGroupMemberInfo(Long groupCode, List<MemberInfo> groupMemberInfos) {
		if(groupCode!=null&&groupMemberInfos!=null){
			if(this.groupMemberInfos.get(groupCode)==null){
				this.groupMemberInfos.put(groupCode, new ArrayList<MemberInfo>());
			}
			this.groupMemberInfos.get(groupCode).clear();
			this.groupMemberInfos.get(groupCode).addAll(groupMemberInfos);
		}
	}
	
	/**
	 * Appends without checking for members already present, so calling it twice with the same list
	 * doubles the entries.
	 */
	public void addGroupMemberInfo(Long groupCode, List<MemberInfo> groupMemberInfos){
		synchronized (this.groupMemberInfos) {
			if(groupCode!=null&&groupMemberInfos!=null){
				if(this.groupMemberInfos.get(groupCode)==null){
					this.groupMemberInfos.put(groupCode, new ArrayList<MemberInfo>());
				}
				this.groupMemberInfos.get(groupCode).addAll(groupMemberInfos);
			}
		}
		
	}
	
	/**
	 * Replaces a member with the same employee code, keeping its stored id. Only memory changes
	 * here.
	 */
	public void addGroupMemberInfo(Long groupCode, MemberInfo groupMemberInfo){
		synchronized (groupMemberInfos) {
			if(groupMemberInfos.get(groupCode)==null){
				groupMemberInfos.put(groupCode, new ArrayList<MemberInfo>());
			}
			for (MemberInfo mi : groupMemberInfos.get(groupCode)) {
				if (mi.getEmp_code()-groupMemberInfo.getEmp_code()==0) {
					groupMemberInfo.setId(mi.getId());//更新记录
					groupMemberInfos.get(groupCode).remove(mi);
					break;
				}
			}
			groupMemberInfos.get(groupCode).add(groupMemberInfo);
		}
	}
	
	public List<DepartmentInfo> getDepartmentInfos() {
		return departmentInfos;
	}
	
	/**
	 * A parent code that is null or 0 marks a root department. The result is a new list sorted by
	 * DepartmentInfo's own ordering.
	 */
	public List<DepartmentInfo> getRootDepartmentInfos() {
		List<DepartmentInfo> rootList = new ArrayList<DepartmentInfo>();
		for (DepartmentInfo di : departmentInfos) {
			if(di.getParent_code()==null||di.getParent_code()==0){
				rootList.add(di);
			}
		}
		Collections.sort(rootList);
		return rootList;
	}
	
	/**
	 * Direct children only, in a new sorted list; parentId must not be null when any department
	 * has a parent.
	 */
	public List<DepartmentInfo> getNextDepartmentInfos(Long parentId) {
		List<DepartmentInfo> nextList = new ArrayList<DepartmentInfo>();
		for (DepartmentInfo di : departmentInfos) {
			if(di.getParent_code()!=null&&di.getParent_code()-parentId==0){
				nextList.add(di);
			}
		}
		Collections.sort(nextList);
		return nextList;
	}
	/**
	 * Sorts the shared list in place before returning it.
	 */
	public List<PersonGroupInfo> getPersonGroupInfos() {
		Collections.sort(groupInfos);
		return groupInfos;
	}

	/**
	 * Personal groups are searched before departments, so a code present in both resolves to the
	 * personal group.
	 */
	public GroupInfo getGroupInfo(Long dep_code) {
		GroupInfo gi = getPersonGroupInfo(dep_code);
		if(gi==null){
			gi = getDepartmentInfo(dep_code);
		}
		return gi;
	}
	public GroupInfo getPersonGroupInfo(Long dep_code) {
		for (GroupInfo gi : groupInfos) {
			if(dep_code-gi.getDep_code()==0){
				return gi;
			}
		}
		return null;
	}
	
	public void addPersonGroupInfo(PersonGroupInfo groupInfo){
		synchronized (groupInfos) {
			for (GroupInfo gi : groupInfos) {
				if (groupInfo.getDep_code()-gi.getDep_code()==0) {
					groupInfos.remove(gi);
					groupInfo.setId(gi.getId());//更新记录
					break;
				}
			}
			groupInfos.add(groupInfo);
			DbDao.getInstance().savePersonGroup(groupInfo);
		}
	}
	/**
	 * Removes the first member with this uid, lowers the group's member count by one and deletes
	 * the member row. It returns straight after the remove, so the loop never continues over the
	 * changed list.
	 */
	public void exitGroup(Long groupid, Long uid) {
		List<MemberInfo> members = groupMemberInfos.get(groupid);
		if(members!=null){
			for (MemberInfo m : members) {
				if(m.getEmp_uid()-uid==0){
					GroupInfo group = getGroupInfo(groupid);
					if(group!=null){
						group.setEmp_count(group.getEmp_count()-1);
					}
					DbDao.getInstance().delMember(m);
					members.remove(m);
					return;
				}
			}
		}		
	}
	/**
	 * A department is removed only when no personal group had this code.
	 */
	public void delGroupInfo(Long groupid) {
		if(!delPersonGroupInfo(groupid)){
			delDepartmentInfo(groupid);
		}
	}
	
	public void delAllDepartment(){
		departmentInfos.clear();
		DbDao.getInstance().delAllDepartment();
	}
	/**
	 * Empties the whole member map, which also holds department members, and deletes every member
	 * row.
	 */
	public void delAllPersonGroup(){
		groupInfos.clear();
		DbDao.getInstance().delAllPersonGroup();
		groupMemberInfos.clear();
		DbDao.getInstance().delAllMember();
	}
	/**
	 * Removes the group, its member rows and its member list entry, and returns true on the first
	 * match.
	 */
	private boolean delPersonGroupInfo(Long groupid) {
		for (PersonGroupInfo gi : groupInfos) {
			if(groupid-gi.getDep_code()==0){
				groupInfos.remove(gi);
				DbDao.getInstance().delPersonGroup(gi);
				DbDao.getInstance().delMember(groupid);
				groupMemberInfos.remove(groupid);
				return true;
			}
		}
		return false;
	}
	private boolean delDepartmentInfo(Long groupid) {
		synchronized (departmentInfos) {
			for (DepartmentInfo gi : departmentInfos) {
				if(groupid-gi.getDep_code()==0){
					departmentInfos.remove(gi);
					DbDao.getInstance().delDepartmentInfo(gi);
					return true;
				}
			}
		}
		return false;
	}
	public DepartmentInfo getDepartmentInfo(Long dep_code) {
		synchronized (departmentInfos) {
			for (DepartmentInfo gi : departmentInfos) {
				if(dep_code-gi.getDep_code()==0){
					return gi;
				}
			}
		}
		
		return null;
	}
	public void addDepartmentInfo(DepartmentInfo department){
		synchronized (departmentInfos) {
			for (GroupInfo gi : departmentInfos) {
				if (department.getDep_code()-gi.getDep_code()==0) {
					department.setId(gi.getId());//更新记录
					departmentInfos.remove(gi);
					break;
				}
			}
			departmentInfos.add(department);
		}
		DbDao.getInstance().saveDepartment(department);
	}
	/**
	 * Stored ids are copied onto incoming departments with the same code so that saveAllDepartment
	 * updates those rows, and the list is replaced under its lock.
	 */
	public void setDepartmentInfos(List<DepartmentInfo> departments) {
		synchronized (departmentInfos) {
			for (DepartmentInfo di : departmentInfos) {
				for (DepartmentInfo gInfo : departments) {
					if (gInfo.getDep_code()-di.getDep_code()==0) {
						gInfo.setId(di.getId());//更新记录
						break;
					}
				}
			}
			departmentInfos.clear();
			departmentInfos.addAll(departments);
		}
	
		DbDao.getInstance().saveAllDepartment(departments);
	}	
	public void initDepartmentInfos(List<DepartmentInfo> departments) {
		synchronized (departmentInfos) {
			departmentInfos.clear();
			departmentInfos.addAll(departments);
		}
		
	}
	public void initPersonGroupInfos(List<PersonGroupInfo> groupInfos) {
		synchronized (this.groupInfos) {
			this.groupInfos.clear();
			this.groupInfos.addAll(groupInfos);
		}
		
	}
	public void setPersonGroupInfos(List<PersonGroupInfo> groupInfos) {
		for (PersonGroupInfo pi : this.groupInfos) {
			for (PersonGroupInfo pInfo : groupInfos) {
				if (pInfo.getDep_code()-pi.getDep_code()==0) {
					pInfo.setId(pi.getId());//更新记录
					break;
				}
			}
		}
		this.groupInfos.clear();
		this.groupInfos.addAll(groupInfos);
		DbDao.getInstance().saveAllPersonGroup(groupInfos);
	}


	public EnterpriseInfo getEnterpriseInfo() {
		return enterpriseInfo;
	}

	public void initEnterpriseInfo(EnterpriseInfo enterpriseInfo) {
		this.enterpriseInfo = enterpriseInfo;
	}
	/**
	 * The id of the current record is copied onto the new one before it is stored and saveEnt is
	 * called.
	 */
	public void setEnterpriseInfo(EnterpriseInfo enterpriseInfo) {
		if(this.enterpriseInfo!=null){
			enterpriseInfo.setId(this.enterpriseInfo.getId());//更新记录
		}
		this.enterpriseInfo = enterpriseInfo;
		DbDao.getInstance().saveEnt();
	}

	public AppAccountInfo getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(AppAccountInfo appInfo) {
		this.appInfo = appInfo;
	}

	/**
	 * Loads the logged-in user from DbDao on first use. If the database returns null, the load is
	 * tried again on the next call.
	 */
	public AccountInfo getUser() {
		if(user==null){
			user = DbDao.getInstance().getLogonUser();
		}
		return user;
	}

	public void setUser(AccountInfo user) {
		this.user = user;
	}

	public String getLogonCenterAddr() {
		return logonCenterAddr;
	}

	public void setLogonCenterAddr(String logonCenterAddr) {
		this.logonCenterAddr = logonCenterAddr;
	}

	public String getAppCenterAddr() {
		return appCenterAddr;
	}

	public void setAppCenterAddr(String appCenterAddr) {
		this.appCenterAddr = appCenterAddr;
	}
	/**
	 * Replaces the fallback screen size with the real pixel size taken from the context's display
	 * metrics.
	 */
	public void init(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();		
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;		
	}
	public int getScreenWidth() {
		return screenWidth;
	}
	public int getScreenHeight() {
		return screenHeight;
	}
}
