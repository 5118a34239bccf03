package net.galvelix.service;

import java.util.Set;

import net.galvelix.service.api.UserCenter;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.constants.EB_GROUP_TYPE;
import net.galvelix.service.constants.EB_STATE_CODE;
import net.galvelix.service.entity.CallInfo;
import net.galvelix.service.entity.ContactInfo;
import net.galvelix.service.entity.EnterpriseInfo;
import net.galvelix.service.entity.MemberInfo;
import net.galvelix.service.entity.PersonGroupInfo;
import net.galvelix.service.listener.AddToPersonGroupListener;
import net.galvelix.service.listener.DelContactListener;
import net.galvelix.service.listener.DelGroupListener;
import net.galvelix.service.listener.DelMemberListener;
import net.galvelix.service.listener.EditContactListener;
import net.galvelix.service.listener.EditEntListener;
import net.galvelix.service.listener.EditGroupListener;
import net.galvelix.service.listener.EditInfoListener;
import net.galvelix.service.listener.EditMemberListener;
import net.galvelix.service.listener.FnavArgsListener;
import net.galvelix.service.listener.LoadContactListener;
import net.galvelix.service.listener.LoadEnterpriseListener;
import net.galvelix.service.listener.LoadFnavListener;
import net.galvelix.service.listener.LoadGroupListener;
import net.galvelix.service.listener.LoadMemberListener;
import net.galvelix.service.listener.QueryUserListener;
import net.galvelix.service.listener.RegisterListener;
import net.galvelix.service.listener.SearchMemberListener;
import net.galvelix.service.listener.SetHeadListener;

/**
 * Static entry points over the UserCenter singleton. Nearly every method first calls
 * checkNetwork(). A true result is reported through listener.onFailure as EB_STATE_SENDFAILURE and
 * nothing is sent. On that path listener must not be null, even in methods whose later branches
 * test it for null.
 */
public class EntboostUM {
	/**
	 * 加载指定账号的默认名片
	 * 
	 * @param q_account_info
	 *            待加载的账号
	 * @param listener
	 *            结果通知接口
	 */
	public static void loadDafaultCardInfo(String q_account_info, QueryUserListener listener) {
		// There is no network check here, unlike most methods; the call goes straight to
		// UserCenter.
		UserCenter.getInstance().loadDafaultCardInfo(q_account_info, listener);
	}

	/**
	 * 将联系人添加个人群组
	 * 
	 * @param dep_codes
	 *            待添加的人员群组
	 * @param emp_uid
	 *            待添加的联系人ID
	 * @param listener
	 *            结果通知接口
	 */
	public static void addToPersonGroup(Set<Long> dep_codes, Long emp_uid, AddToPersonGroupListener listener) {
		// Each element of dep_codes becomes its own request with the same listener, so the
		// listener can be called once per group. An empty set sends nothing and never calls the
		// listener.
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}

		for (Long dep_code : dep_codes) {
			UserCenter.getInstance().addToPersonGroup(dep_code, emp_uid, null, "", listener);
		}
	}

	/**
	 * 将联系人添加个人群组
	 * 
	 * @param dep_code
	 *            待添加的人员群组
	 * @param emp_uids
	 *            待添加的联系人ID
	 * @param listener
	 *            结果通知接口
	 */
	public static void addToPersonGroup(Long dep_code, Set<Long> emp_uids, AddToPersonGroupListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}

		// Same fan-out as the overload above: one request per uid, all reporting to one listener,
		// and no callback at all for an empty set.
		for (Long emp_uid : emp_uids) {
			UserCenter.getInstance().addToPersonGroup(dep_code, emp_uid, null, "", listener);
		}
	}

	/**
	 * 获取功能菜单节点_接口
	 * 
	 * @param url
	 *            请求参数
	 * @param listener
	 *            结果通知接口
	 */
	public static void fnavArgs(String url, FnavArgsListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().fnavArgs(url, listener);
	}

	/**
	 * 用关键字查找用户
	 * 
	 * @param search_key
	 *            关键字
	 * @param listener
	 *            结果通知接口
	 */

	public static void searchMember(String search_key, SearchMemberListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().searchMember(search_key, listener);
	}

	/**
	 * 获取功能菜单节点
	 * 
	 * @param func_id
	 *            请求参数
	 * @param listener
	 *            UI界面通知接口
	 */
	public static void loadFnav(Long func_id, LoadFnavListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().loadFnav(func_id, listener);
	}

	/**
	 * 加载群组下的用户
	 * 
	 * @param groupId
	 *            群组id
	 * @param listener
	 *            UI界面通知接口
	 */
	public static void loadMembers(Long groupId, LoadMemberListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().loadMembers(groupId, listener);
	}

	/**
	 * 通过emp_code 获取成员
	 * 
	 * @param empcode
	 *            成员编号
	 * @param listener
	 *            UI界面通知接口
	 */
	public static void loadMemberByCode(Long empcode, LoadMemberListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().loadMemberByCode(empcode, listener);
	}

	/**
	 * 加载群组下的用户
	 * 
	 * @param groupId
	 *            群组id
	 * @param listener
	 *            UI界面通知接口
	 */
	public static void loadServiceMembers(Long groupId, LoadMemberListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().loadServiceMembers(groupId, listener);
	}

	/**
	 * 加载群组信息
	 * 
	 * @param listener
	 *            UI界面通知接口
	 */
	public static void loadGroup(LoadGroupListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().loadGroup(listener);
	}

	/**
	 * 加载联系人
	 * 
	 * @param listener
	 *            结果通知接口
	 */
	public static void loadContact(LoadContactListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().loadContact(listener);
	}

	/**
	 * 设置头像
	 * 
	 * @param res_id
	 *            头像资源ID
	 * @param emp_code
	 * @param listener
	 */
	public static void setUserHead(Long res_id, Long emp_code, SetHeadListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().setUserHead(res_id, emp_code, listener);
	}
	/**
	 * 设置头像
	 * 
	 * @param res_id
	 * @param listener
	 */
	public static void setUserHead(Long res_id, SetHeadListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}

		// The head is set on the default card. Without one the call fails before any request is
		// made.
		MemberInfo member = EntboostCache.getMyDefaultMember();
		if (member == null) {
			listener.onFailure("用户还未设置默认名片");
			return;
		}

		UserCenter.getInstance().setUserHead(res_id, member.getEmp_code(), listener);
	}
	/**
	 * 邮箱帐号 注册接口
	 * 
	 * @param email
	 *            用户注册邮箱账号
	 * @param sPwd
	 * @param listener
	 */
	public static void emailRegister(String email, String sPwd, RegisterListener listener) {
		// This overload skips the network check that the four-argument emailRegister performs.
		UserCenter.getInstance().register(email, sPwd, null, null, listener);
	}

	/**
	 * 编辑简介
	 * 
	 * @param sNewDescription
	 * @param listener
	 */
	public static void setDescription(String sNewDescription, EditInfoListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().setDescription(sNewDescription, listener);
	}

	/**
	 * 编辑个人信息 接口
	 * 
	 * @param sNewUserName
	 * @param sNewDescription
	 * @param listener
	 */
	public static void editUserInfo(String sNewUserName, String sNewDescription, EditInfoListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().updatePersonInfo(sNewUserName, sNewDescription, listener);
	}

	/**
	 * 编辑用户名接口
	 * 
	 * @param sNewUserName
	 * @param listener
	 */
	public static void changeUserName(String sNewUserName, EditInfoListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().changeUserName(sNewUserName, listener);
	}

	/**
	 * 修改设置密码 接口
	 * 
	 * @param sNewPassword
	 * @param oldPassword
	 * @param listener
	 */
	public static void changePassword(String sNewPassword, String oldPassword, EditInfoListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().changePassword(sNewPassword, oldPassword, listener);
	}

	/**
	 * 设置默认名片接口
	 * 
	 * @param newDefaultMemberCode
	 *            默认名片编码
	 * @param listener
	 */
	public static void setMyDefaultMemberCode(Long newDefaultMemberCode, EditInfoListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().setMyDefaultMemberCode(newDefaultMemberCode, listener);
	}

	/**
	 * 添加个人联系人
	 * 
	 * @param con_uid
	 *            联系人 （User ID）
	 * @param name
	 *            联系人姓名
	 * @param desc
	 *            联系人描述
	 * @param groupid
	 *            新联系人所属分组
	 * @param listener
	 */
	public static void addContact(Long con_uid, String name, String desc, Long groupid, EditContactListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}

		// Only the local contact cache is checked. A contact not yet in it is not reported as a
		// duplicate, and a found one fails without any request.
		ContactInfo ct = EbCache.getInstance().getSysDataCache().getContactInfo(con_uid);
		if (ct != null) {
			if (listener != null) {
				listener.onFailure("添加的联系人已经存在！");
			}
			return;
		}

		UserCenter.getInstance().addOrUpdateContact(null, groupid, con_uid, null, name, null, null, null, desc, null, null, null, null, null, listener);
	}

	/**
	 * 是否是联系人
	 * 
	 * @param member
	 * @return
	 */
	public static boolean isContactMember(MemberInfo member) {
		// Answers from the local cache only, with no request; member must not be null.
		ContactInfo ct = EbCache.getInstance().getSysDataCache().getContactInfo(member.getEmp_uid());
		if (ct != null) {
			return true;
		} else {
			return false;
		}
	}

	/***
	 * 添加个人联系人分组
	 * 
	 * @param groupname
	 *            分组名称
	 * @param listener
	 */
	public static void addContactGroup(String groupname, EditGroupListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().addOrUpdateUG(null, groupname, listener);
	}

	/**
	 * 编辑个人联系人分组
	 * 
	 * @param ugid
	 *            分组编码
	 * @param groupname
	 *            分组名称
	 * @param listener
	 */
	public static void editContactGroup(Long ugid, String groupname, EditGroupListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().addOrUpdateUG(ugid, groupname, listener);
	}

	/**
	 * 删除联系人分组
	 * 
	 * @param ugid
	 *            分组编号
	 * @param listener
	 */
	public static void delContactGroup(Long ugid, DelGroupListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().delUG(ugid, listener);
	}

	/**
	 * 添加联系人
	 * 
	 * @param member
	 *            联系人信息 （MemberInfo）
	 * @param addReason
	 * @param listener
	 */
	public static void addContact(MemberInfo member, String addReason, EditContactListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		// A null member returns quietly: no request is sent and the listener is never called.
		if (member != null) {
			// The contact is filed under group 0L, and addReason goes in the same position that
			// addContact(Long, ...) uses for desc.
			UserCenter.getInstance().addOrUpdateContact(null, 0L, member.getEmp_uid(), member.getEmp_account(), member.getUsername(), null, member.getEmail(), member.getAddress(), addReason, null,
					member.getJob_title(), member.getFax(), member.getWork_phone(), null, listener);
		}
	}

	/**
	 * 添加联系人 我联系的人（个人联系人列表）
	 * 
	 * @param call
	 *            （CallInfo）
	 * @param listener
	 */
	public static void addContact(CallInfo call, EditContactListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}

		// The duplicate check keys the cache by the call's account string, while addContact(Long,
		// ...) keys it by user id. getCardInfo() must not return null here, or the request below
		// throws.
		ContactInfo ct = EbCache.getInstance().getSysDataCache().getContactInfo(call.getCallTo_account());
		if (ct != null) {
			if (listener != null) {
				listener.onFailure("添加的联系人已经存在！");
			}
			return;
		}

		// The contact is filed under group 0L. The card's getEn() value fills the company position
		// and getTel() the tel position of addOrUpdateContact.
		UserCenter.getInstance().addOrUpdateContact(null, 0L, call.getCallTo(), call.getCallTo_account(), call.getCardInfo().getNa(), null, call.getCardInfo().getEm(), null, null, call.getCardInfo()
				.getEn(), null, null, call.getCardInfo().getTel(), null, listener);
	}

	/**
	 * 编辑联系人
	 * 
	 * @param con_id
	 *            联系人编号
	 * @param contact
	 *            电话号码等联系方式
	 * @param name
	 * @param description
	 * @param listener
	 */
	public static void editContact(Long con_id, String contact, String name, String description, EditContactListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}

		// Passes con_id with a null group and uid, while the add paths pass a null con_id.
		UserCenter.getInstance().addOrUpdateContact(con_id, null, null, contact, name, null, null, null, description, null, null, null, null, null, listener);
	}

	/**
	 * 移至另一个分组（修改一个联系人所属分组）
	 * 
	 * @param con_id
	 *            联系人编号
	 * @param ugid
	 *            新的用户组id
	 * @param listener
	 */
	public static void moveContact(Long con_id, Long ugid, EditContactListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}

		// Only con_id and the new ugid are passed; every other contact field is null.
		UserCenter.getInstance().addOrUpdateContact(con_id, ugid, null, null, null, null, null, null, null, null, null, null, null, null, listener);
	}

	/**
	 * 删除个人联系人
	 * 
	 * @param con_id
	 *            联系人编号
	 * @param listener
	 */
	public static void delContact(Long con_id, DelContactListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().delContact(con_id, null, 0, listener);
	}

	/**
	 * 邮箱帐号 注册接口
	 * 
	 * @param email
	 *            用户注册邮箱账号
	 * @param sPwd
	 * @param sEnterpriseName
	 *            企业名称
	 * @param listener
	 */
	public static void emailRegister(String email, String sPwd, String sEnterpriseName, RegisterListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}

		UserCenter.getInstance().register(email, sPwd, null, sEnterpriseName, listener);
	}

	/**
	 * 获取企业
	 * 
	 * @param listener
	 *            UI界面通知接口
	 */
	public static void loadEnterprise(LoadEnterpriseListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().loadEnterprise(listener);
	}

	/**
	 * 添加个人群组
	 * 
	 * @param group
	 *            群组信息
	 * @param listener
	 */
	public static void addPersonGroup(PersonGroupInfo group, EditGroupListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().addOrUpdatePersonGroup(group, listener);
	}

	/**
	 * 删除个人群组
	 * 
	 * @param dep_id
	 *            群组id
	 * @param listener
	 */
	public static void delPersonGroup(Long dep_id, DelGroupListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().delGroup(dep_id, listener);
	}

	/**
	 * 编辑企业信息
	 * 
	 * @param phone
	 *            电话号码
	 * @param fax
	 *            传真
	 * @param email
	 *            邮箱
	 * @param url
	 *            网址
	 * @param address
	 *            地址
	 * @param description
	 *            备注
	 * @param listener
	 */
	public static void updateEnterprise(String phone, String fax, String email, String url, String address, String description, EditEntListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}

		// Enterprise code and name are taken from the cached EnterpriseInfo, so this call cannot
		// change the name. If no enterprise is cached, it fails locally without a request.
		EnterpriseInfo enterprise = EbCache.getInstance().getSysDataCache().getEnterpriseInfo();
		if (enterprise == null) {
			if (listener != null) {
				listener.onFailure("当前用户没有加载企业信息，无法修改企业信息！");
			}
			return;
		}

		UserCenter.getInstance().updateEnterprise(enterprise.getEnt_code(), enterprise.getEnt_name(), phone, fax, email, url, address, description, listener);

	}

	/**
	 * 添加企业部门
	 * 
	 * @param dep_name
	 *            部门名字
	 * @param parent_code
	 *            父部门id
	 * @param phone
	 *            电话号码
	 * @param fax
	 *            传真
	 * @param email
	 *            邮箱
	 * @param url
	 *            网址
	 * @param address
	 *            地址
	 * @param description
	 *            备注
	 * @param listener
	 */
	public static void addDepartment(String dep_name, Long parent_code, String phone, String fax, String email, String url, String address, String description, EditGroupListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		EnterpriseInfo enterprise = EbCache.getInstance().getSysDataCache().getEnterpriseInfo();
		// 0L stays only as a default; addOrUpdateGroup is reached only after it is replaced by the
		// cached enterprise code.
		Long ent_code = 0L;

		if (enterprise != null) {
			ent_code = enterprise.getEnt_code();
			// Passes 0L as the second argument, where editDepartment passes dep_id into the same
			// call.
			UserCenter.getInstance().addOrUpdateGroup(ent_code, 0L, dep_name, parent_code, phone, fax, email, url, address, description, EB_GROUP_TYPE.EB_GROUP_TYPE_DEPARTMENT.getValue(), listener);
		} else {
			if (listener != null) {
				listener.onFailure("当前用户没有加载企业信息，无法添加企业用户！");
			}
		}

	}

	/**
	 * 修改企业部门
	 * 
	 * @param dep_id
	 *            部门id
	 * @param dep_name
	 *            部门名字(可以为空)
	 * @param parent_code
	 *            父部门id(可以为空)
	 * @param phone
	 *            电话号码 (可以为空)
	 * @param fax
	 *            传真 (可以为空)
	 * @param email
	 *            邮箱 (可以为空)
	 * @param url
	 *            网址 (可以为空)
	 * @param address
	 *            地址 (可以为空)
	 * @param description
	 *            备注 (可以为空)
	 * @param listener
	 */
	public static void editDepartment(Long dep_id, String dep_name, Long parent_code, String phone, String fax, String email, String url, String address, String description, EditGroupListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		EnterpriseInfo enterprise = EbCache.getInstance().getSysDataCache().getEnterpriseInfo();
		Long ent_code = 0L;

		if (enterprise != null) {
			ent_code = enterprise.getEnt_code();
			// Same call as addDepartment, differing only in passing dep_id instead of 0L.
			UserCenter.getInstance().addOrUpdateGroup(ent_code, dep_id, dep_name, parent_code, phone, fax, email, url, address, description, EB_GROUP_TYPE.EB_GROUP_TYPE_DEPARTMENT.getValue(), listener);
		} else {
			if (listener != null) {
				listener.onFailure("当前用户没有加载企业信息，无法编辑企业用户！");
			}
		}

	}

	/**
	 * 删除部门
	 * 
	 * @param dep_id
	 *            部门id
	 * @param listener
	 */
	public static void delDepartment(Long dep_id, DelGroupListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		// Departments are removed through the same delGroup call that delPersonGroup uses.
		UserCenter.getInstance().delGroup(dep_id, listener);
	}

	/**
	 * 编辑联系人的完整信息
	 * 
	 * @param con_id
	 * @param contact
	 * @param name
	 * @param phone
	 * @param email
	 * @param address
	 * @param description
	 * @param company
	 * @param job_title
	 * @param fax
	 * @param tel
	 * @param url
	 * @param listener
	 */
	public static void editContact(Long con_id, String contact, String name, Long phone, String email, String address, String description, String company, String job_title, String fax, String tel,
			String url, EditContactListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().addOrUpdateContact(con_id, null, null, contact, name, phone, email, address, description, company, job_title, fax, tel, url, listener);
	}

	/**
	 * 添加员工
	 * 
	 * @param dep_code
	 *            群组id
	 * @param emp_account
	 *            账号
	 * @param username
	 *            用户名
	 * @param listener
	 */
	public static void addEmployer(Long dep_code, String emp_account, String username, EditMemberListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		// Passes null for emp_code, where editEmployer and moveEmployer pass an existing emp_code
		// to the same call.
		UserCenter.getInstance().addOrUpdateMember(dep_code, null, null, emp_account, username, null, null, null, null, null, null, null, null, null, null, 0, null, listener);
	}

	/**
	 * 修改员工信息
	 * 
	 * @param dep_code
	 *            群组id
	 * @param emp_code
	 *            员工编号
	 * @param username
	 *            用户名
	 * @param gender
	 *            性别
	 * @param birthday
	 *            生日
	 * @param job_title
	 *            职位
	 * @param job_position
	 *            级别
	 * @param cell_phone
	 *            电话
	 * @param fax
	 *            传真
	 * @param work_phone
	 *            电话号码
	 * @param email
	 * @param address
	 * @param description
	 * @param manager_level
	 * @param listener
	 */
	public static void editEmployer(Long dep_code, Long emp_code, String username, Integer gender, Integer birthday, String job_title, Integer job_position, String cell_phone, String fax,
			String work_phone, String email, String address, String description, Integer manager_level, EditMemberListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}

		UserCenter.getInstance().addOrUpdateMember(dep_code, emp_code, null, null, username, gender, birthday, job_title, job_position, cell_phone, fax, work_phone, email, address, description, 0,
				manager_level, listener);
	}

	/**
	 * 修改员工的群组归属信息
	 * 
	 * @param dep_code
	 *            群组id
	 * @param emp_code
	 *            员工id
	 * @param listener
	 */
	public static void moveEmployer(Long dep_code, Long emp_code, EditMemberListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		// Only dep_code and emp_code are given; every other member field is passed as null.
		UserCenter.getInstance().addOrUpdateMember(dep_code, emp_code, null, null, null, null, null, null, null, null, null, null, null, null, null, 0, null, listener);
	}

	/**
	 * 删除群组的员工信息
	 * 
	 * @param member
	 * @param listener
	 */
	public static void delGroupMember(MemberInfo member, DelMemberListener listener) {
		if (UserCenter.getInstance().checkNetwork()) {
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		UserCenter.getInstance().delMember(member, false, listener);
	}

}
