// Part of the stand-in back-end server (stubs/server), which replaces the real back end in tests.
package net.galvelix.server;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

/**
 * The server's state. Records the client reads as entities (contacts, contact groups,
 * enterprises, groups, members) are kept as maps named after the entity fields, so a reply
 * carries them as they are.
 */
final class Model {
	private Model() {}

	/** Field name -> value (Long ids and times, Integer counts and flags, String text). */
	static final class Rec extends LinkedHashMap<String, Object> {
		private static final long serialVersionUID = 1L;

		Long l(String k) {
			Object v = get(k);
			return v instanceof Number ? ((Number) v).longValue() : null;
		}

		String s(String k) {
			Object v = get(k);
			return v == null ? null : String.valueOf(v);
		}
	}

	static final class App {
		final long id;
		final String key, prefix;
		final Set<String> onlineKeys = new HashSet<>();

		App(long id, String key, String prefix) {
			this.id = id;
			this.key = key;
			this.prefix = prefix;
		}
	}

	static final class User {
		final long uid;
		String account, pwd;
		boolean visitor;
		String name, desc = "";
		int setting;
		Long defaultEmp, headRes;
		String onlineKey, acmKey, umSid;
		long usId;
		boolean online;
		int lineState;
		long contactVer;
		int resetCode; // made by eb_l_findpwd, checked by eb_l_regauth
		final Map<Long, Rec> contacts = new LinkedHashMap<>();
		final Map<Long, Rec> ugroups = new LinkedHashMap<>();
		/** uids that asked to become my contact and are still waiting */
		final Set<Long> contactRequests = new HashSet<>();
		/** system messages waiting for delivery (broadcasts until acknowledged) */
		final List<Rec> inbox = new ArrayList<>();

		User(long uid) {
			this.uid = uid;
		}
	}

	/** A department of an enterprise (ent != null) or a personal group. */
	static final class Group {
		final long code;
		final Long ent;
		final long creator;
		final String umKey;
		final Rec info = new Rec();
		/** emp_code -> member record */
		final Map<Long, Rec> members = new LinkedHashMap<>();
		Call call;

		Group(long code, Long ent, long creator, String umKey) {
			this.code = code;
			this.ent = ent;
			this.creator = creator;
			this.umKey = umKey;
		}

		Rec memberOf(long uid) {
			for (Rec m : members.values())
				if (Long.valueOf(uid).equals(m.l("emp_uid")))
					return m;
			return null;
		}
	}

	static final class Call {
		final long id;
		final String key;
		final long caller;
		final Long callee, dep;
		Chat chat;
		boolean accepted, refused, ended;
		/** users who placed or answered the call and are about to enter its chat */
		final Set<Long> joined = new HashSet<>();
		ScheduledFuture<?> timer;

		Call(long id, String key, long caller, Long callee, Long dep) {
			this.id = id;
			this.key = key;
			this.caller = caller;
			this.callee = callee;
			this.dep = dep;
		}
	}

	static final class Chat {
		final long id;
		final String key;
		final Call call;
		/** uid -> Sid of the chat-manager session that entered */
		final Map<Long, String> in = new HashMap<>();
		/** messages kept for members who are not in the chat */
		final Map<Long, List<Msg>> pending = new HashMap<>();
		/** members already told (fu_msg) that messages wait */
		final Set<Long> notified = new HashSet<>();

		Chat(long id, String key, Call call) {
			this.id = id;
			this.key = key;
			this.call = call;
		}
	}

	static final class Msg {
		final long id, from;
		final Chat chat;
		final Rec head; // Pv values of the eb_cm_msg request
		final int type, sub, offFile, packLen;
		final long size;
		final byte[] data;
		final BitSet got = new BitSet();
		final String time;
		final Set<Long> receivers = new HashSet<>(); // accepted an online file
		boolean done, cancelled;
		Long resId;

		Msg(long id, long from, Chat chat, Rec head, int type, int sub, int offFile, int packLen, long size, String time) {
			this.id = id;
			this.from = from;
			this.chat = chat;
			this.head = head;
			this.type = type;
			this.sub = sub;
			this.offFile = offFile;
			this.packLen = packLen > 0 ? packLen : 1100;
			this.size = size;
			this.data = new byte[(int) size];
			this.time = time;
		}

		int chunks() {
			return (int) ((size + packLen - 1) / packLen);
		}

		boolean complete() {
			return got.cardinality() >= chunks();
		}
	}

	/** An emotion, head picture or offline file kept by the server. */
	static final class Resource {
		final long id;
		final int type;
		final String desc, md5;
		final byte[] data;
		final Msg msg; // the message of an offline file

		Resource(long id, int type, String desc, String md5, byte[] data, Msg msg) {
			this.id = id;
			this.type = type;
			this.desc = desc;
			this.md5 = md5;
			this.data = data;
			this.msg = msg;
		}
	}
}
