// Part of the stand-in back-end server (stubs/server), which replaces the real back end in tests.
package net.galvelix.server;

import static net.galvelix.server.StandInServer.*;

import net.galvelix.eb.constants.EB_CALL_SIGN;
import net.galvelix.server.Model.Call;
import net.galvelix.server.Model.Chat;
import net.galvelix.server.Model.Group;
import net.galvelix.server.Model.Rec;
import net.galvelix.server.Model.User;
import net.galvelix.server.StandInServer.Req;
import net.galvelix.service.constants.EB_GROUP_TYPE;
import net.galvelix.service.constants.EB_MSG_TYPE;

/**
 * Calls on the user manager. A call has a key (um-key) that lets its parties enter its chat
 * (eb_c_enter gives the chat's cm-id and cm-key); a group's calls use the group's key. Requests
 * are made as from_uid, which must be the user that went online on that session.
 *
 * <p>Pushes: fc_call to the callee (call-id, from_uid, f-info, dep-code for a group); fc_ack to
 * the caller (call-id, from_uid = callee, ack-type 1 accept / 2 reject / 3 callee offline /
 * 4 time-out, um-key, f-info); fc_hangup to the other party (call-id, from_uid, hangup).
 */
final class CallRole {
	private final StandInServer sv;

	CallRole(StandInServer sv) {
		this.sv = sv;
		sv.on(UM, "eb_c_call", this::call);
		sv.on(UM, "eb_c_ack", this::ack);
		sv.on(UM, "eb_c_enter", this::enter);
		sv.on(UM, "eb_c_hangup", this::hangup);
		sv.on(UM, "eb_v_request", r -> video(r, "v-type"));
		sv.on(UM, "eb_v_ack", r -> video(r, "ack-type"));
		sv.on(UM, "eb_v_end", r -> video(r, null));
	}

	/** The user of the session, when from_uid names it; replies NOT_AUTH and gives null if not. */
	private User me(Req r, Long from) {
		User u = r.s.uid != null && r.s.uid.equals(from) ? sv.users.get(from) : null;
		if (u == null)
			sv.reply(r, NOT_AUTH);
		return u;
	}

	static boolean party(Call c, long uid, StandInServer sv) {
		if (c.dep != null) {
			Group g = sv.groups.get(c.dep);
			return g != null && g.memberOf(uid) != null;
		}
		return c.caller == uid || c.callee != null && c.callee == uid;
	}

	private Call newCall(long caller, Long callee, Group g) {
		Call c = new Call(sv.id(), g != null ? g.umKey : Transport.randomKey(16), caller, callee, g == null ? null : g.code);
		c.chat = new Chat(c.id, Transport.randomKey(16), c); // the client finds a chat's call by chat-id = call-id
		sv.calls.put(c.id, c);
		sv.chats.put(c.chat.id, c.chat);
		if (g != null)
			g.call = c;
		c.joined.add(caller);
		return c;
	}

	/** Rings the group's online members that are not in the call yet. */
	private void ringGroup(Call c, Group g, User from) {
		for (Rec m : g.members.values()) {
			Long uid = m.l("emp_uid");
			if (uid != null && !c.joined.contains(uid) && !c.chat.in.containsKey(uid))
				sv.push(sv.umSession(uid), EB_CALL_SIGN.EB_SIGN_FC_CALL, null,
						kv("call-id", c.id, "from_uid", from.uid, "dep-code", g.code, "f-info", sv.card(from, uid)), null);
		}
	}

	/**
	 * A user (to_uid), a group (dep-code; the group's open call is reused), or, with c2d 1 and
	 * call-id, a one-to-one call turned into a new personal group with to_uid added.
	 */
	private void call(Req r) {
		User u = me(r, r.l("from_uid"));
		if (u == null)
			return;
		Long to = r.id("to_uid"), dep = r.id("dep-code"), old = r.id("call-id");
		if (dep != null) {
			Group g = sv.groups.get(dep);
			if (g == null || g.memberOf(u.uid) == null) {
				sv.reply(r, g == null ? NO_DEP : NOT_AUTH);
				return;
			}
			Call c = g.call != null && !g.call.ended ? g.call : newCall(u.uid, null, g);
			c.joined.add(u.uid);
			sv.reply(r, OK, "call-id", c.id, "dep-code", g.code, "um-server", sv.addr(), "um-key", c.key);
			ringGroup(c, g, u);
			return;
		}
		User t = to == null ? null : sv.users.get(to);
		if (t == null || t == u) {
			sv.reply(r, t == null ? NO_ACCOUNT : PARAM);
			return;
		}
		if (r.i("c2d", 0) == 1 && old != null) {
			Call o = sv.calls.get(old);
			if (o == null || o.dep != null || !party(o, u.uid, sv)) {
				sv.reply(r, o == null ? NO_CALL : NOT_AUTH);
				return;
			}
			User peer = sv.users.get(o.caller == u.uid ? o.callee : o.caller);
			Group g = sv.userRole.newGroup(null, u, u.name + "," + peer.name + "," + t.name, EB_GROUP_TYPE.EB_GROUP_TYPE_TEMP.getValue());
			User[] others = peer == t ? new User[] {peer} : new User[] {peer, t};
			sv.userRole.addMember(g, u, null, 1);
			for (User m : others)
				sv.userRole.addMember(g, m, null, 0);
			Call c = newCall(u.uid, null, g);
			sv.reply(r, OK, "call-id", c.id, "dep-code", g.code, "um-server", sv.addr(), "um-key", c.key);
			for (User m : others)
				sv.sysMessage(m.uid, EB_MSG_TYPE.EB_MSG_CALL_2_GROUP, g.code, u.uid, String.valueOf(c.id), null, false);
			ringGroup(c, g, u);
			return;
		}
		Call c = newCall(u.uid, t.uid, null);
		sv.reply(r, OK, "call-id", c.id, "um-server", sv.addr());
		if (sv.umSession(t.uid) != null) {
			sv.push(sv.umSession(t.uid), EB_CALL_SIGN.EB_SIGN_FC_CALL, null, kv("call-id", c.id, "from_uid", u.uid, "f-info", sv.card(u, t.uid)), null);
			c.timer = sv.later(sv.callTimeoutMs, () -> {
				if (c.accepted || c.ended)
					return;
				c.ended = c.refused = true;
				ack(c, t, 4);
				sv.push(sv.umSession(t.uid), EB_CALL_SIGN.EB_SIGN_FC_HANGUP, null, kv("call-id", c.id, "from_uid", u.uid, "hangup", 1), null);
			});
		} else { // the callee is offline: the call goes on, and it gets the messages when it comes online
			c.accepted = true;
			sv.later(100, () -> ack(c, t, 3));
		}
	}

	/** fc_ack to the caller of c. */
	private void ack(Call c, User callee, int ackType) {
		sv.push(sv.umSession(c.caller), EB_CALL_SIGN.EB_SIGN_FC_ACK, null, kv("call-id", c.id, "from_uid", callee.uid, "ack-type", ackType,
				"um-key", ackType == 1 || ackType == 3 ? c.key : null, "f-info", sv.card(callee, c.caller)), null);
	}

	/** The callee accepts (1) or refuses (2); a group member accepting a group call. */
	private void ack(Req r) {
		User u = me(r, r.l("from_uid"));
		if (u == null)
			return;
		Call c = sv.calls.get(r.l("call-id"));
		int type = r.i("ack-type", 1);
		if (c == null || c.ended && c.dep == null || !party(c, u.uid, sv) || c.dep == null && c.caller == u.uid) {
			sv.reply(r, c == null || c.ended ? NO_CALL : NOT_AUTH);
			return;
		}
		if (type == 1)
			c.joined.add(u.uid);
		if (c.dep == null) {
			if (c.timer != null)
				c.timer.cancel(false);
			if (type == 1)
				c.accepted = true;
			else
				c.ended = c.refused = true;
			ack(c, u, type);
		}
		sv.reply(r, OK, "call-id", c.id, "um-server", sv.addr(), "um-key", c.key, "dep-code", c.dep);
	}

	/** A party with the call's key gets the chat: cm-server, cm-id, cm-key. */
	private void enter(Req r) {
		User u = me(r, r.l("from_uid"));
		if (u == null)
			return;
		Call c = sv.calls.get(r.l("call-id"));
		if (c == null || c.refused || !party(c, u.uid, sv)) {
			sv.reply(r, c == null || c.refused ? NO_CALL : NOT_AUTH);
		} else if (!c.key.equals(r.str("um-key"))) {
			sv.reply(r, UM_KEY);
		} else {
			sv.reply(r, OK, "call-id", c.id, "cm-server", sv.addr(), "cm-app-name", CM, "cm-id", c.chat.id, "cm-key", c.chat.key);
		}
	}

	/** Ends a one-to-one call and tells the other party; leaves a group call. */
	private void hangup(Req r) {
		User u = me(r, r.l("from_uid"));
		if (u == null)
			return;
		Call c = sv.calls.get(r.l("call-id"));
		if (c == null || !party(c, u.uid, sv)) {
			sv.reply(r, c == null ? NO_CALL : NOT_AUTH);
			return;
		}
		c.joined.remove(u.uid);
		if (c.dep == null) {
			if (c.timer != null)
				c.timer.cancel(false);
			boolean wasOpen = !c.ended;
			c.ended = true;
			long other = c.caller == u.uid ? c.callee : c.caller;
			if (wasOpen)
				sv.push(sv.umSession(other), EB_CALL_SIGN.EB_SIGN_FC_HANGUP, null,
						kv("call-id", c.id, "from_uid", u.uid, "hangup", r.i("hangup", 1)), null);
		}
		sv.reply(r, OK, "call-id", c.id);
	}

	/** Video requests of a call's party (from = its uid or account); no push goes with them. */
	private void video(Req r, String echo) {
		String from = r.str("from");
		User u = r.s.uid == null ? null : sv.users.get(r.s.uid);
		Call c = sv.calls.get(r.l("call-id"));
		if (u == null || from == null || !(from.equals(String.valueOf(u.uid)) || from.equalsIgnoreCase(u.account))) {
			sv.reply(r, NOT_AUTH);
		} else if (c == null || c.ended || !party(c, u.uid, sv)) {
			sv.reply(r, c == null || c.ended ? NO_CALL : NOT_AUTH);
		} else {
			sv.reply(r, OK, "call-id", c.id, echo == null ? "from" : echo, echo == null ? from : r.p.pvs.get(echo));
		}
	}
}
