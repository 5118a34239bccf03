package net.galvelix.service.localdatabase;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Transient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.SysDataCache;
import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.entity.AppAccountInfo;
import net.galvelix.service.entity.BroadcastMessage;
import net.galvelix.service.entity.CardInfo;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.service.entity.ContactInfo;
import net.galvelix.service.entity.DepartmentInfo;
import net.galvelix.service.entity.DepartmentVer;
import net.galvelix.service.entity.DynamicNews;
import net.galvelix.service.entity.EnterpriseInfo;
import net.galvelix.service.entity.FuncInfo;
import net.galvelix.service.entity.MemberInfo;
import net.galvelix.service.entity.PersonGroupInfo;
import net.galvelix.service.entity.PersonGroupVer;
import net.galvelix.service.entity.Resource;
import net.galvelix.service.entity.VersionInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Local storage. Each logged-on user has an SQLite database named SysDataCache.getLocalDataName(uid)
 * with one table per entity class (named after the class): "id" INTEGER PRIMARY KEY AUTOINCREMENT
 * plus a column per non-static field not marked @Transient whose type is a number, boolean or String
 * (other fields, such as nested objects or collections, are not stored). An object with
 * id 0 is inserted and gets the new id; any other id writes that row.
 * App-level values live in the "entboost_config" preferences; the app info, an entity, in the
 * small database APP_DB.
 */
public class DbDao {
	/**
	 * Renaming it loses every saved account, session id and uid.
	 */
	private static final String PREFS = "entboost_config";
	/**
	 * Separate from the per-user databases, so switching users in init does not touch it.
	 */
	private static final String APP_DB = "entboostAppDB";
	/**
	 * Stored without the service id prefix, unlike the keys below.
	 */
	private static final String KEY_DEPLOY_ID = "deploy_id";
	/** Preference keys that follow the service id, as LogonCenter reads them. */
	private static final String KEY_ACCOUNT = "Account";
	private static final String KEY_US_ID = "us_id";
	private static final String KEY_OAUTH = "oauth_key";
	private static final String KEY_HISTORY = "AccountHistorys";
	/**
	 * uid of the last saved user, read by getLogonUser to reopen its database.
	 */
	private static final String KEY_UID = "uid";
	/** Per-user name/value table, for values that are not entities. */
	private static final String CONFIG_TABLE = "UserConfig";
	private static final String NEW_CONTACT_INFO_VER = "new_contact_info_ver";

	private static final DbDao instance = new DbDao();
	/**
	 * Mappings depend only on the class, so one set serves every database.
	 */
	private static final Map<Class<?>, Mapping> mappings = new ConcurrentHashMap<Class<?>, Mapping>();

	/** The logged-on user's database; all access to it holds this object's lock. */
	private SQLiteDatabase db;
	/** Tables of db already created. */
	private final Set<String> made = new HashSet<String>();

	private DbDao() {
	}

	public static DbDao getInstance() {
		return instance;
	}

	/************************************ app-level values ************************************/

	private static SharedPreferences prefs() {
		Context context = EbCache.getInstance().getContext();
		// null without a context; callers then skip the preference work.
		return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static SysDataCache sysDataCache() {
		return EbCache.getInstance().getSysDataCache();
	}

	/**
	 * A null id removes the stored one.
	 */
	public static void saveDeploy_id(Long deploy_id) {
		SharedPreferences sp = prefs();
		if (sp == null) return;
		SharedPreferences.Editor editor = sp.edit();
		if (deploy_id == null) {
			editor.remove(KEY_DEPLOY_ID);
		} else {
			editor.putString(KEY_DEPLOY_ID, String.valueOf(deploy_id));
		}
		// apply changes the in-memory value now and writes to disk later.
		editor.apply();
	}

	public static String getDeploy_id() {
		SharedPreferences sp = prefs();
		return sp == null ? null : sp.getString(KEY_DEPLOY_ID, null);
	}

	/**
	 * Called once the app key is accepted: keeps the app info (no other code saves it) for
	 * getAppAccountInfo, and puts the last account and the account history of this service into
	 * SysDataCache.
	 */
	public static void initAppkeyLoginData() {
		SysDataCache sdc = sysDataCache();
		AppAccountInfo appInfo = sdc.getAppInfo();
		if (appInfo != null) {
			getInstance().saveAppAccountInfo(appInfo);
		}
		SharedPreferences sp = prefs();
		if (sp == null) return;
		String sid = sdc.getServiceId();
		sdc.setCurAccount(sp.getString(sid + KEY_ACCOUNT, null));
		// StringUtils.split drops empty pieces, so an empty history gives an empty array.
		sdc.setAccountHistorys(StringUtils.split(sp.getString(sid + KEY_HISTORY, ""), ','));
	}

	private SQLiteDatabase openAppDb() {
		Context context = EbCache.getInstance().getContext();
		// A new handle on each call; the caller closes it.
		return context == null ? null : context.openOrCreateDatabase(APP_DB, Context.MODE_PRIVATE, null);
	}

	private synchronized void saveAppAccountInfo(AppAccountInfo appInfo) {
		SQLiteDatabase d = openAppDb();
		if (d == null) return;
		try {
			// d is not db, so ensure runs its CREATE TABLE IF NOT EXISTS every time.
			saveOnly(d, appInfo);
		} finally {
			d.close();
		}
	}

	/**
	 * The app info saved when the app key was last accepted, or null.
	 */
	public synchronized AppAccountInfo getAppAccountInfo() {
		SQLiteDatabase d = openAppDb();
		if (d == null) return null;
		try {
			return first(load(d, AppAccountInfo.class, null, null, "id DESC"));
		} finally {
			d.close();
		}
	}

	/**
	 * Records a successful logon under the service id: the account (read back by LogonCenter for a
	 * logon without account), its oauth key, the session id, and the account history (most recent
	 * first), which SysDataCache also gets. A null account (visitor) stores only the session id.
	 */
	public void saveLoginInfo(String account) {
		SharedPreferences sp = prefs();
		if (sp == null) return;
		SysDataCache sdc = sysDataCache();
		String sid = sdc.getServiceId();
		AccountInfo user = sdc.getUser();
		SharedPreferences.Editor editor = sp.edit();
		// us_id is stored even for a visitor, who has no account.
		if (user != null && user.getUs_id() != null) {
			editor.putLong(sid + KEY_US_ID, user.getUs_id());
		}
		if (StringUtils.isNotBlank(account)) {
			editor.putString(sid + KEY_ACCOUNT, account);
			if (user != null && user.getOauth_key() != null) {
				// The oauth key is stored per account, so each account in the history keeps its
				// own.
				editor.putString(sid + KEY_OAUTH + account, user.getOauth_key());
			}
			List<String> history = new ArrayList<String>();
			history.add(account);
			for (String a : StringUtils.split(sp.getString(sid + KEY_HISTORY, ""), ',')) {
				// Exact, case-sensitive match. The current account moves to the front, the rest
				// keep their order, and the list is not capped.
				if (!a.equals(account)) history.add(a);
			}
			editor.putString(sid + KEY_HISTORY, StringUtils.join(history, ','));
			sdc.setCurAccount(account);
			sdc.setAccountHistorys(history.toArray(new String[0]));
		}
		editor.apply();
	}

	/************************************ the user's database ************************************/

	/**
	 * Opens (creating if needed) this user's database; the previous one is closed.
	 */
	public void init(Long uid) {
		Context context = EbCache.getInstance().getContext();
		String name = sysDataCache().getLocalDataName(uid);
		// Close, clear and reopen under one lock, so no method sees the new handle with the old
		// table set.
		synchronized (this) {
			if (db != null) db.close();
			// The new database has its own tables, so each must be checked again.
			made.clear();
			db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
		}
	}

	/**
	 * Saves the logged-on user (one row) and remembers its uid for getLogonUser.
	 */
	public void saveUser() {
		SysDataCache sdc = sysDataCache();
		AccountInfo user = sdc.getUser();
		if (user == null) return;
		synchronized (this) {
			// Before init nothing is saved, and the uid is not remembered either.
			if (db == null) return;
			saveOnly(db, user);
		}
		SharedPreferences sp = prefs();
		if (sp != null && user.getUid() != null) {
			sp.edit().putLong(sdc.getServiceId() + KEY_UID, user.getUid()).apply();
		}
	}

	/**
	 * SysDataCache asks for this only when it holds no user. Once a logon has opened a database in
	 * this process that means the user logged out, so the answer is null; before that (a new
	 * process) the last logged-on user's database is opened and its saved user returned.
	 */
	public AccountInfo getLogonUser() {
		synchronized (this) {
			if (db != null) return null;
		}
		SharedPreferences sp = prefs();
		if (sp == null) return null;
		// -1 means no uid was saved; any negative value is treated the same.
		long uid = sp.getLong(sysDataCache().getServiceId() + KEY_UID, -1L);
		if (uid < 0) return null;
		init(uid);
		synchronized (this) {
			return first(load(db, AccountInfo.class, null, null, "id DESC"));
		}
	}

	public void saveVersionInfo(VersionInfo versionInfo) {
		saveOnly(versionInfo);
	}

	public void saveNew_contact_info_ver(Long ver) {
		if (ver == null) return;
		synchronized (this) {
			if (db == null) return;
			ensureConfig();
			// name is the primary key, so this replaces the previous value.
			db.execSQL("INSERT OR REPLACE INTO " + CONFIG_TABLE + " (name, value) VALUES (?, ?)",
					new Object[] { NEW_CONTACT_INFO_VER, String.valueOf(ver) });
		}
	}

	private void ensureConfig() {
		// made also tracks this table, so after init it is created again on first use.
		if (made.add(CONFIG_TABLE)) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + CONFIG_TABLE + " (name TEXT PRIMARY KEY, value TEXT)");
		}
	}

	/**
	 * Puts the saved data of the user into the caches, so the app sees the last known state
	 * before the server answers: contacts, departments, personal groups and their members, the
	 * enterprise, functions, resources, dynamic news, the stored group versions (as the "old"
	 * ones) and cards.
	 */
	public void initLoginData() {
		List<ContactInfo> contacts;
		List<DepartmentInfo> departments;
		List<PersonGroupInfo> groups;
		List<MemberInfo> members;
		EnterpriseInfo enterprise;
		List<FuncInfo> funcs;
		List<Resource> resources;
		List<DynamicNews> news;
		DepartmentVer departmentVer;
		PersonGroupVer personGroupVer;
		List<CardInfo> cards;
		// Everything is read under one lock, so the whole set comes from one database even if init
		// runs meanwhile.
		synchronized (this) {
			if (db == null) return;
			contacts = load(db, ContactInfo.class, null, null, "id");
			departments = load(db, DepartmentInfo.class, null, null, "id");
			groups = load(db, PersonGroupInfo.class, null, null, "id");
			members = load(db, MemberInfo.class, null, null, "id");
			enterprise = first(load(db, EnterpriseInfo.class, null, null, "id DESC"));
			funcs = load(db, FuncInfo.class, null, null, "id");
			resources = load(db, Resource.class, null, null, "id");
			news = load(db, DynamicNews.class, null, null, "id");
			departmentVer = first(load(db, DepartmentVer.class, null, null, "id DESC"));
			personGroupVer = first(load(db, PersonGroupVer.class, null, null, "id DESC"));
			cards = load(db, CardInfo.class, null, null, "id");
		}
		// The caches are filled outside the lock: they take their own locks and call back here.
		SysDataCache sdc = sysDataCache();
		sdc.initContactInfos(contacts);
		sdc.initDepartmentInfos(departments);
		sdc.initPersonGroupInfos(groups);
		// LinkedHashMap keeps the groups in the order their first member was stored.
		Map<Long, List<MemberInfo>> byGroup = new LinkedHashMap<Long, List<MemberInfo>>();
		for (MemberInfo mi : members) {
			// A member without dep_code belongs to no group and is skipped.
			if (mi.getDep_code() == null) continue;
			if (!byGroup.containsKey(mi.getDep_code())) byGroup.put(mi.getDep_code(), new ArrayList<MemberInfo>());
			byGroup.get(mi.getDep_code()).add(mi);
		}
		for (Map.Entry<Long, List<MemberInfo>> e : byGroup.entrySet()) {
			sdc.setGroupMemberInfo(e.getKey(), e.getValue());
		}
		if (enterprise != null) sdc.initEnterpriseInfo(enterprise);
		sdc.initFuncInfo(funcs);
		sdc.initResource(resources);
		Vector<DynamicNews> newsList = sdc.getDynamicNewsList();
		// Iterating a Vector needs its lock; holding it also keeps each check and add together.
		synchronized (newsList) {
			for (DynamicNews n : news) {
				boolean present = false;
				for (DynamicNews o : newsList) {
					// Matched by sender: when the cache already has news from that sender, the
					// stored item is dropped.
					if (Objects.equals(o.getSender(), n.getSender())) present = true;
				}
				if (!present) newsList.add(n);
			}
		}
		if (departmentVer != null) sdc.setOldDepartmentVer(departmentVer);
		if (personGroupVer != null) sdc.setOldPersonGroupVer(personGroupVer);
		EbCache.getInstance().getChatCache().initCardInfos(cards);
	}

	/* contacts */

	public void saveContact(ContactInfo contact) {
		store(contact);
	}

	/**
	 * The table is made equal to the list (ids kept, new ones assigned).
	 */
	public void saveAllContacts(List<ContactInfo> contacts) {
		replaceAll(ContactInfo.class, contacts);
	}

	public void delContact(ContactInfo contact) {
		// With no id, con_id picks the row.
		remove(contact, "con_id");
	}

	/* departments, personal groups, members */

	public void saveDepartment(DepartmentInfo department) {
		store(department);
	}

	public void saveAllDepartment(List<DepartmentInfo> departments) {
		replaceAll(DepartmentInfo.class, departments);
	}

	public void delDepartmentInfo(DepartmentInfo department) {
		remove(department, "dep_code");
	}

	public void delAllDepartment() {
		clearTable(DepartmentInfo.class);
	}

	public void savePersonGroup(PersonGroupInfo group) {
		store(group);
	}

	public void saveAllPersonGroup(List<PersonGroupInfo> groups) {
		replaceAll(PersonGroupInfo.class, groups);
	}

	public void delPersonGroup(PersonGroupInfo group) {
		remove(group, "dep_code");
	}

	public void delAllPersonGroup() {
		clearTable(PersonGroupInfo.class);
	}

	/**
	 * Saves member records, one row per group (dep_code) and emp_code; ChatCache saves a user's
	 * records across groups under the user's id.
	 */
	public synchronized void saveUMembers(Long id, List<MemberInfo> members) {
		if (db == null || members == null) return;
		// One transaction: either all members are saved or none are.
		db.beginTransaction();
		try {
			for (MemberInfo mi : members) {
				// Rows are unique per dep_code and emp_code pair, so one emp_code can have a row
				// in each group.
				saveByKey(db, mi, "dep_code", "emp_code");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void delMember(MemberInfo member) {
		remove(member, "dep_code", "emp_code");
	}

	/**
	 * Deletes the stored members of a group.
	 */
	public synchronized void delMember(Long groupid) {
		if (db == null || groupid == null) return;
		Mapping m = mapping(MemberInfo.class);
		ensure(db, m);
		// The column is written as dep_code literally, unlike remove, which finds the field
		// through Mapping.field.
		db.execSQL("DELETE FROM " + q(m.table) + " WHERE dep_code=?", new Object[] { groupid });
	}

	public void delAllMember() {
		clearTable(MemberInfo.class);
	}

	/* enterprise and versions: one row each */

	public void saveEnt() {
		// No enterprise (null) leaves the stored row in place.
		saveOnly(sysDataCache().getEnterpriseInfo());
	}

	/**
	 * Saves SysDataCache's old department version, the one that describes the stored data.
	 */
	public void saveDepartmentVer() {
		saveOnly(sysDataCache().getOldDepartmentVer());
	}

	public void savePersonGroupVer() {
		saveOnly(sysDataCache().getOldPersonGroupVer());
	}

	/* news, cards, resources, functions, broadcasts */

	public void saveDynamicNews(DynamicNews news) {
		store(news);
	}

	public void delDynamicNews(DynamicNews news) {
		remove(news, "sender");
	}

	public void delAllDynamicNews() {
		clearTable(DynamicNews.class);
	}

	/**
	 * One row per to_card, like ChatCache's map.
	 */
	public synchronized void saveCardInfo(CardInfo card) {
		if (db == null || card == null) return;
		// A second card for the same to_card replaces the first.
		saveByKey(db, card, "to_card");
	}

	public void saveOrUpdateResource(Resource resource) {
		store(resource);
	}

	public void saveOrUpdateFuncInfo(FuncInfo funcInfo) {
		store(funcInfo);
	}

	public void saveBroadcastMessage(BroadcastMessage message) {
		store(message);
	}

	/**
	 * Saved broadcast messages, oldest first (empty before logon).
	 */
	public synchronized List<BroadcastMessage> getBroadcastMessages() {
		if (db == null) return new ArrayList<BroadcastMessage>();
		return load(db, BroadcastMessage.class, null, null, "id");
	}

	/************************************ chat messages ************************************/

	/**
	 * A message with a msgid writes the row that has that msgid, if any; otherwise the row with
	 * its id, or a new row.
	 */
	public synchronized void saveOrUpdateChatMsg(ChatRoomRichMsg msg) {
		if (db == null || msg == null) return;
		Mapping m = mapping(ChatRoomRichMsg.class);
		ensure(db, m);
		// Reusing the matching row's id turns save into a replace of that row, and msg's id
		// changes too. Only the first match is taken.
		if (msg.getMsgid() != null) {
			Cursor c = db.rawQuery("SELECT id FROM " + q(m.table) + " WHERE " + m.column("msgid") + "=?",
					new String[] { String.valueOf(msg.getMsgid()) });
			try {
				if (c.moveToFirst()) m.setId(msg, c.getLong(0));
			} finally {
				c.close();
			}
		}
		save(db, msg);
	}

	public synchronized void updateChatMsgStatus(Long msgid, int status) {
		if (db == null || msgid == null) return;
		Mapping m = mapping(ChatRoomRichMsg.class);
		ensure(db, m);
		// column throws IllegalStateException if ChatRoomRichMsg has no stored field of that name.
		db.execSQL("UPDATE " + q(m.table) + " SET " + m.column("status") + "=? WHERE " + m.column("msgid") + "=?",
				new Object[] { status, msgid });
	}

	/**
	 * Deletes every saved chat message (LogonCenter calls this when the app keeps no conversations).
	 */
	public void deleteChatMsgs() {
		clearTable(ChatRoomRichMsg.class);
	}

	/**
	 * Loads the one-to-one conversation with uid (messages to or from that user) into ChatCache,
	 * in time order, under the key uid.
	 */
	public void loadPersonChatMsg(Long uid) {
		if (uid == null) return;
		Mapping m = mapping(ChatRoomRichMsg.class);
		// chatType 0 is one-to-one; matching toUid or sender covers both directions.
		loadChatMsgs(uid, m.column("chatType") + "=0 AND (" + m.column("toUid") + "=? OR " + m.column("sender") + "=?)",
				String.valueOf(uid), String.valueOf(uid));
	}

	/**
	 * Loads the group conversation (messages whose target is the group) into ChatCache, in time
	 * order, under the key depCode.
	 */
	public void loadGroupChatMsg(Long depCode) {
		if (depCode == null) return;
		Mapping m = mapping(ChatRoomRichMsg.class);
		// chatType 1 is a group chat, whose toUid is the group.
		loadChatMsgs(depCode, m.column("chatType") + "=1 AND " + m.column("toUid") + "=?", String.valueOf(depCode));
	}

	private void loadChatMsgs(Long key, String where, String... args) {
		List<ChatRoomRichMsg> msgs;
		synchronized (this) {
			if (db == null) return;
			// id breaks ties between messages with the same msgTime.
			msgs = load(db, ChatRoomRichMsg.class, where, args, mapping(ChatRoomRichMsg.class).column("msgTime") + ", id");
		}
		// Done outside the lock, as in initLoginData.
		EbCache.getInstance().getChatCache().initChatMsgs(key, msgs);
	}

	/************************************ operations on the user's database ************************************/

	private synchronized void store(Object o) {
		if (db == null || o == null) return;
		save(db, o);
	}

	private synchronized void saveOnly(Object o) {
		if (db == null || o == null) return;
		saveOnly(db, o);
	}

	/**
	 * Deletes by id, or by the natural key when the object has no id yet.
	 */
	private synchronized void remove(Object o, String... keys) {
		if (db == null || o == null) return;
		Mapping m = mapping(o.getClass());
		ensure(db, m);
		long id = m.getId(o);
		// A stored object is deleted by id alone, and the keys are ignored.
		if (id != 0) {
			db.execSQL("DELETE FROM " + q(m.table) + " WHERE id=?", new Object[] { id });
			return;
		}
		StringBuilder where = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		for (String key : keys) {
			Field f = m.field(key);
			Object v = f == null ? null : m.value(f, o);
			// A missing key field or a null value deletes nothing.
			if (v == null) return;
			if (where.length() > 0) where.append(" AND ");
			where.append(q(f.getName())).append("=?");
			args.add(v);
		}
		db.execSQL("DELETE FROM " + q(m.table) + " WHERE " + where, args.toArray());
	}

	private synchronized void clearTable(Class<?> c) {
		if (db == null) return;
		Mapping m = mapping(c);
		ensure(db, m);
		// The rows go, the table stays, and made still lists it.
		db.execSQL("DELETE FROM " + q(m.table));
	}

	private synchronized void replaceAll(Class<?> c, List<?> list) {
		if (db == null || list == null) return;
		Mapping m = mapping(c);
		ensure(db, m);
		db.beginTransaction();
		try {
			// Runs inside the transaction: if a save throws, the old rows come back.
			db.execSQL("DELETE FROM " + q(m.table));
			for (Object o : list) {
				save(db, o);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/************************************ the mapper ************************************/

	private static String q(String name) {
		// Quoted, so field names that are SQL keywords still work as columns.
		return "\"" + name + "\"";
	}

	private static Mapping mapping(Class<?> c) {
		Mapping m = mappings.get(c);
		if (m == null) {
			m = new Mapping(c);
			mappings.put(c, m);
		}
		return m;
	}

	private void ensure(SQLiteDatabase d, Mapping m) {
		// made covers only the user's database. Other handles run the CREATE, which does nothing
		// once the table exists.
		if (d == db && made.contains(m.table)) return;
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(q(m.table))
				.append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
		// Columns are fixed when the table is first made; IF NOT EXISTS adds none for fields added
		// later.
		for (Field f : m.cols) {
			sql.append(", ").append(q(f.getName())).append(' ').append(sqlType(f));
		}
		d.execSQL(sql.append(')').toString());
		if (d == db) made.add(m.table);
	}

	/**
	 * id 0: insert and set the new id on the object; otherwise write the row with that id.
	 */
	private void save(SQLiteDatabase d, Object o) {
		Mapping m = mapping(o.getClass());
		ensure(d, m);
		long id = m.getId(o);
		List<String> names = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		// A known id is written explicitly, so INSERT OR REPLACE overwrites that row. Id 0 leaves
		// it out and AUTOINCREMENT picks one.
		if (id != 0) {
			names.add("id");
			args.add(id);
		}
		for (Field f : m.cols) {
			names.add(q(f.getName()));
			args.add(m.value(f, o));
		}
		String[] marks = new String[names.size()];
		Arrays.fill(marks, "?");
		// REPLACE deletes the old row and inserts a whole new one, so every column is rewritten.
		String sql = (id != 0 ? "INSERT OR REPLACE INTO " : "INSERT INTO ") + q(m.table) + " (" + StringUtils.join(names, ", ")
				+ ") VALUES (" + StringUtils.join(marks, ", ") + ")";
		SQLiteStatement st = d.compileStatement(sql);
		try {
			for (int i = 0; i < args.size(); i++) {
				Object v = args.get(i);
				// value() yields only null, Long, Double or String, matching these branches.
				if (v == null) {
					st.bindNull(i + 1);
				} else if (v instanceof Long) {
					st.bindLong(i + 1, (Long) v);
				} else if (v instanceof Double) {
					st.bindDouble(i + 1, (Double) v);
				} else {
					st.bindString(i + 1, v.toString());
				}
			}
			// id is INTEGER PRIMARY KEY, so the returned rowid is the new id.
			long rowId = st.executeInsert();
			if (id == 0) m.setId(o, rowId);
		} finally {
			st.close();
		}
	}

	/**
	 * Keeps a single row: the object's.
	 */
	private void saveOnly(SQLiteDatabase d, Object o) {
		Mapping m = mapping(o.getClass());
		ensure(d, m);
		// Rows get ids from 1 up, so with id 0 every row is deleted before the insert.
		d.execSQL("DELETE FROM " + q(m.table) + " WHERE id<>?", new Object[] { m.getId(o) });
		save(d, o);
	}

	/**
	 * Drops other rows with the same key values, then saves. A null key value only saves.
	 */
	private void saveByKey(SQLiteDatabase d, Object o, String... keys) {
		Mapping m = mapping(o.getClass());
		ensure(d, m);
		// The object's own row is kept; with id 0 this excludes nothing.
		StringBuilder where = new StringBuilder("id<>?");
		List<Object> args = new ArrayList<Object>();
		args.add(m.getId(o));
		for (String key : keys) {
			Field f = m.field(key);
			Object v = f == null ? null : m.value(f, o);
			// A null key value can match nothing, so the other rows stay.
			if (v == null) {
				save(d, o);
				return;
			}
			where.append(" AND ").append(q(f.getName())).append("=?");
			args.add(v);
		}
		d.execSQL("DELETE FROM " + q(m.table) + " WHERE " + where, args.toArray());
		save(d, o);
	}

	private <T> List<T> load(SQLiteDatabase d, Class<T> c, String where, String[] args, String orderBy) {
		Mapping m = mapping(c);
		ensure(d, m);
		List<T> list = new ArrayList<T>();
		Cursor cur = d.rawQuery("SELECT * FROM " + q(m.table) + (where != null ? " WHERE " + where : "")
				+ (orderBy != null ? " ORDER BY " + orderBy : ""), args);
		try {
			while (cur.moveToNext()) {
				T o = newInstance(c);
				// id always exists, because ensure creates it with every table.
				m.setId(o, cur.getLong(cur.getColumnIndex("id")));
				for (Field f : m.cols) {
					int i = cur.getColumnIndex(f.getName());
					// A column missing from the table leaves the field at its default.
					if (i >= 0) m.read(f, cur, i, o);
				}
				list.add(o);
			}
		} finally {
			cur.close();
		}
		return list;
	}

	private static <T> T first(List<T> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	private static <T> T newInstance(Class<T> c) {
		try {
			Constructor<T> k = c.getDeclaredConstructor();
			// Lets entities keep a private no-arg constructor.
			k.setAccessible(true);
			return k.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(c.getName() + " needs a no-arg constructor to be loaded", e);
		}
	}

	/** SQL type of a stored field, or null for a field that is not stored. */
	private static String sqlType(Field f) {
		Class<?> t = f.getType();
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == boolean.class || t == Boolean.class) return "INTEGER";
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) return "REAL";
		if (t == String.class) return "TEXT";
		return null;
	}

	/**
	 * The stored fields of one entity class, found up its class hierarchy.
	 */
	private static final class Mapping {
		final String table;
		Field id;
		final List<Field> cols = new ArrayList<Field>();

		Mapping(Class<?> c) {
			// Simple name only: two classes with the same name in different packages share a
			// table.
			table = c.getSimpleName();
			Set<String> names = new HashSet<String>();
			// Superclass fields are stored too, so a GroupVer subclass's table holds GroupVer's
			// columns.
			for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
				for (Field f : k.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || f.isAnnotationPresent(Transient.class)
							|| sqlType(f) == null || !names.add(f.getName().toLowerCase())) continue;
					f.setAccessible(true);
					if (f.getName().equalsIgnoreCase("id")) {
						Class<?> t = f.getType();
						// An id field of another type is neither the id nor a column.
						if (t == int.class || t == Integer.class || t == long.class || t == Long.class) id = f;
					} else {
						cols.add(f);
					}
				}
			}
		}

		/** The stored field for a property name, compared ignoring case and '_'; null if none. */
		Field field(String property) {
			// dep_code, depCode and DEPCODE all match the same field.
			String p = property.replace("_", "");
			for (Field f : cols) {
				if (f.getName().replace("_", "").equalsIgnoreCase(p)) return f;
			}
			return null;
		}

		/** The quoted column of a property the code relies on. */
		String column(String property) {
			Field f = field(property);
			if (f == null) throw new IllegalStateException(table + " has no stored field for " + property);
			return q(f.getName());
		}

		long getId(Object o) {
			// A class with no id field reads as 0, so every save of it inserts.
			if (id == null) return 0;
			try {
				Object v = id.get(o);
				return v == null ? 0 : ((Number) v).longValue();
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		void setId(Object o, long value) {
			if (id == null) return;
			try {
				Class<?> t = id.getType();
				// An int field needs an Integer, so the long is narrowed.
				id.set(o, t == int.class || t == Integer.class ? (Object) (int) value : (Object) value);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		/** The SQL value of a field: Long, Double, String or null. */
		Object value(Field f, Object o) {
			try {
				Object v = f.get(o);
				if (v == null) return null;
				// Booleans are stored as 1 and 0.
				if (v instanceof Boolean) return ((Boolean) v) ? 1L : 0L;
				if (v instanceof Float || v instanceof Double) return ((Number) v).doubleValue();
				if (v instanceof Number) return ((Number) v).longValue();
				return v.toString();
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		void read(Field f, Cursor c, int i, Object o) {
			Class<?> t = f.getType();
			try {
				if (c.isNull(i)) {
					// A primitive keeps its default, because null cannot be set into it.
					if (!t.isPrimitive()) f.set(o, null);
				} else if (t == int.class || t == Integer.class) {
					f.set(o, c.getInt(i));
				} else if (t == long.class || t == Long.class) {
					f.set(o, c.getLong(i));
				} else if (t == boolean.class || t == Boolean.class) {
					// Any nonzero value reads as true.
					f.set(o, c.getLong(i) != 0);
				} else if (t == float.class || t == Float.class) {
					f.set(o, c.getFloat(i));
				} else if (t == double.class || t == Double.class) {
					f.set(o, c.getDouble(i));
				} else {
					f.set(o, c.getString(i));
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
