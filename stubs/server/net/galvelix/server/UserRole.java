// Part of the stand-in back-end server (stubs/server), which replaces the real back end in tests.
package net.galvelix.server;

import static net.galvelix.server.StandInServer.*;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galvelix.eb.constants.EB_CALL_SIGN;
import net.galvelix.server.Model.App;
import net.galvelix.server.Model.Group;
import net.galvelix.server.Model.Rec;
import net.galvelix.server.Model.Resource;
import net.galvelix.server.Model.User;
import net.galvelix.server.StandInServer.Req;
import net.galvelix.server.Transport.Session;
import net.galvelix.service.constants.EB_GROUP_TYPE;
import net.galvelix.service.constants.EB_MSG_TYPE;
import net.galvelix.service.constants.EB_RESOURCE_TYPE;
import net.galvelix.service.constants.EB_SETTING_VALUE;
import net.galvelix.service.constants.EB_USER_LINE_STATE;

/**
 * The user manager without calls: registration, the account, line state, contacts and contact
 * groups, the enterprise with its departments and employees, personal groups, functions.
 * Requests are made as uid + online-key (from the logon reply).
 */
final class UserRole {
	/** Entity fields as the edit requests name them. */
	static final String[] CONTACT = {"con_id", "ugid", "con_uid", "contact", "name", "phone", "email", "address", "description",
			"company", "job_title", "fax", "tel", "url"};
	static final String[] DEP = {"ent_code", "dep_code", "dep_name", "parent_code", "phone", "fax", "email", "url", "address",
			"description", "type"};
	static final String[] EMP = {"dep_code", "emp_code", "emp_uid", "emp_account", "username", "gender", "birthday", "job_title",
			"job_position", "cell_phone", "fax", "work_phone", "email", "address", "description", "manager_level"};

	private final StandInServer sv;

	UserRole(StandInServer sv) {
		this.sv = sv;
		sv.on(UM, "eb_u_reg", this::register);
		sv.on(UM, "eb_u_sinfo", this::setInfo);
		sv.on(UM, "eb_u_shead", this::setHead);
		sv.on(UM, "eb_u_online", this::online);
		sv.on(UM, "eb_u_offline", this::offline);
		sv.on(UM, "eb_u_load", this::load);
		sv.on(UM, "eb_u_query", this::query);
		sv.on(UM, "eb_u_mack", r -> {
			User u = me(r);
			if (u != null) {
				u.inbox.removeIf(m -> m.get("msg_id").equals(r.l("msg_id")));
				sv.reply(r, OK, "msg_id", r.l("msg_id"));
			}
		});
		sv.on(UM, "eb_ab_edit", this::editContact);
		sv.on(UM, "eb_ab_del", this::delContact);
		sv.on(UM, "eb_ab_load", this::loadContacts);
		sv.on(UM, "eb_ug_edit", this::editContactGroup);
		sv.on(UM, "eb_ug_del", this::delContactGroup);
		sv.on(UM, "eb_ug_load", r -> {
			User u = me(r);
			if (u != null)
				sv.replyList(r, null, skip(new ArrayList<>(u.ugroups.values()), r.i("offset", 0)), kv());
		});
		sv.on(UM, "eb_ent_edit", this::editEnt);
		sv.on(UM, "eb_ent_load", this::loadEnt);
		sv.on(UM, "eb_dep_edit", this::editGroup);
		sv.on(UM, "eb_dep_del", this::delGroup);
		sv.on(UM, "eb_emp_edit", this::editMember);
		sv.on(UM, "eb_emp_del", this::delMember);
		sv.on(UM, "eb_fnav_load", r -> {
			List<Rec> navs = sv.funcNavs.get(r.l("sub-id"));
			if (me(r) == null)
				return;
			if (navs == null)
				sv.reply(r, NO_RES);
			else
				sv.replyList(r, null, navs, kv());
		});
	}

	/** The user of a uid + online-key request; replies ONLINE_KEY and gives null when wrong. */
	private User me(Req r) {
		User u = sv.auth(r);
		if (u == null)
			sv.reply(r, ONLINE_KEY);
		return u;
	}

	private static <T> List<T> skip(List<T> l, int offset) {
		return offset <= 0 || offset >= l.size() ? (offset <= 0 ? l : new ArrayList<>()) : l.subList(offset, l.size());
	}

	/** Copies the request's values of the given names (those present) into rec. */
	private static void copy(Req r, Rec rec, String... names) {
		for (String n : names) {
			Object v = r.p.pvs.get(n);
			if (v != null)
				rec.put(n, v instanceof Integer && rec.get(n) instanceof Long ? Long.valueOf((Integer) v) : v);
		}
	}

	private static int lineOnline() {
		return EB_USER_LINE_STATE.EB_LINE_STATE_ONLINE.getValue();
	}

	private static int lineOffline() {
		return EB_USER_LINE_STATE.EB_LINE_STATE_OFFLINE.getValue();
	}

	/** Tells those online who see u (contacts, group co-members) its line state. */
	private void lineState(User u, int state) {
		for (long w : sv.watchers(u.uid))
			if (sv.umSession(w) != null)
				sv.sysMessage(w, EB_MSG_TYPE.EB_MSG_USER_LINE_STATE, null, u.uid, state + ";" + sv.addr() + ";" + UM, null, false);
		for (Group g : sv.groups.values()) // and the other members of each of its groups, per group
			if (g.memberOf(u.uid) != null)
				for (Rec m : g.members.values()) {
					Long w = m.l("emp_uid");
					if (w != null && w != u.uid && sv.umSession(w) != null)
						sv.sysMessage(w, EB_MSG_TYPE.EB_MSG_GROUP_MEMBER_LINESTATE, g.code, u.uid, state + ";" + sv.addr() + ";" + UM, null, false);
				}
	}

	// ---------------------------------------------------------------- account

	private void register(Req r) {
		App app = sv.app(r);
		String account = r.str("account"), pwd = r.str("pwd"), entName = r.str("ent-name");
		if (app == null) {
			sv.reply(r, APP_TIMEOUT);
			return;
		}
		if (account == null || pwd == null) {
			sv.reply(r, PARAM);
			return;
		}
		if (app.prefix != null && !account.startsWith(app.prefix)) // as logonAccount adds it
			account = app.prefix + account;
		if (sv.byAccount(account) != null) {
			sv.reply(r, ACCOUNT_EXISTS);
			return;
		}
		for (Rec e : sv.ents.values())
			if (entName != null && entName.equals(e.s("ent_name"))) {
				sv.reply(r, ENT_EXISTS);
				return;
			}
		User u = new User(sv.id());
		u.account = account;
		u.pwd = pwd;
		u.name = r.str("user-name") != null ? r.str("user-name") : account.contains("@") ? account.substring(0, account.indexOf('@')) : account;
		u.setting = EB_SETTING_VALUE.EB_SETTING_ENABLE_OUTENT_CALL.getValue() | EB_SETTING_VALUE.EB_SETTING_ENABLE_USER_CALL.getValue()
				| EB_SETTING_VALUE.EB_SETTING_ENABLE_VISITOR_CALL.getValue();
		sv.users.put(u.uid, u);
		Long entCode = null;
		if (entName != null) {
			Rec e = new Rec();
			entCode = sv.id();
			e.put("ent_code", entCode);
			e.put("ent_name", entName);
			e.put("create_uid", u.uid);
			sv.ents.put(entCode, e);
			Group g = newGroup(entCode, u, entName, EB_GROUP_TYPE.EB_GROUP_TYPE_DEPARTMENT.getValue());
			u.defaultEmp = addMember(g, u, null, 1).l("emp_code");
		}
		sv.reply(r, OK, "uid", u.uid, "account", u.account, "ent_code", entCode);
	}

	private void setInfo(Req r) {
		User u = me(r);
		if (u == null)
			return;
		String pwd = r.str("pwd"), old = r.str("old_pwd");
		if (pwd != null && (u.pwd == null || !u.pwd.equals(old))) {
			sv.reply(r, ACC_PWD);
			return;
		}
		Long emp = r.id("default_emp");
		Object[] card = emp == null ? null : findMember(emp);
		if (emp != null && (card == null || !Long.valueOf(u.uid).equals(((Rec) card[1]).l("emp_uid")))) {
			sv.reply(r, NO_MEMBER);
			return;
		}
		if (pwd != null)
			u.pwd = pwd;
		if (r.p.pvs.get("user-name") != null)
			u.name = String.valueOf(r.p.pvs.get("user-name"));
		if (r.p.pvs.get("desc") != null)
			u.desc = String.valueOf(r.p.pvs.get("desc"));
		u.setting = r.i("setting", u.setting);
		if (emp != null)
			u.defaultEmp = emp;
		sv.reply(r, OK, "uid", u.uid, "account", u.account, "user_name", u.name, "description", u.desc, "setting", u.setting,
				"default_emp", u.defaultEmp);
	}

	/** Sets the head picture (a resource) of the user's card in group dep-code, or of the user. */
	private void setHead(Req r) {
		User u = me(r);
		if (u == null)
			return;
		Resource res = sv.resources.get(r.l("res-id"));
		if (res == null) {
			sv.reply(r, NO_RES);
			return;
		}
		Group g = sv.groups.get(r.l("dep-code"));
		Rec m = g == null ? null : g.memberOf(u.uid);
		if (g != null && m == null) {
			sv.reply(r, NO_MEMBER);
			return;
		}
		if (m != null)
			m.put("h_r_id", res.id);
		else
			u.headRes = res.id;
		for (long w : sv.watchers(u.uid))
			if (sv.umSession(w) != null)
				sv.sysMessage(w, EB_MSG_TYPE.EB_MSG_USER_HEAD_CHANGE, null, u.uid, res.id + ";" + sv.addr() + ";" + CM, null, false);
		sv.reply(r, OK, m == null ? kv() : member(m));
	}

	private void online(Req r) {
		User u = me(r);
		if (u == null)
			return;
		Session old = sv.umSession(u.uid);
		if (old != null && old != r.s)
			sv.push(old, EB_CALL_SIGN.EB_SIGN_FU_MSG, null, kv("msg_id", sv.id(), "msg_type", EB_MSG_TYPE.EB_MSG_ONLINE_ANOTHER.getValue(),
					"from_uid", u.uid), null);
		boolean again = r.id("us_id") != null && r.id("us_id") == u.usId; // back after a lost session
		u.umSid = r.s.sid;
		r.s.uid = u.uid;
		u.online = true;
		u.lineState = r.i("state", lineOnline());
		u.usId = sv.id();
		sv.chats.values().forEach(c -> c.call.joined.remove(u.uid)); // a new session enters nothing yet
		if (again)
			sv.later(500, () -> {
				sv.deliverInbox(u);
				sv.chatRole.notifyWaiting(u.uid);
			});
		sv.reply(r, OK, "us_id", u.usId, "uid", u.uid, "contact_info_ver", u.contactVer, "ent_group_ver", sv.groupVer, "my_group_ver",
				sv.groupVer);
		lineState(u, u.lineState);
	}

	private void offline(Req r) {
		User u = me(r);
		if (u == null)
			return;
		u.online = false;
		u.umSid = null;
		sv.chats.values().forEach(c -> c.call.joined.remove(u.uid));
		sv.reply(r, OK, "uid", u.uid);
		lineState(u, lineOffline());
	}

	/**
	 * Pushes what the user asked to load: subscribed functions (load-subfunc), emotions, line
	 * states of online contacts (load_ols_con) and group members (load-ols-gid, 0: all), and the
	 * messages that wait for it (load-msg).
	 */
	private void load(Req r) {
		User u = me(r);
		if (u == null)
			return;
		Session s = r.s;
		if (r.i("load-subfunc", 0) != 0)
			for (Rec f : sv.funcs) {
				StringBuilder b = new StringBuilder();
				f.forEach((k, v) -> b.append(b.length() == 0 ? "" : ";").append(k).append('=').append(v));
				sv.sysMessage(u.uid, EB_MSG_TYPE.EB_MSG_SUBSCRIBE_FUNC_INFO, null, null, b.toString(), f.s("func_name"), false);
			}
		for (Resource res : sv.resources.values())
			if (res.type == EB_RESOURCE_TYPE.EB_RESOURCE_EMOTION.ordinal())
				sv.emotion(u, res);
		Set<Long> seen = new LinkedHashSet<>();
		if (r.i("load_ols_con", 0) != 0)
			for (Rec c : u.contacts.values())
				seen.add(c.l("con_uid"));
		Long gid = r.id("load-ols-gid"); // 0: all my groups
		for (Group g : sv.groups.values())
			if ((gid == null || gid == g.code) && g.memberOf(u.uid) != null)
				for (Rec m : g.members.values())
					seen.add(m.l("emp_uid"));
		for (Long o : seen)
			if (o != null && o != u.uid && sv.umSession(o) != null)
				sv.push(s, EB_CALL_SIGN.EB_SIGN_FU_MSG, null, kv("msg_id", sv.id(), "msg_type", EB_MSG_TYPE.EB_MSG_USER_LINE_STATE.getValue(),
						"from_uid", o, "msg_content", sv.users.get(o).lineState + ";" + sv.addr() + ";" + UM), null);
		if (r.i("load-msg", 0) != 0) {
			sv.deliverInbox(u);
			sv.chatRole.notifyWaiting(u.uid);
		}
		sv.reply(r, OK, "uid", u.uid);
	}

	/** The default card (a member record) of a user named by account or uid. */
	private void query(Req r) {
		User u = me(r);
		if (u == null)
			return;
		User t = sv.byAccount(r.str("q-account-info"));
		if (t == null) {
			sv.reply(r, NO_ACCOUNT);
			return;
		}
		Object[] card = t.defaultEmp == null ? null : findMember(t.defaultEmp);
		Rec m = card != null ? (Rec) card[1] : new Rec();
		if (card == null) { // no member record: the card of the account itself
			m.put("emp_uid", t.uid);
			m.put("emp_account", t.account);
			m.put("username", t.name);
			m.put("description", t.desc);
			m.put("h_r_id", t.headRes);
		}
		sv.reply(r, OK, member(m));
	}

	// ---------------------------------------------------------------- contacts

	private static Rec contactOf(User u, Long uid) {
		for (Rec c : u.contacts.values())
			if (uid != null && uid.equals(c.l("con_uid")))
				return c;
		return null;
	}

	private void editContact(Req r) {
		User u = me(r);
		if (u == null)
			return;
		Long conId = r.id("con_id"), ugid = r.id("ugid");
		if (ugid != null && !u.ugroups.containsKey(ugid)) {
			sv.reply(r, PARAM);
			return;
		}
		if (conId != null) {
			Rec c = u.contacts.get(conId);
			if (c == null) {
				sv.reply(r, NO_ACCOUNT);
				return;
			}
			copy(r, c, "contact", "name", "phone", "email", "address", "description", "company", "job_title", "fax", "tel", "url");
			if (r.p.pvs.containsKey("ugid"))
				c.put("ugid", ugid == null ? 0L : ugid);
			u.contactVer++;
			sv.reply(r, OK, c);
			return;
		}
		Long conUid = r.id("con_uid");
		String contact = r.str("contact");
		User t = conUid != null ? sv.users.get(conUid) : sv.byAccount(contact);
		if (conUid != null && t == null || t == null && contact == null || t == u) {
			sv.reply(r, t == u ? PARAM : conUid != null ? NO_ACCOUNT : PARAM);
			return;
		}
		for (Rec c : u.contacts.values())
			if (t != null && Long.valueOf(t.uid).equals(c.l("con_uid")) || contact != null && contact.equalsIgnoreCase(c.s("contact"))) {
				sv.reply(r, ACCOUNT_EXISTS);
				return;
			}
		Rec c = new Rec();
		for (String n : CONTACT)
			c.put(n, null);
		copy(r, c, CONTACT);
		c.put("con_id", sv.id());
		c.put("ugid", ugid == null ? 0L : ugid);
		c.put("con_uid", t == null ? null : t.uid);
		c.put("contact", contact != null ? contact : t.account);
		if (r.str("name") == null)
			c.put("name", t != null ? t.name : contact);
		u.contacts.put(c.l("con_id"), c);
		u.contactVer++;
		sv.reply(r, OK, c);
		if (t != null) {
			if (u.contactRequests.remove(t.uid)) { // t asked first: this accepts
				Rec tc = contactOf(t, u.uid);
				if (tc != null)
					sv.sysMessage(t.uid, EB_MSG_TYPE.EB_MSG_ACCEPT_ADD_CONTACT, null, u.uid, tc.l("con_id") + "," + t.contactVer, null, false);
			} else if (contactOf(t, u.uid) == null) {
				t.contactRequests.add(u.uid);
				String why = r.str("description");
				sv.sysMessage(t.uid, EB_MSG_TYPE.EB_MSG_REQ_ADD_CONTACT, null, u.uid,
						u.name + "(" + u.account + ")请求加为好友" + (why == null ? "" : "：" + why), null, false);
			}
		}
	}

	/** del_dest 1 also takes me out of the other's contacts; deleting a requester refuses it. */
	private void delContact(Req r) {
		User u = me(r);
		if (u == null)
			return;
		Long conId = r.id("con_id"), conUid = r.id("con_uid");
		Rec c = conId != null ? u.contacts.get(conId) : contactOf(u, conUid);
		if (c == null) {
			if (conUid != null && u.contactRequests.remove(conUid)) {
				sv.sysMessage(conUid, EB_MSG_TYPE.EB_MSG_REJECT_ADD_CONTACT, null, u.uid, u.name + "(" + u.account + ")拒绝加为好友", null, false);
				sv.reply(r, OK, "con_uid", conUid);
			} else {
				sv.reply(r, NO_ACCOUNT);
			}
			return;
		}
		u.contacts.remove(c.l("con_id"));
		u.contactVer++;
		User t = sv.users.get(c.l("con_uid"));
		if (t != null && r.i("del_dest", 0) == 1) {
			Rec tc = contactOf(t, u.uid);
			if (tc != null) {
				t.contacts.remove(tc.l("con_id"));
				t.contactVer++;
				sv.sysMessage(t.uid, EB_MSG_TYPE.EB_MSG_DELETE_CONTACT, null, u.uid, "1," + t.contactVer, null, false);
			}
		}
		sv.reply(r, OK, "con_id", c.l("con_id"), "con_uid", c.l("con_uid"));
	}

	private void loadContacts(Req r) {
		User u = me(r);
		if (u == null)
			return;
		Long onlyId = r.id("only_con_id"), onlyUid = r.id("only_con_uid");
		List<Map<String, Object>> items = new ArrayList<>();
		for (Rec c : u.contacts.values())
			if ((onlyId == null || onlyId.equals(c.l("con_id"))) && (onlyUid == null || onlyUid.equals(c.l("con_uid")))) {
				Map<String, Object> item = new Rec();
				item.putAll(c);
				Long o = c.l("con_uid");
				item.put("state", o != null && sv.umSession(o) != null ? lineOnline() : lineOffline());
				items.add(item);
			}
		sv.replyList(r, null, skip(items, r.i("offset", 0)), kv());
	}

	private void editContactGroup(Req r) {
		User u = me(r);
		if (u == null)
			return;
		Long ugid = r.id("ugid");
		String name = r.str("groupname");
		Rec g = ugid == null ? new Rec() : u.ugroups.get(ugid);
		if (g == null || name == null) {
			sv.reply(r, g == null ? NO_DEP : PARAM);
			return;
		}
		if (ugid == null) {
			g.put("ugid", sv.id());
			u.ugroups.put(g.l("ugid"), g);
		}
		g.put("groupname", name);
		u.contactVer++;
		sv.reply(r, OK, g);
	}

	/** Deletes a contact group; its contacts become ungrouped (ugid 0). */
	private void delContactGroup(Req r) {
		User u = me(r);
		if (u == null)
			return;
		Long ugid = r.id("ugid");
		if (ugid == null || u.ugroups.remove(ugid) == null) {
			sv.reply(r, NO_DEP);
			return;
		}
		for (Rec c : u.contacts.values())
			if (ugid.equals(c.l("ugid")))
				c.put("ugid", 0L);
		u.contactVer++;
		sv.reply(r, OK, "ugid", ugid);
	}

	// ---------------------------------------------------------------- enterprise, groups, members

	/** A group as the viewer sees it: its fields, member count and the viewer's member code. */
	Map<String, Object> group(Group g, long viewer) {
		Rec out = new Rec();
		out.putAll(g.info);
		Rec me = g.memberOf(viewer);
		out.put("emp_count", g.members.size());
		out.put("my_emp_id", me == null ? 0L : me.l("emp_code"));
		out.put("create_uid", g.creator);
		return out;
	}

	/** A member with its line state and where to reach it. */
	Map<String, Object> member(Rec m) {
		Rec out = new Rec();
		out.putAll(m);
		Long uid = m.l("emp_uid");
		out.put("state", uid != null && sv.umSession(uid) != null ? lineOnline() : lineOffline());
		out.put("um_server", sv.addr());
		out.put("um_app_name", UM);
		if (m.get("h_r_id") != null) {
			out.put("h_cm_server", sv.addr());
			out.put("h_cm_app_name", CM);
		}
		return out;
	}

	/** The group and the member record with this emp_code, or null. */
	private Object[] findMember(Long empCode) {
		for (Group g : sv.groups.values())
			if (g.members.containsKey(empCode))
				return new Object[] {g, g.members.get(empCode)};
		return null;
	}

	/** Whether uid may change the group: the enterprise's manager, or the personal group's creator. */
	private boolean manages(long uid, Group g) {
		return g.ent != null ? sv.entManager(uid, g.ent) : g.creator == uid;
	}

	/** Groups uid may see: departments (and their service members) and the personal groups it is in. */
	private boolean sees(long uid, Group g) {
		return g.ent != null || g.memberOf(uid) != null;
	}

	private void toMembers(Group g, EB_MSG_TYPE type, Long from, String content, Long except) {
		for (Rec m : new ArrayList<>(g.members.values())) {
			Long uid = m.l("emp_uid");
			if (uid != null && !uid.equals(except))
				sv.sysMessage(uid, type, g.code, from, content, null, false);
		}
	}

	private void editEnt(Req r) {
		User u = me(r);
		if (u == null)
			return;
		Rec e = sv.ents.get(r.l("ent_code"));
		if (e == null || !sv.entManager(u.uid, e.l("ent_code"))) {
			sv.reply(r, e == null ? NO_ENT : NOT_AUTH);
			return;
		}
		copy(r, e, "ent_name", "phone", "fax", "email", "url", "address", "description");
		sv.groupVer++;
		sv.reply(r, OK, e);
	}

	/**
	 * FENT_INFO/FDEP_INFO/FEMP_INFO pushes (with the request's Cid), then the ENT_LOAD reply:
	 * load-ent-dep: the enterprise and its departments; load-my-group: my personal groups; load-emp
	 * alone: my own member records;
	 * dep-code: that group (its members with load-emp, or only emp-uid's); emp-code: that member;
	 * emp-uid alone: that user's member records; search-key: members whose name or account has it.
	 */
	private void loadEnt(Req r) {
		User u = me(r);
		if (u == null)
			return;
		List<Map<String, Object>> ents = new ArrayList<>(), deps = new ArrayList<>(), emps = new ArrayList<>();
		Rec e = sv.entOf(u.uid);
		if (r.i("load-ent-dep", 0) != 0 && e != null) {
			ents.add(e);
			for (Group g : sv.groups.values())
				if (g.ent != null && g.ent.equals(e.l("ent_code")))
					deps.add(group(g, u.uid));
		}
		if (r.i("load-my-group", 0) != 0)
			for (Group g : sv.groups.values())
				if (g.ent == null && g.memberOf(u.uid) != null)
					deps.add(group(g, u.uid));
		Long dep = r.id("dep-code"), emp = r.id("emp-code"), empUid = r.id("emp-uid");
		String key = r.str("search-key");
		if (r.i("load-emp", 0) != 0 && dep == null && emp == null && empUid == null && key == null)
			for (Group g : sv.groups.values())
				if (g.memberOf(u.uid) != null)
					emps.add(member(g.memberOf(u.uid)));
		if (dep != null) {
			Group g = sv.groups.get(dep);
			if (g == null || !sees(u.uid, g)) {
				sv.reply(r, g == null ? NO_DEP : NOT_AUTH);
				return;
			}
			if (r.i("load-emp", 0) == 0 && empUid == null)
				deps.add(group(g, u.uid));
			else
				for (Rec m : g.members.values())
					if (empUid == null || empUid.equals(m.l("emp_uid")))
						emps.add(member(m));
		}
		Rec mine = sv.entOf(u.uid);
		for (Group g : sv.groups.values()) {
			if (g.memberOf(u.uid) == null && (g.ent == null || mine == null || !g.ent.equals(mine.l("ent_code"))))
				continue; // look-ups stay within my enterprise and my groups
			for (Rec m : g.members.values()) {
				boolean hit = emp != null && emp.equals(m.l("emp_code")) || dep == null && empUid != null && empUid.equals(m.l("emp_uid"))
						|| key != null && (contains(m.s("username"), key) || contains(m.s("emp_account"), key));
				if (hit)
					emps.add(member(m));
			}
		}
		if (emp != null && emps.isEmpty()) {
			sv.reply(r, NO_MEMBER);
			return;
		}
		for (Map<String, Object> x : ents)
			sv.push(r.s, EB_CALL_SIGN.EB_SIGN_FENT_INFO, r.p.param("Cid"), x, null);
		for (Map<String, Object> x : deps)
			sv.push(r.s, EB_CALL_SIGN.EB_SIGN_FDEP_INFO, r.p.param("Cid"), x, null);
		for (Map<String, Object> x : emps)
			sv.push(r.s, EB_CALL_SIGN.EB_SIGN_FEMP_INFO, r.p.param("Cid"), x, null);
		int n = ents.size() + deps.size() + emps.size();
		sv.later(150 + 10L * n, () -> sv.reply(r, OK, "ent-count", ents.size(), "dep-count", deps.size(), "emp-count", emps.size()));
	}

	private static boolean contains(String s, String key) {
		return s != null && s.toLowerCase().contains(key.toLowerCase());
	}

	/** Adds or edits a department (ent_code given) or a personal group. */
	private void editGroup(Req r) {
		User u = me(r);
		if (u == null)
			return;
		Long ent = r.id("ent_code"), dep = r.id("dep_code"), parent = r.id("parent_code");
		Group g = dep == null ? null : sv.groups.get(dep);
		Group pg = parent == null ? null : sv.groups.get(parent);
		Long entOf = g != null ? g.ent : ent;
		if (dep != null && g == null || parent != null && (pg == null || parent.equals(dep) || !java.util.Objects.equals(pg.ent, entOf))) {
			sv.reply(r, NO_DEP);
			return;
		}
		if (g == null && ent != null && !sv.ents.containsKey(ent)) {
			sv.reply(r, NO_ENT);
			return;
		}
		if (g != null ? !manages(u.uid, g) : ent != null && !sv.entManager(u.uid, ent)) {
			sv.reply(r, NOT_AUTH);
			return;
		}
		if (g == null) {
			if (r.str("dep_name") == null) {
				sv.reply(r, PARAM);
				return;
			}
			g = newGroup(ent, u, r.str("dep_name"), (ent == null ? EB_GROUP_TYPE.EB_GROUP_TYPE_GROUP : EB_GROUP_TYPE.EB_GROUP_TYPE_DEPARTMENT).getValue());
			if (ent == null)
				addMember(g, u, null, 1);
		}
		copy(r, g.info, "dep_name", "parent_code", "phone", "fax", "email", "url", "address", "description", "type");
		sv.groupVer++;
		sv.reply(r, OK, group(g, u.uid));
		if (dep != null)
			toMembers(g, EB_MSG_TYPE.EB_MSG_UPDATE_GROUP, u.uid, g.info.s("dep_name"), u.uid);
	}

	/** The creator deletes a personal group; any other member leaves it. */
	private void delGroup(Req r) {
		User u = me(r);
		if (u == null)
			return;
		Group g = sv.groups.get(r.l("dep_code"));
		if (g == null) {
			sv.reply(r, NO_DEP);
			return;
		}
		if (g.ent == null && g.creator != u.uid && g.memberOf(u.uid) != null) {
			Rec m = g.memberOf(u.uid);
			toMembers(g, EB_MSG_TYPE.EB_MSG_EXIT_GROUP, u.uid, String.valueOf(u.uid), null);
			g.members.remove(m.l("emp_code"));
			sv.groupVer++;
			sv.reply(r, OK, "dep_code", g.code);
			return;
		}
		if (!manages(u.uid, g)) {
			sv.reply(r, NOT_AUTH);
			return;
		}
		for (Group c : sv.groups.values())
			if (Long.valueOf(g.code).equals(c.info.l("parent_code"))) {
				sv.reply(r, SUB_DEP);
				return;
			}
		sv.groups.remove(g.code);
		sv.groupVer++;
		toMembers(g, EB_MSG_TYPE.EB_MSG_DELETE_GROUP, u.uid, g.info.s("dep_name"), u.uid);
		sv.reply(r, OK, "dep_code", g.code);
	}

	Group newGroup(Long ent, User creator, String name, int type) {
		Group g = new Group(sv.id(), ent, creator.uid, Transport.randomKey(16));
		for (String n : DEP)
			g.info.put(n, null);
		g.info.put("ent_code", ent == null ? 0L : ent);
		g.info.put("dep_code", g.code);
		g.info.put("dep_name", name);
		g.info.put("parent_code", 0L);
		g.info.put("type", type);
		sv.groups.put(g.code, g);
		sv.groupVer++;
		return g;
	}

	Rec addMember(Group g, User t, Req r, int managerLevel) {
		Rec m = new Rec();
		for (String n : EMP)
			m.put(n, null);
		if (r != null)
			copy(r, m, EMP);
		m.put("emp_code", sv.id());
		m.put("emp_uid", t.uid);
		m.put("dep_code", g.code);
		m.put("emp_account", t.account);
		if (m.get("username") == null)
			m.put("username", t.name);
		if (m.get("manager_level") == null)
			m.put("manager_level", managerLevel);
		if (t.headRes != null)
			m.put("h_r_id", t.headRes);
		g.members.put(m.l("emp_code"), m);
		sv.groupVer++;
		return m;
	}

	/**
	 * Adds a member (emp_uid, or emp_account; a department may make a new account) or edits one
	 * (emp_code); a different dep_code of the same enterprise moves it.
	 */
	private void editMember(Req r) {
		User u = me(r);
		if (u == null)
			return;
		Long dep = r.id("dep_code"), emp = r.id("emp_code");
		Group g = dep == null ? null : sv.groups.get(dep);
		if (emp != null) {
			Object[] found = findMember(emp);
			if (found == null) {
				sv.reply(r, NO_MEMBER);
				return;
			}
			Group from = (Group) found[0];
			Rec m = (Rec) found[1];
			boolean self = Long.valueOf(u.uid).equals(m.l("emp_uid"));
			if (!self && !manages(u.uid, from)) {
				sv.reply(r, NOT_AUTH);
				return;
			}
			if (g != null && g != from) {
				if (g.ent == null || !g.ent.equals(from.ent) || !manages(u.uid, g)) {
					sv.reply(r, NOT_AUTH);
					return;
				}
				if (g.memberOf(m.l("emp_uid")) != null) {
					sv.reply(r, ACCOUNT_EXISTS);
					return;
				}
				from.members.remove(emp);
				m.put("dep_code", g.code);
				g.members.put(emp, m);
			} else if (dep != null && g == null) {
				sv.reply(r, NO_DEP);
				return;
			}
			copy(r, m, "username", "gender", "birthday", "job_title", "job_position", "cell_phone", "fax", "work_phone", "email", "address",
					"description");
			if (!self || manages(u.uid, g != null ? g : from))
				copy(r, m, "manager_level");
			sv.groupVer++;
			sv.reply(r, OK, member(m));
			return;
		}
		if (g == null) {
			sv.reply(r, NO_DEP);
			return;
		}
		if (g.ent != null ? !sv.entManager(u.uid, g.ent) : g.memberOf(u.uid) == null) {
			sv.reply(r, NOT_AUTH);
			return;
		}
		User t = r.id("emp_uid") != null ? sv.users.get(r.id("emp_uid")) : sv.byAccount(r.str("emp_account"));
		if (t == null && g.ent != null && r.str("emp_account") != null && r.id("emp_uid") == null) {
			t = new User(sv.id()); // a new employee account; its password is set with findpwd/regauth
			t.account = r.str("emp_account");
			t.pwd = Transport.randomKey(20);
			t.name = r.str("username") != null ? r.str("username") : t.account;
			t.setting = sv.users.get(u.uid).setting;
			sv.users.put(t.uid, t);
		}
		if (t == null || t.visitor || g.memberOf(t.uid) != null) {
			sv.reply(r, t == null || t.visitor ? NO_ACCOUNT : ACCOUNT_EXISTS);
			return;
		}
		Rec m = addMember(g, t, r, 0);
		sv.reply(r, OK, member(m));
		toMembers(g, EB_MSG_TYPE.EB_MSG_ADD_2_GROUP, u.uid, m.l("emp_code") + ";" + t.uid, null);
	}

	/** Removes a member: itself (EXIT_GROUP) or by the group's manager (REMOVE_GROUP). */
	private void delMember(Req r) {
		User u = me(r);
		if (u == null)
			return;
		Object[] found = findMember(r.l("emp_code"));
		if (found == null) {
			sv.reply(r, NO_MEMBER);
			return;
		}
		Group g = (Group) found[0];
		Rec m = (Rec) found[1];
		Long uid = m.l("emp_uid");
		boolean self = Long.valueOf(u.uid).equals(uid);
		if (!self && !manages(u.uid, g)) {
			sv.reply(r, NOT_AUTH);
			return;
		}
		toMembers(g, self ? EB_MSG_TYPE.EB_MSG_EXIT_GROUP : EB_MSG_TYPE.EB_MSG_REMOVE_GROUP, u.uid, String.valueOf(uid), null);
		g.members.remove(m.l("emp_code"));
		sv.groupVer++;
		sv.reply(r, OK, "emp_code", m.l("emp_code"), "dep_code", g.code, "emp_uid", uid);
	}
}
