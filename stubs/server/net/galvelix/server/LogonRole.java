// Part of the stand-in back-end server (stubs/server), which replaces the real back end in tests.
package net.galvelix.server;

import static net.galvelix.server.StandInServer.*;

import java.util.Map;

import net.galvelix.server.Model.App;
import net.galvelix.server.Model.Group;
import net.galvelix.server.Model.Rec;
import net.galvelix.server.Model.User;
import net.galvelix.server.StandInServer.Req;

/**
 * The logon centre: app authentication, account and visitor logon (and logon again with the
 * acm-key), queries of a user's or group's user manager, password recovery.
 */
final class LogonRole {
	private final StandInServer sv;

	LogonRole(StandInServer sv) {
		this.sv = sv;
		sv.on(LC, "eb_load_test", r -> sv.reply(r, OK, "test-count", r.i("test-count", 0)));
		sv.on(LC, "eb_l_logon", this::logon);
		sv.on(LC, "eb_l_query", this::query);
		sv.on(LC, "eb_l_regauth", this::regauth);
		sv.on(LC, "eb_l_findpwd", this::findpwd);
	}

	/** What a logon reply tells about the account (AccountInfo fields). */
	Map<String, Object> account(User u) {
		Rec e = sv.entOf(u.uid);
		return kv("uid", u.uid, "account", u.account, "user_name", u.name, "description", u.desc, "online_key", u.onlineKey,
				"acm_key", u.acmKey, "address", sv.addr(), "http_address", sv.addr(), "setting", u.setting, "default_emp", u.defaultEmp, "h_r_id", u.headRes,
				"h_cm_server", u.headRes == null ? null : sv.addr(), "ent_code", e == null ? null : e.l("ent_code"), "ent_name",
				e == null ? null : e.s("ent_name"));
	}

	private void logon(Req r) {
		App app = sv.apps.get(r.l("app_id"));
		String appOk = r.str("app_ok");
		Long uid = r.id("uid");
		if (uid == null && appOk == null) { // app authentication: pwd = MD5(app_id + app key)
			if (app == null || r.str("pwd") == null || !r.str("pwd").equals(sv.md5(app.id + app.key))) {
				sv.reply(r, APP_KEY);
				return;
			}
			String key = Transport.randomKey(32);
			app.onlineKeys.add(key);
			sv.reply(r, OK, "app_id", app.id, "app_online_key", key, "deploy_id", sv.deployId, "account_prefix",
					app.prefix, "save_conversations", 1);
			return;
		}
		if (app == null || !app.onlineKeys.contains(appOk)) {
			sv.reply(r, APP_TIMEOUT);
			return;
		}
		User u;
		if (uid == null) { // visitor
			u = new User(sv.id());
			u.visitor = true;
			u.account = "visitor" + u.uid;
			u.name = "visitor" + u.uid;
			sv.users.put(u.uid, u);
		} else {
			u = sv.users.get(uid);
			if (u == null) {
				sv.reply(r, NO_ACCOUNT);
				return;
			}
			String acm = r.str("acm-key");
			boolean ok = acm != null ? acm.equals(u.acmKey)
					: !u.visitor && r.str("pwd") != null && r.str("pwd").equals(sv.md5(u.uid + u.pwd));
			if (!ok) {
				sv.reply(r, acm != null ? ONLINE_KEY : ACC_PWD);
				return;
			}
		}
		u.onlineKey = Transport.randomKey(24);
		u.acmKey = Transport.randomKey(24);
		sv.reply(r, OK, account(u));
	}

	/**
	 * rt 2: the uid of an account (logon); rt 4: the user manager of an account, or of a group
	 * (dep_code); rt 1: the user manager to register an account at.
	 */
	private void query(Req r) {
		if (sv.app(r) == null) {
			sv.reply(r, APP_TIMEOUT);
			return;
		}
		int rt = r.i("rt", 0);
		Long dep = r.id("dep_code");
		if (rt == 4 && dep != null) { // the group's key only for a member that is online
			Group g = sv.groups.get(dep);
			Long from = r.id("from_uid");
			boolean member = g != null && from != null && g.memberOf(from) != null && sv.umSession(from) != null;
			if (g == null)
				sv.reply(r, NO_DEP);
			else
				sv.reply(r, OK, "dep-code", dep, "um-server", sv.addr(), "um-app-name", UM, "um-key", member ? g.umKey : null);
			return;
		}
		User u = sv.byAccount(r.str("account"));
		if (rt == 1) { // where an account is (or would be) registered
			sv.reply(r, OK, "uid", u == null ? null : u.uid, "um-server", sv.addr(), "um-app-name", UM);
			return;
		}
		if (u == null || rt != 2 && rt != 4) {
			sv.reply(r, u == null ? NO_ACCOUNT : PARAM);
			return;
		}
		// rt 4: an offline user is told by the code (EB_STATE_USER_OFFLINE), as the library reads it
		sv.reply(r, rt == 4 && sv.umSession(u.uid) == null ? USER_OFFLINE : OK, "uid", u.uid, "account", u.account, "um-server",
				sv.addr(), "um-app-name", UM);
	}

	/** Confirms a registration or sets a new password with the code sent by findpwd. */
	private void regauth(Req r) {
		User u = sv.byAccount(r.str("account"));
		if (sv.app(r) == null) {
			sv.reply(r, APP_TIMEOUT);
		} else if (u == null) {
			sv.reply(r, NO_ACCOUNT);
		} else if (u.resetCode == 0 || r.i("reg_code", -1) != u.resetCode) {
			sv.reply(r, NOT_AUTH);
		} else {
			if (r.str("reset_pwd") != null)
				u.pwd = r.str("reset_pwd");
			u.resetCode = 0;
			sv.reply(r, OK, "uid", u.uid, "account", u.account);
		}
	}

	/** Makes a reset code (a real server mails it to the account). */
	private void findpwd(Req r) {
		User u = sv.byAccount(r.str("account"));
		if (sv.app(r) == null) {
			sv.reply(r, APP_TIMEOUT);
		} else if (u == null || u.visitor) {
			sv.reply(r, NO_ACCOUNT);
		} else {
			u.resetCode = 100000 + Transport.RANDOM.nextInt(900000);
			sv.reply(r, OK, "uid", u.uid, "account", u.account);
		}
	}
}
