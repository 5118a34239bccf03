/*
 * Tests of the logon centre, run against the server that JobTestBase starts, with the app already
 * authenticated by the base setup before each test. The tests cover checks on the server address
 * and app key, registration with and without an enterprise, wrong-password and visitor logons,
 * password recovery, logout, the raw logon-centre queries, and a logon that reuses the saved
 * account. Each library call gets a Reply proxy as its listener, and Reply.await runs the main
 * looper until that listener is called. A test that logs on twice calls logout in between, so that
 * the base's @After has only one session to close.
 */
package net.galvelix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.galvelix.eb.callback.EBCallBack;
import net.galvelix.service.EntboostCache;
import net.galvelix.service.EntboostLC;
import net.galvelix.service.api.LogonCenter;
import net.galvelix.service.constants.EB_LOGON_TYPE;
import net.galvelix.service.constants.EB_STATE_CODE;
import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.listener.FindPWDListener;
import net.galvelix.service.listener.InitAppKeyListener;
import net.galvelix.service.listener.LogonAccountListener;
import net.galvelix.service.listener.LogoutListener;
import net.galvelix.sotp.entity.Response;
import net.galvelix.utils.CallBackUtils;

import org.junit.Test;

/** Jobs 1-5: the logon centre. */
public class LogonCenterJobsTest extends JobTestBase {

	@Test
	public void logonCentreAddressAndAppKey() {
		assertEquals(server.getAddress(), EntboostCache.getSharedLogonCenterAddr());
		assertNotNull(EntboostCache.getAppInfo().getApp_online_key());
		// An address without a port makes setLogonCenterAddr return false, and the address set
		// earlier stays in force, as the next assertion shows.
		assertFalse(EntboostCache.setLogonCenterAddr("no-port-here"));
		assertEquals(server.getAddress(), EntboostCache.getLogonCenterAddr());

		Reply<InitAppKeyListener> wrongKey = reply(InitAppKeyListener.class);
		EntboostLC.initAPPKey(APP_ID, "wrong-key", wrongKey.listener);
		// failure() waits for onFailure; its message must be the one that EB_STATE_CODE maps from
		// the app-id/key error code.
		assertEquals(EB_STATE_CODE.getMessage(EB_STATE_CODE.EB_STATE_APPID_KEY_ERROR.getValue()), wrongKey.failure());

		Reply<InitAppKeyListener> badAddr = reply(InitAppKeyListener.class);
		// This overload also takes an address, and the malformed one is refused with the fixed
		// text asserted below instead of a state-code message.
		LogonCenter.getInstance().initAPPKey("bad address", APP_ID, APP_KEY, badAddr.listener);
		assertEquals("服务器地址不符合规范，请检查后重新填写！", badAddr.failure());
	}

	@Test
	public void registerWithAndWithoutEnterprise() {
		String plain = newAccount();
		Long uid = register(plain, null);
		assertNotNull(uid);
		// The uid that onRegisterSuccess hands back must be the uid of the account that then logs
		// on.
		assertEquals(uid, logon(plain, PWD).getUid());
		// Logging out here means newUser below starts with no cached user.
		logout();

		AccountInfo boss = newUser("Firm " + System.nanoTime());
		// The enterprise info is cached after onLogonSuccess, so the test polls for it and does
		// not read it at once.
		await("enterprise", () -> EntboostCache.getEnterpriseInfo() != null);
		assertEquals(boss.getUid(), EntboostCache.getUser().getUid());
	}

	@Test
	public void logonWrongPasswordAndVisitor() {
		String account = newAccount();
		register(account, null);
		Reply<LogonAccountListener> wrong = reply(LogonAccountListener.class);
		LogonCenter.getInstance().logonAccount(EB_LOGON_TYPE.EB_LOGON_TYPE_EMAIL.getValue(), account, "bad", wrong.listener);
		assertEquals(EB_STATE_CODE.getMessage(EB_STATE_CODE.EB_STATE_ACC_PWD_ERROR.getValue()), wrong.failure());
		// A failed logon leaves no user in the cache.
		assertNull(EntboostCache.getUser());

		AccountInfo user = logon(account, PWD);
		assertEquals(account, EntboostCache.getLastLoginAccount());
		assertEquals(user.getUid(), EntboostCache.getUid());
		logout();

		Reply<LogonAccountListener> visitor = reply(LogonAccountListener.class);
		LogonCenter.getInstance().logonAccount(EB_LOGON_TYPE.LOGON_TYPE_VISITOR.getValue(), null, null, visitor.listener);
		AccountInfo guest = (AccountInfo) visitor.await("onLogonSuccess")[0];
		assertNotNull(guest.getUid());
		// longValue unboxes one side, so != compares the two numbers and not two Long references.
		assertTrue(guest.getUid() != user.getUid().longValue());
	}

	@Test
	public void findPasswordAndLogout() {
		String account = newAccount();
		register(account, null);
		Reply<FindPWDListener> find = reply(FindPWDListener.class);
		LogonCenter.getInstance().findPwd(account, find.listener);
		find.await("onFindPWDSuccess");

		logon(account, PWD);
		Reply<LogoutListener> out = reply(LogoutListener.class);
		LogonCenter.getInstance().logout(out.listener);
		out.await("onLogout");
		assertNull(EntboostCache.getUser());
		// Logout clears the cached contacts as well as the user.
		assertTrue(EntboostCache.getContactInfos().isEmpty());
	}

	@Test
	public void logonCentreQueries() {
		String account = newAccount();
		Long uid = register(account, null);
		// There is one slot per query. keep(got, i) fills slot i from the success callback, and
		// each await polls its own slot.
		Response[] got = new Response[3];
		LogonCenter.getInstance().l_query_userLogon(account, EB_LOGON_TYPE.EB_LOGON_TYPE_EMAIL.getValue(), keep(got, 0));
		await("user logon query", () -> got[0] != null);
		assertEquals(uid, CallBackUtils.getPvValue(got[0], "uid"));

		LogonCenter.getInstance().l_query_userUMServer(String.valueOf(uid), keep(got, 1));
		await("user UM query", () -> got[1] != null);
		// The server gives its own address as um-server.
		assertEquals(server.getAddress(), CallBackUtils.getPvValue(got[1], "um-server"));

		AccountInfo boss = newUser("Query Firm " + System.nanoTime());
		await("departments", () -> !EntboostCache.getDepartments().isEmpty());
		LogonCenter.getInstance().load_test(3);
		// The departments come from the enterprise that newUser registered, and the code of the
		// first one is queried.
		LogonCenter.getInstance().l_query_depUMServer(EntboostCache.getDepartments().get(0).getDep_code(), keep(got, 2));
		await("department UM query", () -> got[2] != null);
		assertEquals(boss.getAddress(), CallBackUtils.getPvValue(got[2], "um-server"));
	}

	/**
	 * This callback overrides only success and stores the response in got[index], where the
	 * caller's await loop reads it.
	 */
	private static EBCallBack keep(Response[] got, int index) {
		return new EBCallBack() {
			@Override
			public void success(Response res) {
				got[index] = res;
			}
		};
	}

	/** A logon without account takes the saved one, also when the app has an account prefix. */
	@Test
	public void defaultLogonWithAccountPrefix() {
		// This adds a second app whose accounts carry the prefix p-, and initAPPKey switches the
		// library to that app for the rest of this test.
		server.addApp(2002L, "app-key-2002", "p-");
		Reply<InitAppKeyListener> init = reply(InitAppKeyListener.class);
		LogonCenter.getInstance().initAPPKey(2002L, "app-key-2002", init.listener);
		init.await("onInitAppKeySuccess");
		String account = "p-" + newAccount();
		register(account, null);
		logon(account, PWD);
		logout();
		Reply<LogonAccountListener> saved = reply(LogonAccountListener.class);
		// The account is null, so the library falls back to the last account that logged on; the
		// result must be the full prefixed account.
		LogonCenter.getInstance().logonAccount(EB_LOGON_TYPE.EB_LOGON_TYPE_EMAIL.getValue(), null, PWD, saved.listener);
		assertEquals(account, ((AccountInfo) saved.await("onLogonSuccess")[0]).getAccount());
	}
}
