/*
 * Drives the client library end to end inside Robolectric. It authenticates the app, registers two
 * fresh e-mail accounts, logs the first on to add the second as a contact and send a text, logs
 * out, then logs the second on and prints what arrived. Every listener stores its outcome in one
 * shared slot through done, and waitResult spins the main looper until that slot fills, so each
 * step waits for the one before it. Server address, app id and key come from system properties
 * with local defaults.
 */
package net.galvelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import net.galvelix.service.EntboostCache;
import net.galvelix.service.EntboostUM;
import net.galvelix.service.api.ChatCenter;
import net.galvelix.service.api.LogonCenter;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.constants.EB_LOGON_TYPE;
import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.service.entity.ContactInfo;
import net.galvelix.service.entity.DynamicNews;
import net.galvelix.service.listener.EditContactListener;
import net.galvelix.service.listener.InitAppKeyListener;
import net.galvelix.service.listener.LoadContactListener;
import net.galvelix.service.listener.LogonAccountListener;
import net.galvelix.service.listener.LogoutListener;
import net.galvelix.service.listener.RegisterListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, run by hand against a running server (not part of the test run):
 * registers Ann and Bob, Ann adds Bob as a contact and writes to him, then Bob logs on and
 * reads the message. One app runs one library, so the two users take turns.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	/**
	 * Holds one pending outcome at a time, whether a success value or a failure message; a second
	 * done before waitResult reads it overwrites the first.
	 */
	private final Object[] result = new Object[1];

	@Test
	public void run() {
		String server = System.getProperty("server", "127.0.0.1:18012");
		long appId = Long.parseLong(System.getProperty("appId", "1001"));
		String appKey = System.getProperty("appKey", "app-key-1001");
		// The millisecond suffix makes the accounts new on each run, so registration does not
		// collide with earlier runs.
		String ann = "ann" + System.currentTimeMillis() + "@mail.test", bob = "bob" + System.currentTimeMillis() + "@mail.test";

		// The cache and the server address are set before the first request goes out.
		EbCache.getInstance().init(RuntimeEnvironment.getApplication());
		EntboostCache.setLogonCenterAddr(server);
		LogonCenter.getInstance().initAPPKey(appId, appKey, new InitAppKeyListener() {
			public void onInitAppKeySuccess() { done("app authenticated"); }
			public void onFailure(String err) { done(err); }
		});
		System.out.println("init: " + waitResult());
		// Both uids are known before anyone logs on, so Ann can add Bob by uid.
		Long bobUid = register(bob);
		Long annUid = register(ann);

		logon(ann);
		// the contact list, as an app shows it, before adding to it
		EntboostUM.loadContact(new LoadContactListener() {
			public void onLoadContactSuccess() { done("contacts loaded"); }
			public void onFailure(String err) { done(err); }
		});
		waitResult();
		EntboostUM.addContact(bobUid, "Bob", "met at work", null, new EditContactListener() {
			public void onEditContactSuccess(ContactInfo contact) { done(contact); }
			public void onFailure(String err) { done(err); }
		});
		waitResult();
		ChatCenter.getInstance().sendText(bobUid, "Hello Bob!");
		// Waits until Ann's first message to Bob exists and has left status 1, or until 20 seconds
		// pass.
		waitFor(() -> !EntboostCache.getChatMsgs(bobUid).isEmpty() && EntboostCache.getChatMsgs(bobUid).get(0).getStatus() != 1);
		System.out.println("Ann's contacts: " + names());
		print("Ann's chat with Bob", EntboostCache.getChatMsgs(bobUid));
		logout();

		AccountInfo me = logon(bob);
		// the history entry (and its unread count) is written after the message reaches the chat
		waitFor(() -> !EntboostCache.getChatMsgs(annUid).isEmpty() && EntboostCache.getHistoryMsg(annUid) != null
				&& EntboostCache.getHistoryMsg(annUid).getNoReadNum() > 0);
		for (DynamicNews news : EntboostCache.getHistoryMsgList()) {
			System.out.println("Bob's history: " + news.getTitle() + ": " + news.getContent());
		}
		print("Bob's chat with Ann", EntboostCache.getChatMsgs(annUid));
		System.out.println("Bob (" + me.getUid() + ") has " + EntboostCache.getUnreadNumDynamicNews() + " unread");
		logout();
	}

	private Long register(String account) {
		EntboostUM.emailRegister(account, "pass-word", new RegisterListener() {
			public void onRegisterSuccess(Long uid) { done(uid); }
			public void onFailure(String err) { done(err); }
		});
		// The uid from onRegisterSuccess; on failure the slot holds the error text instead.
		Object uid = waitResult();
		System.out.println("registered " + account + ": " + uid);
		return (Long) uid;
	}

	private AccountInfo logon(String account) {
		LogonCenter.getInstance().logonAccount(EB_LOGON_TYPE.EB_LOGON_TYPE_EMAIL.getValue(), account, "pass-word", new LogonAccountListener() {
			public void onLogonSuccess(AccountInfo user) { done(user); }
			public void onFailure(String err) { done(err); }
		});
		AccountInfo user = (AccountInfo) waitResult();
		System.out.println("logged on " + user.getAccount() + " as uid " + user.getUid());
		return user;
	}

	private void logout() {
		LogonCenter.getInstance().logout(new LogoutListener() {
			public void onLogout() { done("logged out"); }
			public void onFailure(String err) { done(err); }
		});
		System.out.println(waitResult());
	}

	private String names() {
		StringBuilder b = new StringBuilder();
		for (ContactInfo c : EntboostCache.getContactInfos()) {
			b.append(c.getName()).append(" (uid ").append(c.getCon_uid()).append(") ");
		}
		return b.toString();
	}

	private static void print(String title, Iterable<ChatRoomRichMsg> msgs) {
		for (ChatRoomRichMsg m : msgs) {
			System.out.println(title + ": from " + m.getSender() + ": " + m.getTipText() + " (status " + m.getStatus() + ")");
		}
	}

	private void done(Object value) {
		result[0] = value;
	}

	/**
	 * Clears the slot after reading so the next waitResult waits for a fresh outcome; if 20
	 * seconds pass with nothing, it returns null.
	 */
	private Object waitResult() {
		waitFor(() -> result[0] != null);
		Object value = result[0];
		result[0] = null;
		return value;
	}

	private static void waitFor(BooleanSupplier condition) {
		// Each round idles the main looper so callbacks posted there run, then sleeps 20 ms; the
		// loop stops once the condition holds or 20 000 ms have passed, and returns without an
		// error either way.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and may leave the condition unmet.
				return;
			}
		}
	}
}
