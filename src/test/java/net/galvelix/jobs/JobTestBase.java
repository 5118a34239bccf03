package net.galvelix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.galvelix.server.StandInServer;
import net.galvelix.service.EntboostCache;
import net.galvelix.service.EntboostUM;
import net.galvelix.service.api.LogonCenter;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.SysDataCache;
import net.galvelix.service.constants.EB_LOGON_TYPE;
import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.listener.InitAppKeyListener;
import net.galvelix.service.listener.LogonAccountListener;
import net.galvelix.service.listener.LogoutListener;
import net.galvelix.service.listener.RegisterListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in server once, then for each test starts the library as an app does and
 * authenticates the app. Replies come on the main looper, which the waits below run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	/**
	 * The app's id, key and password are shared by every test; only account names change between
	 * tests.
	 */
	static final long APP_ID = 1001L;
	static final String APP_KEY = "app-key-1001";
	static final String PWD = "secret-1";
	static StandInServer server;
	private static final AtomicInteger names = new AtomicInteger();

	@Before
	public void startLibrary() throws Exception {
		// One server serves the whole JVM run, so accounts, groups and apps added by one test are
		// still there in later tests. Port 0 lets the system pick a free port.
		if (server == null) {
			server = new StandInServer().addApp(APP_ID, APP_KEY).start(0);
		}
		// The cache gets the application context before any library call below uses it.
		EbCache.getInstance().init(RuntimeEnvironment.getApplication());
		EntboostCache.setLogonCenterAddr(server.getAddress());
		Reply<InitAppKeyListener> init = reply(InitAppKeyListener.class);
		LogonCenter.getInstance().initAPPKey(APP_ID, APP_KEY, init.listener);
		init.await("onInitAppKeySuccess");
	}

	@After
	public void logout() {
		// This runs only while a user is cached, so a test that already logged out, or never
		// logged on, does not wait for an onLogout.
		if (EntboostCache.getUser() != null) {
			Reply<LogoutListener> out = reply(LogoutListener.class);
			LogonCenter.getInstance().logout(out.listener);
			out.await("onLogout");
		}
	}

	/** A new e-mail account name. */
	static String newAccount() {
		return "user" + names.incrementAndGet() + "-" + System.nanoTime() % 100000 + "@mail.test";
	}

	/** Registers an account (and an enterprise when one is named); returns its uid. */
	static Long register(String account, String enterprise) {
		Reply<RegisterListener> reg = reply(RegisterListener.class);
		if (enterprise == null) {
			EntboostUM.emailRegister(account, PWD, reg.listener);
		} else {
			EntboostUM.emailRegister(account, PWD, enterprise, reg.listener);
		}
		// The first argument of onRegisterSuccess is the new uid.
		return (Long) reg.await("onRegisterSuccess")[0];
	}

	static AccountInfo logon(String account, String pwd) {
		Reply<LogonAccountListener> logon = reply(LogonAccountListener.class);
		LogonCenter.getInstance().logonAccount(EB_LOGON_TYPE.EB_LOGON_TYPE_EMAIL.getValue(), account, pwd, logon.listener);
		AccountInfo user = (AccountInfo) logon.await("onLogonSuccess")[0];
		assertEquals(account, user.getAccount());
		// The three lists logon loads by itself replace what is cached when they come, so a test
		// (like an app showing its lists) goes on once they are in.
		await("logon data", () -> {
			try {
				// This reads a private field by reflection. Logon counts as done once at least 3
				// of its loads are in.
				Field loads = SysDataCache.class.getDeclaredField("loginLoadStatus");
				loads.setAccessible(true);
				return loads.getInt(EbCache.getInstance().getSysDataCache()) >= 3;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		return user;
	}

	/** Registers a new account and logs it on. */
	static AccountInfo newUser(String enterprise) {
		String account = newAccount();
		register(account, enterprise);
		return logon(account, PWD);
	}

	/** Runs the main looper until the condition holds, failing after 20 s. */
	static void await(String what, BooleanSupplier condition) {
		// The deadline is checked only after the condition, so a condition met on the last pass
		// still passes.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Replies are posted to the main looper. Without this idle pass no listener is ever
			// called.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// The pause gives the network threads time between passes.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static <T> Reply<T> reply(Class<T> type) {
		return new Reply<T>(type);
	}

	/** A listener of any type that records the first method the library calls on it. */
	static final class Reply<T> {
		final T listener;
		volatile String method;
		volatile Object[] args;

		Reply(Class<T> type) {
			listener = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, a) -> {
				if (m.getDeclaringClass() == Object.class) {
					// Object methods are answered here and not recorded: equals by identity,
					// hashCode 0, toString the listener type's name.
					return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? 0 : type.getName();
				}
				// Only the first call is kept, and later ones are ignored, so await sees the first
				// outcome.
				if (method == null) {
					// A method with no parameters comes with a null array. It is kept as an empty
					// one.
					args = a == null ? new Object[0] : a;
					// args is written before the volatile method, so a thread that sees method set
					// also sees its args.
					method = m.getName();
				}
				return null;
			}));
		}

		/** Waits for a call and checks it is the expected one; returns its arguments. */
		Object[] await(String expected) {
			JobTestBase.await(expected, () -> method != null);
			// The message carries the arguments, so an unexpected onFailure shows its reason.
			assertEquals(expected + " " + Arrays.toString(args), expected, method);
			return args;
		}

		/** Waits for onFailure and returns its message. */
		String failure() {
			String message = (String) await("onFailure")[0];
			assertNotNull(message);
			return message;
		}
	}
}
