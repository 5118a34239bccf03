/*
 * Runs the logged-on user's profile, contact, group, enterprise and member requests on the user
 * manager at the user's address, updates SysDataCache and the local database from each OK reply,
 * and then tells the caller's listener. Without a cached user most methods report NOT_LOGON and
 * send nothing; the refresh methods without a listener return quietly or only log. UMCallBack
 * turns a reply or an error into at most one ok or error call. ListCallBack gathers list items,
 * and EntLoadCallBack gathers enterprise, group and member pushes, until the closing reply.
 * register and loadServiceMembers first ask the logon centre which user manager to use.
 */
package net.galvelix.service.api;

import com.entboost.utils.MD5;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import net.galvelix.eb.api.EBClient;
import net.galvelix.eb.api.EBUserManager;
import net.galvelix.eb.callback.EBCallBack;
import net.galvelix.eb.constants.EB_CALL_SIGN;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.SysDataCache;
import net.galvelix.service.constants.EB_GROUP_TYPE;
import net.galvelix.service.constants.EB_STATE_CODE;
import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.entity.AppAccountInfo;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.service.entity.ContactGroup;
import net.galvelix.service.entity.ContactInfo;
import net.galvelix.service.entity.DepartmentInfo;
import net.galvelix.service.entity.EnterpriseInfo;
import net.galvelix.service.entity.FuncInfo;
import net.galvelix.service.entity.GroupInfo;
import net.galvelix.service.entity.MemberInfo;
import net.galvelix.service.entity.PersonGroupInfo;
import net.galvelix.service.entity.Resource;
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
import net.galvelix.service.localdatabase.DbDao;
import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.EntityUtils;
import net.galvelix.sotp.entity.Response;
import net.galvelix.utils.CallBackUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户中心：用户资料、联系人、群组（部门）、企业与成员的服务端操作。
 * Every request goes to the logged-on user's UM server with the user's uid and online key; on
 * the reply the caches (and through them the local database) are updated, then the listener is
 * told. A reply code other than EB_STATE_OK reaches the listener as onFailure(message).
 */
public class UserCenter extends BasicService {

	/**
	 * Failure text given to a listener when getUser() returns null; no request is sent in that
	 * case.
	 */
	private static final String NOT_LOGON = "用户还未登录！";

	/**
	 * Created when the class loads; the private constructor keeps it the only instance.
	 */
	private static UserCenter mInstance = new UserCenter();

	private UserCenter() {
	}

	public static UserCenter getInstance() {
		return mInstance;
	}

	/**
	 * A reply callback: an OK reply goes to ok(res), anything else to error(message), and each
	 * request finishes only once.
	 */
	private static abstract class UMCallBack extends EBCallBack {
		/**
		 * Set by the first finish(). A success and a failure for the same request, in either
		 * order, therefore reach ok or error only once.
		 */
		private boolean done;

		abstract void ok(Response res);

		abstract void error(String err);

		/**
		 * Synchronized because the two outcomes can arrive on different threads, as ListCallBack
		 * ends on the main thread. Only the first caller gets true.
		 */
		private synchronized boolean finish() {
			if (done) return false;
			done = true;
			return true;
		}

		/**
		 * Left package-visible so ListCallBack can deliver the closing reply from the main thread
		 * without passing through success again.
		 */
		void end(Response res) {
			if (finish()) ok(res);
		}

		@Override
		public void success(Response res) {
			// Only EB_STATE_OK counts as success. Any other code is turned into its message and
			// goes through failure, so error() receives that text once.
			if (res.getCode() == EB_STATE_CODE.EB_STATE_OK.getValue()) {
				end(res);
			} else {
				failure(EB_STATE_CODE.getMessage(res.getCode()));
			}
		}

		@Override
		public void failure(String err) {
			// Also called directly for connection errors and time-outs. After an outcome has been
			// delivered it does nothing.
			if (finish()) error(err);
		}
	}

	/**
	 * eb_ab_load, eb_ug_load, eb_fnav_load: one OK reply per item (it carries the item's id
	 * field), then one OK reply without it that ends the list. EBClient hands OK replies of these
	 * signs to receiveTemp on the network thread, so the end is passed on to the main thread.
	 */
	private static abstract class ListCallBack<T> extends UMCallBack {
		private final Class<T> clazz;
		/**
		 * Pv that only item replies carry; the reply without it closes the list.
		 */
		private final String idField;
		/**
		 * Vector because receiveTemp adds items on the network thread while ok copies them on the
		 * main thread.
		 */
		private final List<T> items = new Vector<T>();

		ListCallBack(Class<T> clazz, String idField) {
			this.clazz = clazz;
			this.idField = idField;
		}

		abstract void onList(List<T> list);

		@Override
		void ok(Response res) {
			// The listener gets a copy, so later changes to items do not show in the list it was
			// handed.
			onList(new ArrayList<T>(items));
		}

		@Override
		public void receiveTemp(final Response res) {
			// Each item reply is parsed at once. For example, an eb_ug_load reply carrying ugid 5
			// becomes one ContactGroup, and the OK reply without a ugid ends the list.
			if (hasPv(res, idField)) {
				items.add(EntityUtils.getObject(res, clazz));
			} else {
				// end runs on the main thread, so onList and the listeners can touch the UI and
				// the caches there. Every item received before the post is already in the Vector.
				EbCache.getInstance().getHandler().post(new Runnable() {
					@Override
					public void run() {
						// as UIHandler does for replies, so EBClient drops the callback later
						String key = CallBackUtils.getCallBackKey(res);
						// A reply that yields no callback key records nothing, but the list is
						// still delivered.
						if (key != null) EbCache.getInstance().getTempCache().getCallBackTimes().put(key, System.currentTimeMillis());
						end(res);
					}
				});
			}
		}
	}

	/**
	 * eb_ent_load: the enterprise (FENT_INFO), groups (FDEP_INFO) and members (FEMP_INFO) arrive
	 * through receiveTemp with the request's Cid; the ENT_LOAD reply ends them.
	 */
	private static abstract class EntLoadCallBack extends UMCallBack {
		/**
		 * volatile because receiveTemp writes it on the network thread and ok reads it later. It
		 * stays null when no FENT_INFO push came.
		 */
		volatile EnterpriseInfo enterprise;
		/**
		 * These three lists fill in push arrival order. They are Vectors for the same cross-thread
		 * reason as in ListCallBack.
		 */
		final List<DepartmentInfo> departments = new Vector<DepartmentInfo>();
		final List<PersonGroupInfo> groups = new Vector<PersonGroupInfo>();
		final List<MemberInfo> members = new Vector<MemberInfo>();

		@Override
		public void receiveTemp(Response res) {
			// Pushes of other signs that arrive under the same Cid are ignored.
			String sign = res.getParam(SOTPConstants.SIGN);
			if (EB_CALL_SIGN.EB_SIGN_FENT_INFO.equalsSign(sign)) {
				enterprise = EntityUtils.getObject(res, EnterpriseInfo.class);
			} else if (EB_CALL_SIGN.EB_SIGN_FDEP_INFO.equalsSign(sign)) {
				// toGroup picks the list from the push's type Pv.
				GroupInfo group = toGroup(res);
				if (group instanceof PersonGroupInfo) {
					groups.add((PersonGroupInfo) group);
				} else {
					departments.add((DepartmentInfo) group);
				}
			} else if (EB_CALL_SIGN.EB_SIGN_FEMP_INFO.equalsSign(sign)) {
				members.add(EntityUtils.getObject(res, MemberInfo.class));
			}
		}

		/** Puts the enterprise, the departments and, with personal, the personal groups into the cache. */
		void storeGroups(boolean personal) {
			SysDataCache sdc = EbCache.getInstance().getSysDataCache();
			// A load without an enterprise push keeps the cached enterprise. The department list,
			// by contrast, is always replaced, even by an empty one.
			if (enterprise != null) sdc.setEnterpriseInfo(enterprise);
			sdc.setDepartmentInfos(new ArrayList<DepartmentInfo>(departments));
			// With personal false the cached personal groups stay untouched; loadEnterprise relies
			// on this.
			if (personal) sdc.setPersonGroupInfos(new ArrayList<PersonGroupInfo>(groups));
		}
	}

	/** True when the reply has the Pv (named with '_' or '-'). */
	private static boolean hasPv(Response res, String name) {
		return pv(res, name) != null;
	}

	/**
	 * Tries the name as given, then with each '_' turned into '-'. For example, "con_id" also
	 * finds a Pv named "con-id"; a name without '_' is simply looked up twice.
	 */
	private static Object pv(Response res, String name) {
		Object v = CallBackUtils.getPvValue(res, name);
		return v != null ? v : CallBackUtils.getPvValue(res, name.replace('_', '-'));
	}

	/**
	 * Accepts any Number, or a string of digits only. For example "123" gives 123L, while "-5", ""
	 * and "12a" give null, because StringUtils.isNumeric rejects signs and empty text.
	 */
	private static Long longPv(Response res, String name) {
		Object v = pv(res, name);
		if (v instanceof Number) return ((Number) v).longValue();
		if (v != null && StringUtils.isNumeric(v.toString())) return Long.valueOf(v.toString());
		return null;
	}

	/**
	 * A group from a reply: personal groups and discussion groups (EB_GROUP_TYPE_GROUP/TEMP) are
	 * PersonGroupInfo, departments and project groups DepartmentInfo.
	 */
	private static GroupInfo toGroup(Response res) {
		// Only a numeric type counts, so a missing or text type falls through to DepartmentInfo.
		Object type = CallBackUtils.getPvValue(res, "type");
		if (type instanceof Number && (((Number) type).intValue() == EB_GROUP_TYPE.EB_GROUP_TYPE_GROUP.getValue()
				|| ((Number) type).intValue() == EB_GROUP_TYPE.EB_GROUP_TYPE_TEMP.getValue())) {
			return EntityUtils.getObject(res, PersonGroupInfo.class);
		}
		return EntityUtils.getObject(res, DepartmentInfo.class);
	}

	/** A contact without a group gets ugid 0, as SysDataCache compares ugids by value. */
	private static void ungrouped(List<ContactInfo> contacts) {
		// Changes the given objects in place; contacts that already have a ugid are left as they
		// are.
		for (ContactInfo ci : contacts) {
			if (ci.getUgid() == null) ci.setUgid(0L);
		}
	}

	/** Puts a group into the cache (and the local database). */
	private void storeGroup(GroupInfo group) {
		// Follows the class toGroup chose, so the group is added to the personal-group list or to
		// the department list.
		if (group instanceof PersonGroupInfo) {
			getSysDataCache().addPersonGroupInfo((PersonGroupInfo) group);
		} else {
			getSysDataCache().addDepartmentInfo((DepartmentInfo) group);
		}
	}

	/** Adds or replaces a member (by emp_code) in its group's list and saves it. */
	private void storeMember(MemberInfo member) {
		// Both keys are needed: dep_code picks the group's list and emp_code the entry to replace.
		// A member lacking either is neither cached nor saved.
		if (member.getDep_code() == null || member.getEmp_code() == null) return;
		getSysDataCache().addGroupMemberInfo(member.getDep_code(), member);
		// Only a member with a user id is written to the database; otherwise it exists only in the
		// cache.
		if (member.getEmp_uid() != null) {
			DbDao.getInstance().saveUMembers(member.getEmp_uid(), Collections.singletonList(member));
		}
	}

	/**
	 * EbServiceCache makes and starts one connection per address on first use, so repeated calls
	 * reuse it.
	 */
	private EBUserManager getUM(AccountInfo user) {
		return getEBServiceCache().getEBUserManager(user.getAddress());
	}

	public AccountInfo getUser() {
		return getSysDataCache().getUser();
	}

	/**
	 * Null when nobody is logged on.
	 */
	public Long getUserid() {
		AccountInfo user = getUser();
		return user == null ? null : user.getUid();
	}

	/**
	 * @return true when there is no usable network
	 */
	public boolean checkNetwork() {
		// Reads EBClient's static flag as it stands; no network check happens here.
		return EBClient.noNetwork;
	}

	/************************************ 登录后加载 ********************************************/

	/**
	 * 登录成功后加载服务数据：企业、部门、我的群组、我的成员身份，联系人分组与联系人。
	 * When the three loads have ended (each way), eb_u_load asks the server for the subscribed
	 * functions, offline messages, group versions and line states; they arrive as pushes.
	 */
	public void logonLoadServiceData() {
		final AccountInfo user = getUser();
		if (user == null) return;
		// The three loads go out back to back on one connection and may end in any order. Each
		// calls serviceDataLoaded exactly once, whether it succeeds or fails, because UMCallBack
		// lets only one outcome through.
		EBUserManager um = getUM(user);
		// Unlike loadGroup, the fourth flag is set as in the member loads, so members come back
		// too; the last two flags match loadGroup's, so both kinds of group arrive.
		um.eb_ent_load(user.getUid(), user.getOnline_key(), null, null, null, null, null, 0, 0, 0, 1, 0, 1, 1,
				new EntLoadCallBack() {
					@Override
					void ok(Response res) {
						storeGroups(true);
						// Without a filter load_emp gives the user's own member records.
						List<MemberInfo> mine = new ArrayList<MemberInfo>();
						for (MemberInfo m : members) {
							// Members without a group cannot be placed in a list, so they are
							// skipped.
							if (m.getDep_code() == null) continue;
							getSysDataCache().addGroupMemberInfo(m.getDep_code(), m);
							// Subtraction compares the values rather than the Long objects; two
							// separate boxes of 1000 are equal here, whereas == could say
							// otherwise.
							if (m.getEmp_uid() != null && m.getEmp_uid() - user.getUid() == 0) mine.add(m);
						}
						// The user's own cards are saved under the user's uid in one call, and
						// only when there are some.
						if (!mine.isEmpty()) DbDao.getInstance().saveUMembers(user.getUid(), mine);
						serviceDataLoaded();
					}

					@Override
					void error(String err) {
						LogUtils.e("加载企业与群组失败：" + err);
						// The load still counts as ended after a failure, so eb_u_load goes out
						// once the other two loads end.
						serviceDataLoaded();
					}
				});
		um.eb_ug_load(user.getUid(), user.getOnline_key(), 0, new ListCallBack<ContactGroup>(ContactGroup.class, "ugid") {
			@Override
			void onList(List<ContactGroup> list) {
				// Replaces the cached contact groups with the loaded ones.
				getSysDataCache().setContactGroup(list);
				serviceDataLoaded();
			}

			@Override
			void error(String err) {
				LogUtils.e("加载联系人分组失败：" + err);
				serviceDataLoaded();
			}
		});
		um.eb_ab_load(user.getUid(), user.getOnline_key(), null, null, 0, new ListCallBack<ContactInfo>(ContactInfo.class, "con_id") {
			@Override
			void onList(List<ContactInfo> list) {
				// Contacts without a group get ugid 0 before they are cached.
				ungrouped(list);
				getSysDataCache().setContactInfos(list);
				serviceDataLoaded();
			}

			@Override
			void error(String err) {
				LogUtils.e("加载联系人失败：" + err);
				serviceDataLoaded();
			}
		});
	}

	private void serviceDataLoaded() {
		// SysDataCache.loginLoadFinish decides when enough loads have ended; earlier calls stop
		// here.
		if (!getSysDataCache().loginLoadFinish()) return;
		AccountInfo user = getUser();
		if (user == null) return;
		// The user is read again, so a logout between the loads stops the request at the null
		// check above.
		getUM(user).eb_u_load(user.getUid(), user.getOnline_key(), 1, 1, 1, null, 1, null);
	}

	/************************************ 个人资料 ********************************************/

	/**
	 * 邮箱帐号注册：向登录中心查询注册用的UM服务器，再在该服务器注册。
	 */
	public void register(final String email, final String pwd, final String user_name, final String ent_name,
			final RegisterListener listener) {
		// The registration is made with the validated app's id and online key, so without app info
		// nothing is asked.
		final AppAccountInfo appInfo = getSysDataCache().getAppInfo();
		if (appInfo == null) {
			if (listener != null) listener.onFailure("网络通讯问题，请退出程序后重新验证一次服务!");
			return;
		}
		LogonCenter.getInstance().l_query_userRegUMServer(email, new EBCallBack() {
			@Override
			public void success(Response res) {
				String umServer = (String) CallBackUtils.getPvValue(res, "um-server");
				// A blank um-server falls back to the logon centre's own address. Any reply to the
				// query, whatever its code, goes on to eb_u_reg.
				if (StringUtils.isBlank(umServer)) umServer = getLogonCenterAddr();
				getEBServiceCache().getEBUserManager(umServer).eb_u_reg(appInfo.getApp_id(), appInfo.getApp_online_key(),
						email, null, null, pwd, null, null, null, null, user_name, ent_name, new UMCallBack() {
							@Override
							void ok(Response res) {
								// The uid is null when the reply carries no digits-only or numeric
								// uid.
								if (listener != null) listener.onRegisterSuccess(longPv(res, "uid"));
							}

							@Override
							void error(String err) {
								if (listener != null) listener.onFailure(err);
							}
						});
			}

			@Override
			public void failure(String err) {
				if (listener != null) listener.onFailure(err);
			}
		});
	}

	/**
	 * Sends eb_u_sinfo with the given fields (null ones are left as they are) and on success
	 * copies them to the cached user and saves it.
	 */
	private void editInfo(final String user_name, final String desc, String pwd, String oldpwd, final Long default_emp,
			final EditInfoListener listener) {
		// Fields passed as null go to the server as null and are not copied to the cached user.
		final AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		getUM(user).eb_u_sinfo(user.getUid(), user.getOnline_key(), user_name, desc, pwd, oldpwd, null, default_emp,
				new UMCallBack() {
					@Override
					void ok(Response res) {
						// Only the name, description and default card are mirrored locally; the
						// password is never kept in the cached user.
						if (user_name != null) user.setUser_name(user_name);
						if (desc != null) user.setDescription(desc);
						if (default_emp != null) user.setDefault_emp(default_emp);
						// Writes the changed cached user to the local database.
						DbDao.getInstance().saveUser();
						if (listener != null) listener.onEditInfoSuccess();
					}

					@Override
					void error(String err) {
						if (listener != null) listener.onFailure(err);
					}
				});
	}

	public void setDescription(String description, EditInfoListener listener) {
		editInfo(null, description, null, null, null, listener);
	}

	public void updatePersonInfo(String user_name, String description, EditInfoListener listener) {
		editInfo(user_name, description, null, null, null, listener);
	}

	public void changeUserName(String user_name, EditInfoListener listener) {
		editInfo(user_name, null, null, null, null, listener);
	}

	/** The server checks the old password. */
	public void changePassword(String newPwd, String oldPwd, EditInfoListener listener) {
		editInfo(null, null, newPwd, oldPwd, null, listener);
	}

	/**
	 * emp_code is sent as eb_u_sinfo's default_emp.
	 */
	public void setMyDefaultMemberCode(Long emp_code, EditInfoListener listener) {
		editInfo(null, null, null, null, emp_code, listener);
	}

	/**
	 * 设置头像：the picture belongs to the user's card (member) emp_code; eb_u_shead names it by
	 * the card's group.
	 */
	public void setUserHead(final Long res_id, final Long emp_code, final SetHeadListener listener) {
		final AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		// The card's group comes from the cache. An unknown or null emp_code sends a null
		// dep_code.
		final MemberInfo member = emp_code == null ? null : getSysDataCache().getMemberByCode(emp_code);
		Long dep_code = member == null ? null : member.getDep_code();
		getUM(user).eb_u_shead(user.getUid(), user.getOnline_key(), dep_code, res_id, new UMCallBack() {
			@Override
			void ok(Response res) {
				MemberInfo updated = EntityUtils.getObject(res, MemberInfo.class);
				// A reply that names a full member replaces the cached card, keeping the old line
				// state; otherwise the cached card only gets the new resource id.
				if (updated.getEmp_code() != null && updated.getDep_code() != null) {
					if (member != null) updated.setState(member.getState());
					storeMember(updated);
				} else if (member != null) {
					member.setH_r_id(res_id);
					storeMember(member);
				}
				// The user's own head is set in every case, and the picture's servers are copied
				// only when the reply names them.
				user.setH_r_id(res_id);
				if (updated.getH_cm_server() != null) user.setH_cm_server(updated.getH_cm_server());
				if (updated.getH_cm_httpserver() != null) user.setH_cm_httpserver(updated.getH_cm_httpserver());
				DbDao.getInstance().saveUser();
				if (listener != null) listener.onSetHeadSuccess();
			}

			@Override
			void error(String err) {
				if (listener != null) listener.onFailure(err);
			}
		});
	}

	/**
	 * 加载指定账号的默认名片
	 */
	public void loadDafaultCardInfo(String q_account_info, final QueryUserListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		getUM(user).eb_u_query(user.getUid(), user.getOnline_key(), q_account_info, new UMCallBack() {
			@Override
			void ok(Response res) {
				// The member found is handed over as is and not cached.
				if (listener != null) listener.onQueryUserSuccess(EntityUtils.getObject(res, MemberInfo.class));
			}

			@Override
			void error(String err) {
				if (listener != null) listener.onFailure(err);
			}
		});
	}

	/**
	 * 功能节点地址：the address with the user's arguments (uid, online key and a key signed with
	 * the user's acm key, as FuncInfo.getFunc_url builds them). A relative address gets the
	 * user's http server in front.
	 */
	public void fnavArgs(String url, FnavArgsListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		if (StringUtils.isBlank(url)) {
			if (listener != null) listener.onFailure(EB_STATE_CODE.EB_STATE_PARAMETER_ERROR.getMessage());
			return;
		}
		String full = url;
		if (!StringUtils.startsWithIgnoreCase(url, "http://") && !StringUtils.startsWithIgnoreCase(url, "https://")) {
			full = "http://" + user.getHttp_address() + url;
		}
		// A '?' already present means the arguments are joined with '&', otherwise '?' opens them.
		// fk is the MD5 of uid, ';' and the acm key; for example uid 7 with key k hashes "7;k".
		full += (full.contains("?") ? "&" : "?") + "uid=" + user.getUid() + "&ok=" + user.getOnline_key() + "&fk="
				+ MD5.GetMD5Code(user.getUid() + ";" + user.getAcm_key());
		// No request is made; the listener is called before this method returns.
		if (listener != null) listener.onFnavArgsSuccess(full);
	}

	/**
	 * 获取功能菜单节点
	 */
	public void loadFnav(Long func_id, final LoadFnavListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		// Menu items carry sub_id, and the reply without it closes the list.
		getUM(user).eb_fnav_load(user.getUid(), user.getOnline_key(), func_id, new ListCallBack<FuncInfo>(FuncInfo.class, "sub_id") {
			@Override
			void onList(List<FuncInfo> list) {
				if (listener != null) listener.onLoadFnavSuccess(list);
			}

			@Override
			void error(String err) {
				if (listener != null) listener.onFailure(err);
			}
		});
	}

	/************************************ 资源 ********************************************/

	/**
	 * 加载资源（表情、头像）
	 */
	public void loadResource(Resource resource) {
		// A null resource is ignored without any message.
		if (resource == null) return;
		loadResource(resource.getRes_id(), resource.getCmServer());
	}

	/**
	 * 从CM服务器下载资源（离线文件等）：eb_cm_mack type 3 with the resource id; the data then
	 * arrives as file chunks (sign_fds_send). When a cached chat message carries the resource,
	 * its msg id goes with the request so the download queue can follow it.
	 */
	public void loadResource(Long res_id, String cm_server) {
		AccountInfo user = getUser();
		if (user == null || res_id == null || StringUtils.isBlank(cm_server)) {
			LogUtils.e("加载资源失败：用户未登录或资源信息不全");
			return;
		}
		Long msg_id = null;
		// Every cached chat is scanned. When several messages carry the resource, the last one met
		// wins, in the map's iteration order across chats.
		for (Vector<ChatRoomRichMsg> msgs : getChatCache().getChatMsgs().values()) {
			// Each chat's Vector is locked while it is walked, so a message added by another
			// thread cannot break the loop.
			synchronized (msgs) {
				for (ChatRoomRichMsg msg : msgs) {
					if (msg.getRes_id() != null && msg.getRes_id() - res_id == 0) {
						msg_id = msg.getMsgid();
					}
				}
			}
		}
		// Sent without a chat id or callback, so the reply is not awaited here. Ack type 3 is the
		// acceptance that DownLoadQueue lets run one at a time.
		getEBServiceCache().getEBChatManager(cm_server).eb_cm_mack(user.getUid(), null, res_id, msg_id, 3, null);
	}

	/************************************ 联系人与分组 ********************************************/

	/**
	 * 添加或修改联系人：con_id null adds one.
	 */
	public void addOrUpdateContact(Long con_id, Long ugid, Long con_uid, String contact, String name, Long phone,
			String email, String address, String description, String company, String job_title, String fax,
			String tel, String url, final EditContactListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		getUM(user).eb_ab_edit(user.getUid(), user.getOnline_key(), con_id, ugid, con_uid, contact, name, phone, email,
				address, description, company, job_title, fax, tel, url, new UMCallBack() {
					@Override
					void ok(Response res) {
						ContactInfo ci = EntityUtils.getObject(res, ContactInfo.class);
						// A reply without con_id cannot be cached, so it is reported as a general
						// error even though its code was OK.
						if (ci.getCon_id() == null) {
							error(EB_STATE_CODE.EB_STATE_ERROR.getMessage());
							return;
						}
						ungrouped(Collections.singletonList(ci));
						ContactInfo old = getSysDataCache().getContactInfoById(ci.getCon_id());
						// When the reply has no state Pv, the contact keeps its cached online
						// state.
						if (old != null && !hasPv(res, "state")) ci.setState(old.getState());
						getSysDataCache().addContactInfo(ci);
						if (listener != null) listener.onEditContactSuccess(ci);
					}

					@Override
					void error(String err) {
						if (listener != null) listener.onFailure(err);
					}
				});
	}

	/**
	 * 删除联系人，by con_id or con_uid.
	 */
	public void delContact(final Long con_id, final Long con_uid, int del_dest, final DelContactListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		getUM(user).eb_ab_del(user.getUid(), user.getOnline_key(), con_id, con_uid, del_dest, new UMCallBack() {
			@Override
			void ok(Response res) {
				// The con_id named in the reply wins, then the one asked for. Only when both are
				// null is the contact removed by its user id, and with neither id known nothing is
				// removed.
				Long id = longPv(res, "con_id");
				if (id == null) id = con_id;
				if (id != null) {
					getSysDataCache().delContactInfoById(id);
				} else if (con_uid != null) {
					getSysDataCache().delContactInfoByUId(con_uid);
				}
				if (listener != null) listener.onDelContactSuccess();
			}

			@Override
			void error(String err) {
				if (listener != null) listener.onFailure(err);
			}
		});
	}

	/**
	 * 加载全部联系人
	 */
	public void loadContact(final LoadContactListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		getUM(user).eb_ab_load(user.getUid(), user.getOnline_key(), null, null, 0, new ListCallBack<ContactInfo>(ContactInfo.class, "con_id") {
			@Override
			void onList(List<ContactInfo> list) {
				ungrouped(list);
				// Replaces the whole cached contact list, so contacts the server no longer returns
				// disappear.
				getSysDataCache().setContactInfos(list);
				if (listener != null) listener.onLoadContactSuccess();
			}

			@Override
			void error(String err) {
				if (listener != null) listener.onFailure(err);
			}
		});
	}

	/**
	 * 加载一个联系人（con_id）
	 */
	public void loadContact(Long con_id, final LoadContactListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		getUM(user).eb_ab_load(user.getUid(), user.getOnline_key(), con_id, null, 0, new ListCallBack<ContactInfo>(ContactInfo.class, "con_id") {
			@Override
			void onList(List<ContactInfo> list) {
				ungrouped(list);
				for (ContactInfo ci : list) {
					// Adds or updates only the loaded contact and leaves the rest of the cache
					// alone.
					getSysDataCache().addContactInfo(ci);
				}
				if (listener != null) listener.onLoadContactSuccess();
			}

			@Override
			void error(String err) {
				if (listener != null) listener.onFailure(err);
			}
		});
	}

	/**
	 * 添加或修改联系人分组：ugid null adds one.
	 */
	public void addOrUpdateUG(Long ugid, String groupname, final EditGroupListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		getUM(user).eb_ug_edit(user.getUid(), user.getOnline_key(), ugid, groupname, new UMCallBack() {
			@Override
			void ok(Response res) {
				ContactGroup group = EntityUtils.getObject(res, ContactGroup.class);
				// A reply without ugid is reported as a general error, even though its code was
				// OK.
				if (group.getUgid() == null) {
					error(EB_STATE_CODE.EB_STATE_ERROR.getMessage());
					return;
				}
				List<ContactGroup> groups = getSysDataCache().getContactGroup();
				// The cached list is locked while an entry is swapped, so other threads never see
				// the group missing or doubled.
				synchronized (groups) {
					for (ContactGroup g : groups) {
						// At most one old entry with the same ugid value is removed, and the new
						// group goes to the end of the list.
						if (g.getUgid() - group.getUgid() == 0) {
							groups.remove(g);
							break;
						}
					}
					groups.add(group);
				}
				if (listener != null) listener.onEditGroupSuccess(group.getUgid());
			}

			@Override
			void error(String err) {
				if (listener != null) listener.onFailure(err);
			}
		});
	}

	/**
	 * 删除联系人分组：its contacts become ungrouped (ugid 0) and are saved so.
	 */
	public void delUG(final Long ugid, final DelGroupListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		getUM(user).eb_ug_del(user.getUid(), user.getOnline_key(), ugid, new UMCallBack() {
			@Override
			void ok(Response res) {
				// Collected before delContactGroup, since afterwards they carry ugid 0 and could
				// no longer be told apart from other ungrouped contacts.
				List<ContactInfo> moved = new ArrayList<ContactInfo>();
				for (ContactInfo ci : getSysDataCache().getContactInfos()) {
					if (ci.getUgid() != null && ci.getUgid() - ugid == 0) moved.add(ci);
				}
				getSysDataCache().delContactGroup(ugid);
				for (ContactInfo ci : moved) {
					// Each moved contact is saved again so the database shows it ungrouped as
					// well.
					DbDao.getInstance().saveContact(ci);
				}
				if (listener != null) listener.onDelGroupSuccess();
			}

			@Override
			void error(String err) {
				if (listener != null) listener.onFailure(err);
			}
		});
	}

	/************************************ 群组（部门）与成员 ********************************************/

	private void editGroup(AccountInfo user, Long ent_code, Long dep_code, String dep_name, Long parent_code,
			String phone, String fax, String email, String url, String address, String description, int type,
			final EditGroupListener listener) {
		// Shared by department and personal-group edits; the reply's type Pv decides which cache
		// list the group goes to.
		getUM(user).eb_dep_edit(user.getUid(), user.getOnline_key(), ent_code, dep_code, dep_name, parent_code, phone,
				fax, email, url, address, description, type, new UMCallBack() {
					@Override
					void ok(Response res) {
						GroupInfo group = toGroup(res);
						// A reply without dep_code is reported as a general error, and nothing is
						// stored.
						if (group.getDep_code() == null) {
							error(EB_STATE_CODE.EB_STATE_ERROR.getMessage());
							return;
						}
						storeGroup(group);
						if (listener != null) listener.onEditGroupSuccess(group.getDep_code());
					}

					@Override
					void error(String err) {
						if (listener != null) listener.onFailure(err);
					}
				});
	}

	/**
	 * 添加或修改企业部门：dep_code null or 0 adds one.
	 */
	public void addOrUpdateGroup(Long ent_code, Long dep_code, String dep_name, Long parent_code, String phone,
			String fax, String email, String url, String address, String description, int type,
			EditGroupListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		editGroup(user, ent_code, dep_code, dep_name, parent_code, phone, fax, email, url, address, description, type,
				listener);
	}

	/**
	 * 添加或修改个人群组：a group without dep_code is added.
	 */
	public void addOrUpdatePersonGroup(PersonGroupInfo group, EditGroupListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		// A TEMP group keeps its type and every other type is sent as GROUP; for example, a group
		// carrying a department type would go out as a personal group.
		int type = group.getType() == EB_GROUP_TYPE.EB_GROUP_TYPE_TEMP.getValue() ? group.getType()
				: EB_GROUP_TYPE.EB_GROUP_TYPE_GROUP.getValue();
		editGroup(user, null, group.getDep_code(), group.getDep_name(), group.getParent_code(), group.getPhone(),
				group.getFax(), group.getEmail(), group.getUrl(), group.getAddress(), group.getDescription(), type,
				listener);
	}

	/**
	 * 删除个人群组或部门
	 */
	public void delGroup(final Long dep_code, final DelGroupListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		getUM(user).eb_dep_del(user.getUid(), user.getOnline_key(), dep_code, new UMCallBack() {
			@Override
			void ok(Response res) {
				// Removes the group from the cache once the server has deleted it.
				getSysDataCache().delGroupInfo(dep_code);
				if (listener != null) listener.onDelGroupSuccess();
			}

			@Override
			void error(String err) {
				if (listener != null) listener.onFailure(err);
			}
		});
	}

	/**
	 * 编辑企业信息
	 */
	public void updateEnterprise(Long ent_code, String ent_name, String phone, String fax, String email, String url,
			String address, String description, final EditEntListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		getUM(user).eb_ent_edit(user.getUid(), user.getOnline_key(), ent_code, ent_name, phone, fax, email, url, address,
				description, new UMCallBack() {
					@Override
					void ok(Response res) {
						EnterpriseInfo ent = EntityUtils.getObject(res, EnterpriseInfo.class);
						// A reply without ent_code is reported as a general error, and the cached
						// enterprise is kept.
						if (ent.getEnt_code() == null) {
							error(EB_STATE_CODE.EB_STATE_ERROR.getMessage());
							return;
						}
						getSysDataCache().setEnterpriseInfo(ent);
						if (listener != null) listener.onEditEntSuccess(ent);
					}

					@Override
					void error(String err) {
						if (listener != null) listener.onFailure(err);
					}
				});
	}

	/**
	 * 添加、修改或移动员工：emp_code null adds one; a member given another dep_code moves there.
	 */
	public void addOrUpdateMember(Long dep_code, Long emp_code, Long emp_uid, String emp_account, String username,
			Integer gender, Integer birthday, String job_title, Integer job_position, String cell_phone, String fax,
			String work_phone, String email, String address, String description, int need_emp_info,
			Integer manager_level, final EditMemberListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		getUM(user).eb_emp_edit(user.getUid(), user.getOnline_key(), dep_code, emp_code, emp_uid, emp_account, username,
				gender, birthday, job_title, job_position, cell_phone, fax, work_phone, email, address, description,
				need_emp_info, manager_level, new UMCallBack() {
					@Override
					void ok(Response res) {
						// Null means the reply named no member, which is reported as a general
						// error.
						MemberInfo member = storeEditedMember(res);
						if (member == null) {
							error(EB_STATE_CODE.EB_STATE_ERROR.getMessage());
							return;
						}
						if (listener != null) listener.onEditMemberSuccess(member);
					}

					@Override
					void error(String err) {
						if (listener != null) listener.onFailure(err);
					}
				});
	}

	/**
	 * The member of an eb_emp_edit reply, stored; null when the reply names none. A member new to
	 * its group counts in the group's emp_count; one moved from another group leaves that one.
	 */
	private MemberInfo storeEditedMember(Response res) {
		MemberInfo member = EntityUtils.getObject(res, MemberInfo.class);
		// Without emp_code or dep_code the member cannot be stored, so the caller reports an
		// error.
		if (member.getEmp_code() == null || member.getDep_code() == null) return null;
		SysDataCache sdc = getSysDataCache();
		MemberInfo old = sdc.getMemberByCode(member.getEmp_code());
		boolean added = old == null;
		if (old != null) {
			// An edit reply without a state Pv keeps the member's cached line state.
			if (!hasPv(res, "state")) member.setState(old.getState());
			// A move is recognised only when the old record has a group and a user id. For
			// example, old dep 10 and new dep 20 calls exitGroup(10, uid) and then counts the
			// member in dep 20.
			if (old.getDep_code() != null && old.getEmp_uid() != null && old.getDep_code() - member.getDep_code() != 0) {
				sdc.exitGroup(old.getDep_code(), old.getEmp_uid());
				added = true;
			}
		}
		if (added) {
			GroupInfo group = sdc.getGroupInfo(member.getDep_code());
			// A group that is not cached is not counted. An edit within the same group leaves
			// emp_count unchanged.
			if (group != null) group.setEmp_count(group.getEmp_count() + 1);
		}
		storeMember(member);
		return member;
	}

	/**
	 * 把用户加入个人群组
	 */
	public void addToPersonGroup(Long dep_code, Long emp_uid, String emp_account, String description,
			final AddToPersonGroupListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		// A null emp_code makes the server add the user to the group, with need_emp_info 0 and
		// only the description filled in.
		getUM(user).eb_emp_edit(user.getUid(), user.getOnline_key(), dep_code, null, emp_uid, emp_account, null, null,
				null, null, null, null, null, null, null, null, description, 0, null, new UMCallBack() {
					@Override
					void ok(Response res) {
						MemberInfo member = storeEditedMember(res);
						if (member == null) {
							error(EB_STATE_CODE.EB_STATE_ERROR.getMessage());
							return;
						}
						if (listener != null) listener.onAddToPersonGroupSuccess(member);
					}

					@Override
					void error(String err) {
						if (listener != null) listener.onFailure(err);
					}
				});
	}

	/**
	 * 删除群组成员
	 */
	public void delMember(final MemberInfo member, boolean delete_account, final DelMemberListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		getUM(user).eb_emp_del(user.getUid(), user.getOnline_key(), member.getEmp_code(), delete_account, new UMCallBack() {
			@Override
			void ok(Response res) {
				// The cache changes only when both keys are known; the listener hears of success
				// either way.
				if (member.getDep_code() != null && member.getEmp_uid() != null) {
					getSysDataCache().exitGroup(member.getDep_code(), member.getEmp_uid());
				}
				if (listener != null) listener.onDelMemberSuccess();
			}

			@Override
			void error(String err) {
				if (listener != null) listener.onFailure(err);
			}
		});
	}

	/**
	 * 加载企业及其部门
	 */
	public void loadEnterprise(final LoadEnterpriseListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		getUM(user).eb_ent_load(user.getUid(), user.getOnline_key(), null, null, null, null, null, 0, 0, 0, 0, 0, 1, 0,
				new EntLoadCallBack() {
					@Override
					void ok(Response res) {
						// Personal groups are left as cached. The enterprise handed on may be null
						// when no FENT_INFO push came.
						storeGroups(false);
						if (listener != null) listener.onLoadEnterpriseSuccess(enterprise);
					}

					@Override
					void error(String err) {
						if (listener != null) listener.onFailure(err);
					}
				});
	}

	/**
	 * 加载群组信息：departments and personal groups.
	 */
	public void loadGroup(final LoadGroupListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		getUM(user).eb_ent_load(user.getUid(), user.getOnline_key(), null, null, null, null, null, 0, 0, 0, 0, 0, 1, 1,
				new EntLoadCallBack() {
					@Override
					void ok(Response res) {
						// Replaces both the department list and the personal-group list.
						storeGroups(true);
						if (listener != null) listener.onLoadGroupSuccess();
					}

					@Override
					void error(String err) {
						if (listener != null) listener.onFailure(err);
					}
				});
	}

	/**
	 * 加载（刷新）一个群组的资料
	 */
	public void loadGroup(Long dep_code) {
		AccountInfo user = getUser();
		if (user == null || dep_code == null) return;
		// Filtered by dep_code with every load flag 0, so only that group comes back.
		getUM(user).eb_ent_load(user.getUid(), user.getOnline_key(), null, dep_code, null, null, null, 0, 0, 0, 0, 0, 0, 0,
				new EntLoadCallBack() {
					@Override
					void ok(Response res) {
						// Each returned group is added or replaced on its own, instead of
						// replacing the whole list as storeGroups does.
						for (DepartmentInfo d : departments) storeGroup(d);
						for (PersonGroupInfo g : groups) storeGroup(g);
					}

					@Override
					void error(String err) {
						// No listener exists here, so a failure is only logged.
						LogUtils.e("加载群组失败：" + err);
					}
				});
	}

	/**
	 * 加载群组下的成员
	 */
	public void loadMembers(final Long groupId, final LoadMemberListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		loadGroupMembers(getUM(user), user, groupId, listener);
	}

	/**
	 * Shared by loadMembers, which uses the user's own server, and loadServiceMembers, which uses
	 * the server the logon centre names.
	 */
	private void loadGroupMembers(EBUserManager um, AccountInfo user, final Long groupId, final LoadMemberListener listener) {
		um.eb_ent_load(user.getUid(), user.getOnline_key(), null, groupId, null, null, null, 0, 0, 0, 1, 0, 0, 0,
				new EntLoadCallBack() {
					@Override
					void ok(Response res) {
						List<MemberInfo> list = new ArrayList<MemberInfo>(members);
						// Replaces the group's cached members with exactly the loaded ones.
						getSysDataCache().setGroupMemberInfo(groupId, list);
						// the group's stored members become the loaded ones
						DbDao.getInstance().delMember(groupId);
						// Saved under the group's code after the old rows for that group were
						// deleted.
						DbDao.getInstance().saveUMembers(groupId, list);
						if (listener != null) listener.onLoadMemberSuccess();
					}

					@Override
					void error(String err) {
						if (listener != null) listener.onFailure(err);
					}
				});
	}

	/**
	 * 加载服务群组（可能不在本UM服务器）下的成员：the group's UM server is asked of the logon
	 * centre first.
	 */
	public void loadServiceMembers(final Long groupId, final LoadMemberListener listener) {
		final AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		// Without validated app info the logon centre is not asked.
		if (getSysDataCache().getAppInfo() == null) {
			if (listener != null) listener.onFailure("网络通讯问题，请退出程序后重新验证一次服务!");
			return;
		}
		LogonCenter.getInstance().l_query_depUMServer(groupId, new EBCallBack() {
			@Override
			public void success(Response res) {
				String umServer = (String) CallBackUtils.getPvValue(res, "um-server");
				// A blank um-server falls back to the user's own address, unlike register, which
				// falls back to the logon centre.
				if (StringUtils.isBlank(umServer)) umServer = user.getAddress();
				loadGroupMembers(getEBServiceCache().getEBUserManager(umServer), user, groupId, listener);
			}

			@Override
			public void failure(String err) {
				if (listener != null) listener.onFailure(err);
			}
		});
	}

	/**
	 * 加载群组中的一个成员（dep_code, emp_uid）
	 */
	public void loadMember(Long dep_code, Long emp_uid) {
		AccountInfo user = getUser();
		if (user == null || dep_code == null) return;
		// Filtered by group and user id, with members asked for, so at most that member's records
		// come back.
		getUM(user).eb_ent_load(user.getUid(), user.getOnline_key(), null, dep_code, null, null, emp_uid, 0, 0, 0, 1, 0, 0, 0,
				new EntLoadCallBack() {
					@Override
					void ok(Response res) {
						// Each returned member is stored, and a failure is only logged.
						for (MemberInfo m : members) storeMember(m);
					}

					@Override
					void error(String err) {
						LogUtils.e("加载成员失败：" + err);
					}
				});
	}

	/**
	 * 通过emp_code 获取成员
	 */
	public void loadMemberByCode(Long emp_code, final LoadMemberListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		// Filtered by emp_code alone, so the member is found whichever group holds it.
		getUM(user).eb_ent_load(user.getUid(), user.getOnline_key(), null, null, null, emp_code, null, 0, 0, 0, 1, 0, 0, 0,
				new EntLoadCallBack() {
					@Override
					void ok(Response res) {
						for (MemberInfo m : members) storeMember(m);
						if (listener != null) listener.onLoadMemberSuccess();
					}

					@Override
					void error(String err) {
						if (listener != null) listener.onFailure(err);
					}
				});
	}

	/**
	 * 用关键字查找用户（结果不进缓存）
	 */
	public void searchMember(String search_key, final SearchMemberListener listener) {
		AccountInfo user = getUser();
		if (user == null) {
			if (listener != null) listener.onFailure(NOT_LOGON);
			return;
		}
		// The search key goes in the first filter position, with members asked for.
		getUM(user).eb_ent_load(user.getUid(), user.getOnline_key(), search_key, null, null, null, null, 0, 0, 0, 1, 0, 0, 0,
				new EntLoadCallBack() {
					@Override
					void ok(Response res) {
						// The results go to the listener as a copy and are neither cached nor
						// saved.
						if (listener != null) listener.onSearchMemberSuccess(new ArrayList<MemberInfo>(members));
					}

					@Override
					void error(String err) {
						if (listener != null) listener.onFailure(err);
					}
				});
	}
}
