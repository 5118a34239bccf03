/*
 * Exercises the user-manager calls of EntboostUM against a test server and checks both the reply
 * each call reports and the state it leaves in EntboostCache. Each test makes fresh accounts
 * through the base class, then drives the callback-style API through ok or fails. These helpers
 * hand a listener of the wanted type to a lambda and wait for its reply. Several tests then empty
 * a cache and reload it, either from the server or, through restart, from the logged-on user's
 * local database, to show the change was stored and not only cached. restart reads the current
 * user, so it must run while someone is logged on.
 */
package net.galvelix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.galvelix.service.EntboostCache;
import net.galvelix.service.EntboostUM;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.SysDataCache;
import net.galvelix.service.constants.EB_RESOURCE_TYPE;
import net.galvelix.service.constants.EB_STATE_CODE;
import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.entity.CallInfo;
import net.galvelix.service.entity.CardInfo;
import net.galvelix.service.entity.ContactInfo;
import net.galvelix.service.entity.EnterpriseInfo;
import net.galvelix.service.entity.FuncInfo;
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
import net.galvelix.service.listener.LoadMemberListener;
import net.galvelix.service.listener.QueryUserListener;
import net.galvelix.service.listener.SearchMemberListener;
import net.galvelix.service.listener.SetHeadListener;
import net.galvelix.service.localdatabase.DbDao;

import org.junit.Test;

/** Jobs 6-12: the user manager. */
public class UserManagerJobsTest extends JobTestBase {

	/** Calls the library with a new listener of the type and returns the success call's first argument. */
	@SuppressWarnings("unchecked")
	static <R, T> R ok(Class<T> type, String success, Consumer<T> call) {
		// The reply's listener is what the library calls back, and await is given the name of the
		// success callback; its result is used as that callback's argument array.
		Reply<T> r = reply(type);
		call.accept(r.listener);
		Object[] a = r.await(success);
		// A success callback with no arguments yields null. Because the cast to R is unchecked, a
		// wrong R only fails where the caller uses the value, not here.
		return a.length == 0 ? null : (R) a[0];
	}

	/**
	 * Returns the failure text for the call, which tests compare to exact library or server
	 * messages.
	 */
	static <T> String fails(Class<T> type, Consumer<T> call) {
		Reply<T> r = reply(type);
		call.accept(r.listener);
		return r.failure();
	}

	/** A restart: caches emptied, the user's database reopened and its data loaded back. */
	static void restart() {
		// The user is read after clear, so this depends on clear leaving the logged-on user in
		// place. init opens that user's database, and initLoginData fills the caches back from it,
		// which is what the asserts after a restart check.
		SysDataCache sdc = EbCache.getInstance().getSysDataCache();
		sdc.clear();
		DbDao.getInstance().init(sdc.getUser().getUid());
		DbDao.getInstance().initLoginData();
	}

	/**
	 * Creates a personal group with only a name set and returns the id given to
	 * onEditGroupSuccess, which tests then use as the group's dep_code.
	 */
	static Long addGroup(String name) {
		PersonGroupInfo g = new PersonGroupInfo();
		g.setDep_name(name);
		return ok(EditGroupListener.class, "onEditGroupSuccess", l -> EntboostUM.addPersonGroup(g, l));
	}

	static boolean hasFunc(long subId, String name) {
		// The id is turned into text before the comparison, so for example subId 42 matches a
		// FuncInfo whose sub_id is "42" and whose func_name equals the given name.
		return EntboostCache.getFuncInfos().stream().anyMatch(f -> String.valueOf(subId).equals(f.getSub_id()) && name.equals(f.getFunc_name()));
	}

	static ContactInfo contact(Consumer<EditContactListener> call) {
		return ok(EditContactListener.class, "onEditContactSuccess", call);
	}

	@Test
	public void logonLoadsServiceData() {
		// Registers a function on the test server with one sub entry, so the later logon has a
		// function list to load.
		long func = server.addFunction(Map.of("func_name", "Daily news", "location", "1", "display_index", "1"),
				List.of(Map.of("func_name", "Today")));
		// The friend has no firm and the account gets a firm name made unique by nanoTime, so the
		// account's logon brings exactly one enterprise department.
		String account = newAccount(), friend = newAccount();
		Long pal = register(friend, null);
		register(account, "Load Firm " + System.nanoTime());
		AccountInfo me = logon(account, PWD);
		// The contact group and the contact are made in the first session, so the third logon must
		// load them rather than find them already cached.
		Long ugid = ok(EditGroupListener.class, "onEditGroupSuccess", l -> EntboostUM.addContactGroup("Family", l));
		contact(l -> EntboostUM.addContact(pal, "Pal", null, ugid, l));
		logout();
		// a group someone else made with me in it
		logon(friend, PWD);
		// The friend creates a group and adds this account to it, so the account sees a personal
		// group it did not create.
		Long team = addGroup("Their team");
		ok(AddToPersonGroupListener.class, "onAddToPersonGroupSuccess", l -> EntboostUM.addToPersonGroup(team, Collections.singleton(me.getUid()), l));
		logout();

		logon(account, PWD);
		// The caches fill after logon returns, so the test polls until every expected count is
		// reached: one department, one personal group, one contact, one contact group, the
		// function and a default card.
		await("service data", () -> EntboostCache.getEnterpriseInfo() != null && EntboostCache.getDepartments().size() == 1
				&& EntboostCache.getPersonGroups().size() == 1 && EntboostCache.getContactInfos().size() == 1
				&& EntboostCache.getContactGroups().size() == 1 && hasFunc(func, "Daily news")
				&& EntboostCache.getMyDefaultMember() != null);
		Long dep = EntboostCache.getDepartments().get(0).getDep_code();
		assertTrue(EntboostCache.getEnterpriseInfo().getEnt_name().startsWith("Load Firm"));
		assertEquals(team, EntboostCache.getPersonGroups().get(0).getDep_code());
		assertTrue(EntboostCache.isExistMember(dep, me.getUid()));
		assertEquals(dep, EntboostCache.getMyDefaultMember().getDep_code());
		assertEquals(ugid, EntboostCache.getContactInfo(pal).getUgid());
		assertEquals("Family", EntboostCache.getContactGroups().get(0).getGroupname());

		// After the caches are emptied, the same values must come back from the local database
		// alone.
		restart();
		assertTrue(EntboostCache.getEnterpriseInfo().getEnt_name().startsWith("Load Firm"));
		assertEquals(dep, EntboostCache.getDepartments().get(0).getDep_code());
		assertEquals(team, EntboostCache.getPersonGroups().get(0).getDep_code());
		assertTrue(EntboostCache.isExistMember(dep, me.getUid()));
		assertEquals("Pal", EntboostCache.getContactInfo(pal).getName());
		assertTrue(hasFunc(func, "Daily news"));
	}

	@Test
	public void contacts() {
		String a2 = newAccount(), a3 = newAccount(), a4 = newAccount();
		Long u2 = register(a2, null), u3 = register(a3, null), u4 = register(a4, null);
		newUser(null);
		// The contact is added by uid with a description and no group (null ugid).
		ContactInfo c2 = contact(l -> EntboostUM.addContact(u2, "Two", "met at work", null, l));
		assertEquals(u2, c2.getCon_uid());
		assertEquals(c2.getCon_id(), EntboostCache.getContactInfo(u2).getCon_id());
		// Adding the same uid again fails with the library's exact duplicate-contact message.
		assertEquals("添加的联系人已经存在！", fails(EditContactListener.class, l -> EntboostUM.addContact(u2, "Again", null, null, l)));

		MemberInfo m3 = new MemberInfo();
		m3.setEmp_uid(u3);
		m3.setEmp_account(a3);
		m3.setUsername("Three");
		assertFalse(EntboostUM.isContactMember(m3));
		// When adding from a MemberInfo, the contact's name comes from the member's username, not
		// from the "hello" argument, and isContactMember flips from false to true.
		ContactInfo c3 = contact(l -> EntboostUM.addContact(m3, "hello", l));
		assertEquals("Three", c3.getName());
		assertTrue(EntboostUM.isContactMember(m3));

		CallInfo call = new CallInfo();
		call.setCallTo(u4);
		call.setCallTo_account(a4);
		CardInfo card = new CardInfo();
		card.setNa("Four");
		card.setEm(a4);
		card.setEn("Four Ltd");
		card.setTel("555-4");
		call.setCardInfo(card);
		// When adding from a CallInfo, the card fields fill the contact (company from en), and the
		// contact can then be looked up by the callee's account string.
		ContactInfo c4 = contact(l -> EntboostUM.addContact(call, l));
		assertEquals("Four Ltd", c4.getCompany());
		assertEquals(c4.getCon_id(), EntboostCache.getContactInfo(a4).getCon_id());
		// A CallInfo naming an existing contact hits the same duplicate message as an add by uid.
		assertEquals("添加的联系人已经存在！", fails(EditContactListener.class, l -> EntboostUM.addContact(call, l)));

		contact(l -> EntboostUM.editContact(c2.getCon_id(), a2, "Deux", "colleague", l));
		assertEquals("Deux", EntboostCache.getContactInfoById(c2.getCon_id()).getName());
		assertEquals("colleague", EntboostCache.getContactInfoById(c2.getCon_id()).getDescription());
		// The long form of editContact also sets the phone, which the cache holds as a Long.
		ContactInfo full = contact(l -> EntboostUM.editContact(c3.getCon_id(), a3, "Trois", 12345L, "t@mail.test", "Street 3", "d3",
				"Co3", "Boss", "fax3", "tel3", "http://three.test", l));
		assertEquals("Boss", full.getJob_title());
		assertEquals(Long.valueOf(12345L), EntboostCache.getContactInfo(u3).getPhone());

		Long ugid = ok(EditGroupListener.class, "onEditGroupSuccess", l -> EntboostUM.addContactGroup("Work", l));
		// Moving only changes the group id; the earlier rename to "Deux" must survive the move.
		contact(l -> EntboostUM.moveContact(c2.getCon_id(), ugid, l));
		assertEquals(ugid, EntboostCache.getContactInfo(u2).getUgid());
		assertEquals("Deux", EntboostCache.getContactInfo(u2).getName());

		ok(DelContactListener.class, "onDelContactSuccess", l -> EntboostUM.delContact(c4.getCon_id(), l));
		assertNull(EntboostCache.getContactInfo(u4));

		// The contact cache is emptied and refilled from the server. Two contacts remain, u2 and
		// u3, because u4 was deleted, and the edits and the move are kept.
		EbCache.getInstance().getSysDataCache().getContactInfos().clear();
		ok(LoadContactListener.class, "onLoadContactSuccess", l -> EntboostUM.loadContact(l));
		assertEquals(2, EntboostCache.getContactInfos().size());
		assertEquals("Trois", EntboostCache.getContactInfo(u3).getName());
		assertEquals(ugid, EntboostCache.getContactInfo(u2).getUgid());

		// The local database must match the server: deleted u4 is gone and edited fields are kept.
		restart();
		assertEquals(2, EntboostCache.getContactInfos().size());
		assertEquals("Deux", EntboostCache.getContactInfo(u2).getName());
		assertEquals(ugid, EntboostCache.getContactInfo(u2).getUgid());
		assertEquals("Co3", EntboostCache.getContactInfo(u3).getCompany());
		assertNull(EntboostCache.getContactInfo(u4));
	}

	@Test
	public void contactGroups() {
		Long u2 = register(newAccount(), null);
		newUser(null);
		Long ugid = ok(EditGroupListener.class, "onEditGroupSuccess", l -> EntboostUM.addContactGroup("Friends", l));
		assertEquals("Friends", EntboostCache.getContactGroups().get(0).getGroupname());
		// Renaming returns the same ugid and updates the one cached group in place, so the count
		// stays 1.
		assertEquals(ugid, ok(EditGroupListener.class, "onEditGroupSuccess", l -> EntboostUM.editContactGroup(ugid, "Pals", l)));
		assertEquals(1, EntboostCache.getContactGroups().size());
		assertEquals("Pals", EntboostCache.getContactGroups().get(0).getGroupname());
		assertEquals(ugid, contact(l -> EntboostUM.addContact(u2, "Two", null, ugid, l)).getUgid());

		// Deleting a group leaves its contact in place with ugid 0, both in the cache and after a
		// reload from the server.
		ok(DelGroupListener.class, "onDelGroupSuccess", l -> EntboostUM.delContactGroup(ugid, l));
		assertTrue(EntboostCache.getContactGroups().isEmpty());
		assertEquals(Long.valueOf(0), EntboostCache.getContactInfo(u2).getUgid());
		ok(LoadContactListener.class, "onLoadContactSuccess", l -> EntboostUM.loadContact(l));
		assertEquals(Long.valueOf(0), EntboostCache.getContactInfo(u2).getUgid());
	}

	@Test
	public void personalGroups() {
		Long u2 = register(newAccount(), null), u3 = register(newAccount(), null);
		AccountInfo me = newUser(null);
		Long dep = addGroup("Team");
		assertEquals("Team", EntboostCache.getGroup(dep).getDep_name());
		assertEquals(dep, EntboostCache.getPersonGroups().get(0).getDep_code());

		// This overload takes a set of groups plus one uid and reports a MemberInfo for that user.
		MemberInfo m2 = ok(AddToPersonGroupListener.class, "onAddToPersonGroupSuccess",
				l -> EntboostUM.addToPersonGroup(Collections.singleton(dep), u2, l));
		assertEquals(u2, m2.getEmp_uid());
		// This overload takes one group plus a set of uids, and the reported member carries that
		// group's code.
		MemberInfo m3 = ok(AddToPersonGroupListener.class, "onAddToPersonGroupSuccess",
				l -> EntboostUM.addToPersonGroup(dep, Collections.singleton(u3), l));
		assertEquals(dep, m3.getDep_code());
		assertTrue(EntboostCache.isExistMember(dep, u2) && EntboostCache.isExistMember(dep, u3));

		// After the member cache is cleared, the reload gives 3 members: the creator plus u2 and
		// u3.
		EbCache.getInstance().getSysDataCache().getGroupMemberInfos().clear();
		ok(LoadMemberListener.class, "onLoadMemberSuccess", l -> EntboostUM.loadMembers(dep, l));
		assertEquals(3, EntboostCache.getGroupMemberInfos(dep).size());
		assertTrue(EntboostCache.isExistMember(dep, me.getUid()));

		// Deleting m2 removes it from the cache at once, and a fresh load then gives 2 members.
		ok(DelMemberListener.class, "onDelMemberSuccess", l -> EntboostUM.delGroupMember(m2, l));
		assertFalse(EntboostCache.isExistMember(dep, u2));
		ok(LoadMemberListener.class, "onLoadMemberSuccess", l -> EntboostUM.loadMembers(dep, l));
		assertEquals(2, EntboostCache.getGroupMemberInfos(dep).size());

		// Deleting the group removes it from both the single-group lookup and the personal group
		// list.
		ok(DelGroupListener.class, "onDelGroupSuccess", l -> EntboostUM.delPersonGroup(dep, l));
		assertNull(EntboostCache.getGroup(dep));
		assertTrue(EntboostCache.getPersonGroups().isEmpty());
	}

	@Test
	public void enterpriseDepartmentsEmployees() {
		String firm = "Ent Firm " + System.nanoTime();
		newUser(firm);
		// Registering with a firm creates its enterprise and one root department, which arrive
		// after logon, so the test waits for both.
		await("enterprise", () -> EntboostCache.getEnterpriseInfo() != null && EntboostCache.getDepartments().size() == 1);
		Long root = EntboostCache.getDepartments().get(0).getDep_code();
		EnterpriseInfo ent = ok(LoadEnterpriseListener.class, "onLoadEnterpriseSuccess", l -> EntboostUM.loadEnterprise(l));
		assertEquals(firm, ent.getEnt_name());
		// updateEnterprise changes contact fields but must leave the enterprise name as
		// registered.
		ent = ok(EditEntListener.class, "onEditEntSuccess", l -> EntboostUM.updateEnterprise("110", "119", "e@firm.test", "http://firm.test", "Road 1", "ours", l));
		assertEquals("110", ent.getPhone());
		assertEquals("Road 1", EntboostCache.getEnterpriseInfo().getAddress());
		assertEquals(firm, EntboostCache.getEnterpriseInfo().getEnt_name());

		// The new department is created under root and becomes root's first child in
		// getNextDepartmentInfos.
		Long dep = ok(EditGroupListener.class, "onEditGroupSuccess",
				l -> EntboostUM.addDepartment("Sales", root, "1", null, null, null, null, null, l));
		assertEquals("Sales", EntboostCache.getDepartment(dep).getDep_name());
		assertEquals(dep, EntboostCache.getNextDepartmentInfos(root).get(0).getDep_code());
		// Editing returns the same department code while the name and display index change.
		assertEquals(dep, ok(EditGroupListener.class, "onEditGroupSuccess",
				l -> EntboostUM.editDepartment(dep, "Sales East", root, "2", null, null, null, null, null, l)));
		assertEquals("Sales East", EntboostCache.getDepartment(dep).getDep_name());

		MemberInfo emp = ok(EditMemberListener.class, "onEditMemberSuccess", l -> EntboostUM.addEmployer(dep, newAccount(), "Ann", l));
		assertEquals("Ann", EntboostCache.getMemberByCode(emp.getEmp_code()).getUsername());
		assertTrue(EntboostCache.isExistMember(dep, emp.getEmp_uid()));
		MemberInfo edited = ok(EditMemberListener.class, "onEditMemberSuccess", l -> EntboostUM.editEmployer(dep, emp.getEmp_code(), "Anna",
				1, 19900101, "Clerk", 2, "139", null, null, null, null, null, 0, l));
		assertEquals("Clerk", edited.getJob_title());
		assertEquals("Anna", EntboostCache.getMemberByCode(emp.getEmp_code()).getUsername());
		// Moving the employee to root moves its membership: it now exists in root and no longer in
		// dep.
		MemberInfo moved = ok(EditMemberListener.class, "onEditMemberSuccess", l -> EntboostUM.moveEmployer(root, emp.getEmp_code(), l));
		assertEquals(root, moved.getDep_code());
		assertTrue(EntboostCache.isExistMember(root, emp.getEmp_uid()));
		assertFalse(EntboostCache.isExistMember(dep, emp.getEmp_uid()));

		ok(DelGroupListener.class, "onDelGroupSuccess", l -> EntboostUM.delDepartment(dep, l));
		assertNull(EntboostCache.getDepartment(dep));
		logout();

		// A user without a firm has no enterprise loaded, so adding and editing departments fail
		// with separate add and edit messages. The old root code is used only as some department
		// id.
		newUser(null);
		assertNull(EntboostCache.getEnterpriseInfo());
		assertEquals("当前用户没有加载企业信息，无法添加企业用户！",
				fails(EditGroupListener.class, l -> EntboostUM.addDepartment("X", 0L, null, null, null, null, null, null, l)));
		assertEquals("当前用户没有加载企业信息，无法编辑企业用户！",
				fails(EditGroupListener.class, l -> EntboostUM.editDepartment(root, "X", 0L, null, null, null, null, null, null, l)));
	}

	@Test
	public void profile() {
		AccountInfo me = newUser("Profile Firm " + System.nanoTime());
		// setDescription and the head changes below act on the default card, so the test waits for
		// it first.
		await("default card", () -> EntboostCache.getMyDefaultMember() != null);
		ok(EditInfoListener.class, "onEditInfoSuccess", l -> EntboostUM.changeUserName("Neo", l));
		assertEquals("Neo", EntboostCache.getUser().getUser_name());
		ok(EditInfoListener.class, "onEditInfoSuccess", l -> EntboostUM.setDescription("the one", l));
		assertEquals("the one", EntboostCache.getUser().getDescription());
		ok(EditInfoListener.class, "onEditInfoSuccess", l -> EntboostUM.editUserInfo("Thomas", "coder", l));
		assertEquals("Thomas", EntboostCache.getUser().getUser_name());
		assertEquals("coder", EntboostCache.getUser().getDescription());

		// Arguments are new password then old. A wrong old password fails with the message for
		// EB_STATE_ACC_PWD_ERROR.
		assertEquals(EB_STATE_CODE.getMessage(EB_STATE_CODE.EB_STATE_ACC_PWD_ERROR.getValue()),
				fails(EditInfoListener.class, l -> EntboostUM.changePassword("new-pwd", "not-it", l)));
		ok(EditInfoListener.class, "onEditInfoSuccess", l -> EntboostUM.changePassword("new-pwd", PWD, l));

		// The first default card is kept before switching, so the second head change can target it
		// by code.
		Long card = EntboostCache.getMyDefaultMember().getEmp_code();
		Long group = addGroup("Mine");
		// Creating a group gives this user a second member entry. loadMembers is needed so
		// getMember can find it.
		ok(LoadMemberListener.class, "onLoadMemberSuccess", l -> EntboostUM.loadMembers(group, l));
		Long other = EntboostCache.getMember(me.getUid(), group).getEmp_code();
		ok(EditInfoListener.class, "onEditInfoSuccess", l -> EntboostUM.setMyDefaultMemberCode(other, l));
		assertEquals(other, EntboostCache.getUser().getDefault_emp());
		assertEquals(other, EntboostCache.getMyDefaultMember().getEmp_code());

		long head = server.addResource(EB_RESOURCE_TYPE.EB_RESOURCE_HEAD, "face", new byte[] { 1, 2, 3 });
		// Without a card code, the head goes to the current default card (other) and to the user.
		ok(SetHeadListener.class, "onSetHeadSuccess", l -> EntboostUM.setUserHead(head, l));
		assertEquals(Long.valueOf(head), EntboostCache.getMemberByCode(other).getH_r_id());
		assertEquals(Long.valueOf(head), EntboostCache.getUser().getH_r_id());
		long head2 = server.addResource(EB_RESOURCE_TYPE.EB_RESOURCE_HEAD, "face 2", new byte[] { 4, 5 });
		// With a card code, the head goes to that card, which is no longer the default.
		ok(SetHeadListener.class, "onSetHeadSuccess", l -> EntboostUM.setUserHead(head2, card, l));
		assertEquals(Long.valueOf(head2), EntboostCache.getMemberByCode(card).getH_r_id());

		logout();
		// Logging on again with the new password proves the change reached the server.
		assertEquals(me.getUid(), logon(me.getAccount(), "new-pwd").getUid());
	}

	@Test
	public void lookUps() {
		long func = server.addFunction(Map.of("func_name", "Shop", "location", "2"), List.of(Map.of("func_name", "Cart"), Map.of("func_name", "Orders")));
		AccountInfo me = newUser("Look Firm " + System.nanoTime());
		await("default card", () -> EntboostCache.getMyDefaultMember() != null && EntboostCache.getDepartments().size() == 1);
		Long dep = EntboostCache.getDepartments().get(0).getDep_code();
		MemberInfo emp = ok(EditMemberListener.class, "onEditMemberSuccess", l -> EntboostUM.addEmployer(dep, newAccount(), "Zed Findable", l));

		// The search term differs in case from the name "Zed Findable", yet it finds exactly that
		// one employee.
		List<MemberInfo> found = ok(SearchMemberListener.class, "onSearchMemberSuccess", l -> EntboostUM.searchMember("findable", l));
		assertEquals(1, found.size());
		assertEquals(emp.getEmp_code(), found.get(0).getEmp_code());

		// Called with the account's own name, it returns the card that the user's default_emp
		// points to.
		MemberInfo myCard = ok(QueryUserListener.class, "onQueryUserSuccess", l -> EntboostUM.loadDafaultCardInfo(me.getAccount(), l));
		assertEquals(EntboostCache.getUser().getDefault_emp(), myCard.getEmp_code());
		assertEquals(EB_STATE_CODE.getMessage(EB_STATE_CODE.EB_STATE_ACCOUNT_NOT_EXIST.getValue()),
				fails(QueryUserListener.class, l -> EntboostUM.loadDafaultCardInfo("nobody@mail.test", l)));

		// With the member cache cleared, loadMemberByCode alone must bring the employee back.
		EbCache.getInstance().getSysDataCache().getGroupMemberInfos().clear();
		ok(LoadMemberListener.class, "onLoadMemberSuccess", l -> EntboostUM.loadMemberByCode(emp.getEmp_code(), l));
		assertEquals("Zed Findable", EntboostCache.getMemberByCode(emp.getEmp_code()).getUsername());
		// loadServiceMembers fills the department's list with 2 entries: the registering user and
		// the added employee.
		ok(LoadMemberListener.class, "onLoadMemberSuccess", l -> EntboostUM.loadServiceMembers(dep, l));
		assertEquals(2, EntboostCache.getGroupMemberInfos(dep).size());
		assertTrue(EntboostCache.isExistMember(dep, me.getUid()));

		// The function's sub entries come back in the order they were registered, and each has a
		// sub id.
		List<FuncInfo> navs = ok(LoadFnavListener.class, "onLoadFnavSuccess", l -> EntboostUM.loadFnav(func, l));
		assertEquals(2, navs.size());
		assertEquals("Cart", navs.get(0).getFunc_name());
		assertNotNull(navs.get(1).getSub_id());
		String url = ok(FnavArgsListener.class, "onFnavArgsSuccess", l -> EntboostUM.fnavArgs("/fn?x=1", l));
		// The path is kept and followed by the user's uid, and the trailing & shows more arguments
		// come after it.
		assertTrue(url, url.startsWith("http://") && url.contains("/fn?x=1&uid=" + me.getUid() + "&"));
	}

	/** A root department kept without a parent code (as the root lookup allows) still lists its children. */
	@Test
	public void departmentWithoutParentCode() {
		newUser("Top Firm " + System.nanoTime());
		await("enterprise", () -> EntboostCache.getEnterpriseInfo() != null && EntboostCache.getDepartments().size() == 1);
		Long root = EntboostCache.getDepartments().get(0).getDep_code();
		Long dep = ok(EditGroupListener.class, "onEditGroupSuccess",
				l -> EntboostUM.addDepartment("Sales", root, null, null, null, null, null, null, l));
		// The parent code is cleared directly on the cached root object, without a server call.
		EntboostCache.getDepartment(root).setParent_code(null);
		assertEquals(root, EntboostCache.getRootDepartmentInfos().get(0).getDep_code());
		assertEquals(dep, EntboostCache.getNextDepartmentInfos(root).get(0).getDep_code());
		// a null member list is ignored
		EbCache.getInstance().getSysDataCache().addGroupMemberInfo(root, (List<MemberInfo>) null);
	}
}
