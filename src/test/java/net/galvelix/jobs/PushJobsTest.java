/*
 * Server pushes are sent to a logged-on user, and the tests check where each one lands: the cached
 * groups, members and contacts, the DynamicNews history entries and their unread counts. The tests
 * cover system messages, broadcasts, new resources, a message held for an offline user, the
 * history rebuilt after a new logon, and recovery after the server drops every session. Peer plays
 * a second user at the protocol level wherever one has to answer a call or log on. The static
 * helpers (newGroup, addContact, history, gone, sent, waitUpTo) hold the shared setup and the
 * polling conditions; every wait polls a condition until a time limit runs out.
 */
package net.galvelix.jobs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.galvelix.eb.api.EBClient;
import net.galvelix.eb.constants.EB_CALL_SIGN;
import net.galvelix.service.EntboostCache;
import net.galvelix.service.EntboostUM;
import net.galvelix.service.api.ChatCenter;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.constants.EB_MSG_TYPE;
import net.galvelix.service.constants.EB_RESOURCE_TYPE;
import net.galvelix.service.constants.EB_USER_LINE_STATE;
import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.service.entity.ContactInfo;
import net.galvelix.service.entity.DynamicNews;
import net.galvelix.service.entity.GroupInfo;
import net.galvelix.service.entity.PersonGroupInfo;
import net.galvelix.service.listener.AddToPersonGroupListener;
import net.galvelix.service.listener.CallUserListener;
import net.galvelix.service.listener.EditContactListener;
import net.galvelix.service.listener.EditGroupListener;
import net.galvelix.service.listener.EditInfoListener;
import net.galvelix.service.listener.LoadGroupListener;
import net.galvelix.service.listener.LoadMemberListener;
import net.galvelix.sotp.entity.Response;

import org.junit.Test;

/** Jobs 19-21: what the server pushes, the history kept from it, and a lost session. */
public class PushJobsTest extends JobTestBase {
	/**
	 * These are the DynamicNews keys of the three history entries the tests read: system notices,
	 * requests aimed at me, and broadcasts.
	 */
	static final Long SYSTEM = DynamicNews.SENDERKEY_MYSYSTEMMESSAGE, MINE = DynamicNews.SENDERKEY_MYMESSAGE,
			BROADCAST = DynamicNews.SENDERKEY_BMESSAGE;

	@Test
	public void systemMessagesReachCachesAndHistory() {
		String bAccount = newAccount();
		String cAccount = newAccount();
		Long b = register(bAccount, null), c = register(cAccount, null);
		String fn = "Fn" + System.nanoTime();
		// The function is added before newUser logs on, so the lists that logon loads include it;
		// the await then matches it by its sub id.
		long sub = server.addFunction(Map.of("func_name", fn, "location", "1"), List.of());
		AccountInfo me = newUser(null);
		await("subscribed function", () -> EntboostCache.getFuncInfos().stream().anyMatch(f -> String.valueOf(sub).equals(f.getSub_id())));

		// a group of mine with b and c, and both as contacts; adding them pushes "member added"
		Long gid = newGroup("Team");
		Reply<AddToPersonGroupListener> add = reply(AddToPersonGroupListener.class);
		EntboostUM.addToPersonGroup(gid, new LinkedHashSet<>(Arrays.asList(b, c)), add.listener);
		// Both members must be cached before the member-added notice can be checked in the SYSTEM
		// entry.
		await("members", () -> EntboostCache.getMember(b, gid) != null && EntboostCache.getMember(c, gid) != null);
		await("member added", () -> history(SYSTEM, "有新的成员添加进群[Team]"));
		Long conB = addContact(b).getCon_id();
		addContact(c);
		Reply<LoadMemberListener> loaded = reply(LoadMemberListener.class); // after the loads those pushes started
		EntboostUM.loadMembers(gid, loaded.listener);
		loaded.await("onLoadMemberSuccess");
		// These names go into the expected history texts for the removal and exit rows below.
		String nameB = EntboostCache.getMember(b, gid).getUsername(), nameC = EntboostCache.getMember(c, gid).getUsername();
		// c logs on: the pushed line state of a group member is handed to the app as what 0
		List<Response> pushed = new CopyOnWriteArrayList<>();
		// Only messages with what 0 are recorded; add returns true, so the callback reports every
		// such message as handled.
		EbCache.getInstance().setCallback(m -> m.what == 0 && pushed.add((Response) m.obj));
		// c logs on and goes online through Peer, which makes the server push c's line state to
		// group members; the sessions close right after.
		new Peer(server.getAddress()).logon(cAccount, PWD).close();
		await("member line state", () -> pushed.stream().anyMatch(r -> gid.equals(Peer.v(r, "dep_code")) && c.equals(Peer.v(r, "from_uid"))
				&& Integer.valueOf(EB_MSG_TYPE.EB_MSG_GROUP_MEMBER_LINESTATE.getValue()).equals(Peer.v(r, "msg_type"))));
		// The callback is cleared so that later pushes are no longer collected.
		EbCache.getInstance().setCallback(null);

		// The old object is kept so the update row can check that the cache now holds a new
		// GroupInfo.
		GroupInfo team = EntboostCache.getGroup(gid);
		// Each row holds the message type, group code, sender uid, content, history key (or null),
		// expected history text, and cache condition (or null). For example, EXIT_GROUP with b's
		// uid as content must add an exit notice naming nameB to the SYSTEM entry and drop b from
		// the group.
		Object[][] cases = {
				{ EB_MSG_TYPE.EB_MSG_REMOVE_GROUP, gid, b, "" + c, SYSTEM, "成员(" + nameC + ")被管理员移除群[Team]", gone(() -> EntboostCache.getMember(c, gid)) },
				{ EB_MSG_TYPE.EB_MSG_EXIT_GROUP, gid, b, "" + b, SYSTEM, "成员(" + nameB + ")已经退出群[Team]", gone(() -> EntboostCache.getMember(b, gid)) },
				// the group is loaded again from the server, which still counts b and c
				{ EB_MSG_TYPE.EB_MSG_UPDATE_GROUP, gid, b, "Team", SYSTEM, "群[Team]资料已经修改",
						(BooleanSupplier) () -> EntboostCache.getGroup(gid) != team && EntboostCache.getGroup(gid).getEmp_count() == 3 },
				{ EB_MSG_TYPE.EB_MSG_REQ_ADD_2_GROUP, gid, b, "", MINE, "申请进入群[Team]", null },
				{ EB_MSG_TYPE.EB_MSG_INVITE_ADD_2_GROUP, gid, b, "", MINE, "邀请添加进群[Team]", null },
				{ EB_MSG_TYPE.EB_MSG_REJECT_ADD_2_GROUP, gid, b, "", SYSTEM, "拒绝加入群[Team]", null },
				{ EB_MSG_TYPE.EB_MSG_DELETE_GROUP, gid, b, "Team", SYSTEM, "群[Team]已经被管理员解散", gone(() -> EntboostCache.getGroup(gid)) },
				{ EB_MSG_TYPE.EB_MSG_REQ_ADD_CONTACT, null, b, "b asks", MINE, "b asks", null },
				{ EB_MSG_TYPE.EB_MSG_ACCEPT_ADD_CONTACT, null, b, conB + ",7", SYSTEM, "同意加为好友", null },
				{ EB_MSG_TYPE.EB_MSG_REJECT_ADD_CONTACT, null, c, "c refuses", SYSTEM, "c refuses", null },
				{ EB_MSG_TYPE.EB_MSG_DELETE_CONTACT, null, c, "1,8", null, null, gone(() -> EntboostCache.getContactInfo(c)) },
				{ EB_MSG_TYPE.EB_MSG_USER_LINE_STATE, null, b, "2;" + server.getAddress() + ";POPUserManager", null, null,
						(BooleanSupplier) () -> EntboostCache.getContactInfo(b).getState() == 2 }, };
		// The rows run in order, so the group is deleted only after the rows that need it cached.
		// Three rows go to MINE (the group request, the invite and the contact request), which is
		// why the MINE unread count must reach 3.
		for (Object[] k : cases) {
			server.sendSystemMessage(me.getUid(), (EB_MSG_TYPE) k[0], (Long) k[1], (Long) k[2], (String) k[3]);
			if (k[4] != null) {
				// The loop variable k is a new effectively final variable on each pass, so the
				// lambda can capture it.
				await(k[0] + " in history", () -> history((Long) k[4], (String) k[5]));
			}
			if (k[6] != null) {
				await(k[0] + " in cache", (BooleanSupplier) k[6]);
			}
		}
		// an entry's count is updated after its content
		await("three unread requests", () -> EntboostCache.getHistoryMsg(MINE).getNoReadNum() == 3);

		String name = "Notice " + System.nanoTime();
		// One broadcast must show in both the broadcast list and the BROADCAST history entry, with
		// at least one unread.
		server.broadcast(name, "maintenance tonight");
		await("broadcast", () -> EntboostCache.getBroadcastMessages().stream().anyMatch(m -> name.equals(m.getMsg_name())));
		await("broadcast in history", () -> history(BROADCAST, name) && EntboostCache.getHistoryMsg(BROADCAST).getNoReadNum() >= 1);

		long emotion = server.addResource(EB_RESOURCE_TYPE.EB_RESOURCE_EMOTION, "smile", new byte[] { 1, 2, 3 });
		// The pushed resource is matched by the id that addResource returned.
		await("emotion", () -> EntboostCache.getEmotionslist().stream().anyMatch(r -> r.getRes_id() == emotion));

		server.sendSystemMessage(me.getUid(), EB_MSG_TYPE.EB_MSG_ONLINE_ANOTHER, null, null, null);
		// The idle flag is false, so the main looper is not run and the queued message stays there
		// for hasMessages to find.
		waitUpTo(10000, "logged on elsewhere notice", () -> EbCache.getInstance().getHandler().hasMessages(104), false);

		// a message to b while b is offline waits for b's next logon; calling b, the query tells
		// b is offline before the call's ack does
		Reply<CallUserListener> ringing = reply(CallUserListener.class);
		ChatCenter.getInstance().callUser(b, ringing.listener);
		ringing.await("onCallAlerting");
		// The state is read right after onCallAlerting, and by then the cache already shows b
		// offline.
		assertEquals(EB_USER_LINE_STATE.EB_LINE_STATE_OFFLINE.getValue(), EntboostCache.getContactInfo(b).getState());
		ChatCenter.getInstance().sendText(b, "while you were away");
		// sent() holds once every cached message to b has status 2.
		await("sent", () -> sent(EntboostCache.getChatMsgs(b)));
		logout();
		// The text is delivered when b logs on, and it is cached under my uid as its sender.
		logon(bAccount, PWD);
		await("offline message", () -> EntboostCache.getChatMsgs(me.getUid()) != null
				&& EntboostCache.getChatMsgs(me.getUid()).stream().anyMatch(m -> "while you were away".equals(m.getText())));
	}

	@Test
	public void historyAndUnreadCounts() {
		Long b = register(newAccount(), null);
		AccountInfo me = newUser(null);
		server.sendSystemMessage(me.getUid(), EB_MSG_TYPE.EB_MSG_REQ_ADD_CONTACT, null, b, "first");
		await("request", () -> history(MINE, "first"));
		server.sendSystemMessage(me.getUid(), EB_MSG_TYPE.EB_MSG_REQ_ADD_CONTACT, null, b, "second");
		String name = "Bulletin " + System.nanoTime();
		server.broadcast(name, "hello all");
		await("second request and broadcast", () -> history(MINE, "second") && history(BROADCAST, name));
		// The total is 3: two MINE requests plus one broadcast.
		await("unread counts", () -> EntboostCache.getHistoryMsg(MINE).getNoReadNum() == 2 && EntboostCache.getUnreadNumDynamicNews() == 3);
		// Reading the MINE entry clears its two unread, which leaves only the broadcast's one.
		EntboostCache.readMsg(MINE);
		assertEquals(1, EntboostCache.getUnreadNumDynamicNews());
		// Clearing an entry removes it from the history, and its unread count goes with it.
		EntboostCache.clearMsgHistory(EntboostCache.getHistoryMsg(BROADCAST));
		assertNull(EntboostCache.getHistoryMsg(BROADCAST));
		assertEquals(0, EntboostCache.getUnreadNumDynamicNews());

		ChatCenter.getInstance().sendText(b, "kept one");
		Long gid = newGroup("Saved");
		ChatCenter.getInstance().sendGroupText(gid, "kept for the group");
		// The person and group chats are both saved, so a later logon can load them from the local
		// database.
		await("sent", () -> sent(EntboostCache.getChatMsgs(b)) && sent(EntboostCache.getChatMsgs(gid)));
		assertNotNull(EntboostCache.getHistoryMsg(b));

		// a new logon starts with empty chat caches and reads history from the local database
		logout();
		logon(me.getAccount(), PWD);
		// After the new logon the MINE entry and b's entry come back, while the cleared broadcast
		// entry stays gone.
		await("history reloaded", () -> history(MINE, "second") && EntboostCache.getHistoryMsg(b) != null);
		assertNull(EntboostCache.getHistoryMsg(BROADCAST));
		assertEquals(0, EntboostCache.getUnreadNumDynamicNews());
		assertTrue(EntboostCache.getBroadcastMessages().stream().anyMatch(m -> name.equals(m.getMsg_name())));
		assertTrue(EntboostCache.getChatMsgs(b) == null || EntboostCache.getChatMsgs(b).isEmpty());
		// Chat messages are not loaded at logon, only when one of these load calls asks for them.
		EntboostCache.loadPersonChatMsg(b);
		assertEquals("kept one", EntboostCache.getChatMsgs(b).get(0).getText());
		EntboostCache.loadGroupChatMsg(gid); // keeps only the conversation it loads
		assertEquals("kept for the group", EntboostCache.getChatMsgs(gid).get(0).getText());

		// All history is cleared before logging on again, so the MINE entry must not reappear.
		EntboostCache.clearAllMsgHistory();
		assertTrue(EntboostCache.getHistoryMsgList().isEmpty());
		logout();
		logon(me.getAccount(), PWD);
		// One idle lets any history load queued on the main looper finish before the test asserts
		// that nothing came back.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(EntboostCache.getHistoryMsg(MINE));
	}

	@Test
	public void sessionLostReopensAndLogsOnAgain() {
		AccountInfo me = newUser(null);
		String account = newAccount();
		register(account, null);
		// The peer's logon and the text that follows give the library a chat-manager session,
		// which the server then forgets.
		textTo(new Peer(server.getAddress()).logon(account, PWD), "before").close(); // a chat-manager session to lose
		server.forgetSessions();
		// The wait here is for reOnline to go true when the loss is noticed, and the next wait is
		// for it to go false once logon has succeeded again.
		waitUpTo(15000, "session loss noticed", () -> EBClient.reOnline, true);
		waitUpTo(60000, "logged on again", () -> !EBClient.reOnline, true);
		Reply<EditInfoListener> edit = reply(EditInfoListener.class);
		// A successful edit shows that the user-manager session works again after the new logon.
		EntboostUM.changeUserName("Back Again", edit.listener);
		edit.await("onEditInfoSuccess");
		assertEquals(me.getUid(), EntboostCache.getUser().getUid());
		assertEquals("Back Again", EntboostCache.getUser().getUser_name());
		// chat works again both ways (the peer logs on again too)
		Peer peer = textTo(new Peer(server.getAddress()).logon(account, PWD), "back");
		// This is a rich message of sub-type 1 with no file name; sendData true sends the bytes in
		// chunks right after eb_cm_msg.
		peer.send(me.getUid(), EB_MSG_TYPE.EB_MSG_RICH.getValue(), 1, null, "welcome".getBytes(UTF_8), 0, true);
		await("text from the peer", () -> EntboostCache.getChatMsgs(peer.uid).stream().anyMatch(m -> "welcome".equals(m.getText())));
		peer.close();
	}

	/** The app sends a text; the peer answers the call and gets it. */
	static Peer textTo(Peer peer, String text) {
		ChatCenter.getInstance().sendText(peer.uid, text);
		// The app's text starts a call. The peer takes the fc_call push and accepts with 1, which
		// enters the chat, and then joins the chunks of the fcm_msg by its msg-id.
		peer.answer(peer.take(EB_CALL_SIGN.EB_SIGN_FC_CALL), 1);
		assertEquals(text, new String(peer.data((Long) Peer.v(peer.take(EB_CALL_SIGN.EB_SIGN_FCM_MSG), "msg-id")), UTF_8));
		return peer;
	}

	static Long newGroup(String name) {
		// a load of my own ends after the one logon started, which would replace the group list
		Reply<LoadGroupListener> loaded = reply(LoadGroupListener.class);
		// Waiting for this load keeps its reply from overwriting the group list after the new
		// group has been added.
		EntboostUM.loadGroup(loaded.listener);
		loaded.await("onLoadGroupSuccess");
		PersonGroupInfo group = new PersonGroupInfo();
		group.setDep_name(name);
		Reply<EditGroupListener> made = reply(EditGroupListener.class);
		EntboostUM.addPersonGroup(group, made.listener);
		// The first argument of onEditGroupSuccess is the id of the new group.
		return (Long) made.await("onEditGroupSuccess")[0];
	}

	static ContactInfo addContact(Long uid) {
		Reply<EditContactListener> added = reply(EditContactListener.class);
		EntboostUM.addContact(uid, null, null, null, added.listener);
		// The ContactInfo returned here is the first argument passed to onEditContactSuccess.
		return (ContactInfo) added.await("onEditContactSuccess")[0];
	}

	static boolean history(Long sender, String text) {
		DynamicNews news = EntboostCache.getHistoryMsg(sender);
		// It is false when no entry exists for the key; otherwise the match is a substring test on
		// the entry's content.
		return news != null && news.getContent() != null && news.getContent().contains(text);
	}

	static BooleanSupplier gone(java.util.function.Supplier<Object> what) {
		// The condition holds as soon as the supplier gives null, for example once the member or
		// group has left the cache.
		return () -> what.get() == null;
	}

	static boolean sent(List<ChatRoomRichMsg> msgs) {
		// A null or empty list counts as not sent.
		return msgs != null && !msgs.isEmpty() && msgs.stream().allMatch(m -> m.getStatus() == 2);
	}

	/** Waits for the condition, running the main looper only when asked. */
	static void waitUpTo(long ms, String what, BooleanSupplier condition, boolean idle) {
		long end = System.currentTimeMillis() + ms;
		// The condition is tested before any idle, so one that already holds returns without
		// running the looper.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			if (idle) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Leaving or being removed from a group that is not cached is told by its code. */
	@Test
	public void selfLeavesGroupNotCached() {
		AccountInfo me = newUser(null);
		// Neither group code is cached, so the expected history text names the group by its code
		// in brackets.
		server.sendSystemMessage(me.getUid(), EB_MSG_TYPE.EB_MSG_EXIT_GROUP, 424242L, me.getUid(), "" + me.getUid());
		await("exit", () -> history(SYSTEM, "你已经退出群[424242]"));
		server.sendSystemMessage(me.getUid(), EB_MSG_TYPE.EB_MSG_REMOVE_GROUP, 434343L, null, "" + me.getUid());
		await("removal", () -> history(SYSTEM, "你被管理员移除群[434343]"));
	}
}
