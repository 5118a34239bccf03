package net.galvelix.jobs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static net.galvelix.eb.constants.EB_CALL_SIGN.*;
import static net.galvelix.jobs.Peer.v;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import com.entboost.voice.RecordHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.galvelix.eb.api.EBClient;
import net.galvelix.service.EntboostCache;
import net.galvelix.service.EntboostUM;
import net.galvelix.service.api.ChatCenter;
import net.galvelix.service.cache.ChatCache;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.FileCacheUtils;
import net.galvelix.service.constants.EB_MSG_TYPE;
import net.galvelix.service.constants.EB_SETTING_VALUE;
import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.entity.CallInfo;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.service.entity.PersonGroupInfo;
import net.galvelix.service.listener.AddToPersonGroupListener;
import net.galvelix.service.listener.CallUserListener;
import net.galvelix.service.listener.EditGroupListener;
import net.galvelix.sotp.entity.Response;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Jobs 13-18: calls and chat. The other party is a Peer: a second user logged on over its own
 * sotp sessions (the project's Client, the library's requests) in the same JVM, because one JVM
 * holds only one library instance. Where the app receives, the Peer sends; where the app sends,
 * the test checks the pushes the Peer received.
 */
public class ChatJobsTest extends JobTestBase {
	/**
	 * Every peer made by a test, closed after it even when the test fails.
	 */
	private final List<Peer> peers = new ArrayList<>();
	private final ChatCache chats = EbCache.getInstance().getChatCache();
	private final ChatCenter center = ChatCenter.getInstance();

	@After
	public void closePeers() {
		peers.forEach(Peer::close);
	}

	/** A newly registered user, logged on as the other party. */
	private Peer peer() {
		String account = newAccount();
		register(account, null);
		Peer p = new Peer(server.getAddress()).logon(account, PWD);
		peers.add(p);
		return p;
	}

	/** Keeps what a call listener is told. */
	static final class Call implements CallUserListener {
		/**
		 * Volatile because the listener sets it on another thread while the test reads it in
		 * await.
		 */
		volatile Long callId;

		public void onCalling() {
		}

		public void onCallAlerting(Long uid, Long callid) {
			callId = callid;
		}

		public void onFailure(String errMsg) {
		}
	}

	@Test
	public void callAnswerRefuseTimeOutHangUpAndExit() {
		Peer peer = peer();
		AccountInfo me = newUser(null);
		// by uid, answered, hung up by uid
		Call call = new Call();
		center.callUser(peer.uid, call);
		Response ring = peer.take(EB_SIGN_FC_CALL);
		// The ring pushed to the peer names the caller in from_uid.
		assertEquals(me.getUid(), v(ring, "from_uid"));
		// The tests answer 1 to accept and 2 to refuse.
		peer.answer(ring, 1);
		await("chat entered", () -> chats.getChatInfo(peer.uid) != null);
		assertEquals(v(ring, "call-id"), call.callId);
		center.callHangup(peer.uid);
		// callHangup sends hangup 1; callExit below sends 0.
		assertEquals(1, v(peer.take(EB_SIGN_FC_HANGUP), "hangup"));
		assertNull(chats.getCallInfo(peer.uid));
		Reply<CallUserListener> self = reply(CallUserListener.class);
		center.callUser(me.getAccount(), self.listener);
		// Calling oneself fails locally, with no request sent.
		assertEquals("不能呼叫用户自己！", self.failure());

		// by account, answered, hung up by account
		center.callUser(peer.account, new Call());
		peer.answer(peer.take(EB_SIGN_FC_CALL), 1);
		await("chat entered", () -> chats.getChatInfo(peer.uid) != null);
		center.callHangup(peer.account);
		peer.take(EB_SIGN_FC_HANGUP);
		assertNull(chats.getCallInfo(peer.account));

		// refused
		center.callUser(peer.account, new Call());
		ring = peer.take(EB_SIGN_FC_CALL);
		// Read before refusing, because the app removes the CallInfo and the test still needs its
		// type.
		CallInfo refused = chats.getCallInfo(peer.uid);
		peer.answer(ring, 2);
		// the call is removed before its type is set
		await("refusal", () -> chats.getCallInfo(peer.uid) == null && refused.getType() == CallInfo.TYPE_REJECT);

		// not answered in time
		server.setCallTimeout(300);
		try {
			center.callUser(peer.uid, new Call());
			peer.take(EB_SIGN_FC_CALL);
			CallInfo late = chats.getCallInfo(peer.uid);
			await("time-out", () -> chats.getCallInfo(peer.uid) == null && late.getType() == CallInfo.TYPE_TIMEOUT);
			// The timed-out call also ends with a hang-up push to the peer.
			peer.take(EB_SIGN_FC_HANGUP);
		} finally {
			server.setCallTimeout(30000);
		}

		// the peer calls: accepted by the setting, then the app exits the call
		int setting = EntboostCache.getUser().getSetting();
		// The auto-accept bit is ORed in so other setting bits stay; the call is then accepted
		// with ack-type 1 and no callAnswer. The old setting is restored below.
		EntboostCache.getUser().setSetting(setting | EB_SETTING_VALUE.EB_SETTING_AUTO_USER_ACCEPT.getValue());
		peer.call(me.getUid());
		Response ack = peer.take(EB_SIGN_FC_ACK);
		assertEquals(1, v(ack, "ack-type"));
		// No group is passed, so this enters a one-to-one chat.
		peer.enter(peer.callId, (String) v(ack, "um-key"), null);
		await("chat entered", () -> chats.getChatInfo(peer.uid) != null);
		center.callExit(peer.uid);
		assertEquals(0, v(peer.take(EB_SIGN_FC_HANGUP), "hangup"));

		// the peer calls: answered by hand, then the peer hangs up
		EntboostCache.getUser().setSetting(setting);
		peer.call(me.getUid());
		await("incoming call", () -> chats.getCallInfo(peer.uid) != null);
		assertTrue(EntboostCache.getAllDealCallInfos().contains(chats.getCallInfo(peer.uid)));
		// true accepts, which the peer sees as ack-type 1.
		center.callAnswer(chats.getCallInfo(peer.uid).getCallid(), true, peer.uid, null);
		assertEquals(1, v(peer.take(EB_SIGN_FC_ACK), "ack-type"));
		await("chat entered", () -> chats.getChatInfo(peer.uid) != null);
		// The peer hangs up by a direct request on its UM session.
		peer.request(Peer.UM, EB_SIGN_C_HANGUP, "from_uid", peer.uid, "call-id", peer.callId, "hangup", 1);
		await("hang-up", () -> chats.getCallInfo(peer.uid) == null);
	}

	private static final int RICH = EB_MSG_TYPE.EB_MSG_RICH.getValue(), FILE = EB_MSG_TYPE.EB_MSG_FILE.getValue();

	/** A file of random bytes. */
	private static File file(String name, int size) throws Exception {
		byte[] b = new byte[size];
		// Seeded with the size, so files of the same size have the same bytes.
		new Random(size).nextBytes(b);
		// The nanoTime prefix keeps names apart in the cache directory.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), System.nanoTime() + name);
		Files.write(f.toPath(), b);
		return f;
	}

	private static byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	/** The data of the next message the peer got of the type (sub-type) given. */
	private static byte[] received(Peer peer, int type) {
		// The tests use sub-type 1 for text, 0 for pictures and 11 for voice; the boxed equals
		// never matches an absent or null sub-type.
		Response msg = peer.take(EB_SIGN_FCM_MSG, r -> Integer.valueOf(type).equals(v(r, "sub-type")));
		return peer.data((Long) v(msg, "msg-id"));
	}

	/** Waits for the n-th message (from 0) kept under a user or group and gives it. */
	private ChatRoomRichMsg message(Long key, int n, int status) {
		// The tests wait for status 2 after a send, 3 after a failed send, -1 for a received
		// message and 4 for a received file offer.
		await("message " + n + " with status " + status, () -> EntboostCache.getChatMsgs(key).size() > n && EntboostCache.getChatMsgs(key).get(n).getStatus() == status);
		return center.getChatMsgs(key).get(n);
	}

	/** Makes a personal group with the peer in it and gives its code. */
	private Long groupWith(Peer peer, String name) {
		PersonGroupInfo team = new PersonGroupInfo();
		team.setDep_name(name);
		Reply<EditGroupListener> made = reply(EditGroupListener.class);
		EntboostUM.addPersonGroup(team, made.listener);
		// The new group's code is the first argument of onEditGroupSuccess.
		Long group = (Long) made.await("onEditGroupSuccess")[0];
		Reply<AddToPersonGroupListener> added = reply(AddToPersonGroupListener.class);
		EntboostUM.addToPersonGroup(group, Collections.singleton(peer.uid), added.listener);
		added.await("onAddToPersonGroupSuccess");
		return group;
	}

	@Test
	public void oneToOneTextPictureVoiceAndResend() throws Exception {
		Peer peer = peer();
		AccountInfo me = newUser(null);
		File pic = file(".jpg", 2500), voice = file(".wav", 1200);
		// the app sends by uid, back to back: the first message places the one call, the peer answers
		center.sendText(peer.uid, "hello");
		center.sendPic(peer.uid, pic.getPath());
		center.sendVoice(peer.uid, voice.getPath());
		peer.answer(peer.take(EB_SIGN_FC_CALL), 1);
		assertEquals("hello", new String(received(peer, 1), UTF_8));
		assertArrayEquals(bytes(pic.getPath()), received(peer, 0));
		assertArrayEquals(bytes(voice.getPath()), received(peer, 11));
		// No second ring reached the peer.
		assertTrue(peer.pushes.stream().noneMatch(r -> EB_SIGN_FC_CALL.equalsSign(r.getParam("Sign"))));
		// by account, back to back: the call with the peer goes on and serves the account too
		center.sendText(peer.account, "by account");
		center.sendPic(peer.account, pic.getPath());
		center.sendVoice(peer.account, voice.getPath());
		assertEquals("by account", new String(received(peer, 1), UTF_8));
		assertArrayEquals(bytes(pic.getPath()), received(peer, 0));
		assertArrayEquals(bytes(voice.getPath()), received(peer, 11));
		assertEquals(me.getUid(), EntboostCache.getChatMsgs(peer.uid).stream().filter(m -> "by account".equals(m.getText())).findFirst().get().getSender());
		assertEquals("hello", message(peer.uid, 0, 2).getText());
		// Index 5 is the sixth message: three by uid and three by account, all kept under
		// peer.uid.
		message(peer.uid, 5, 2);

		// a send that fails without network is sent again
		EBClient.noNetwork = true;
		center.sendText(peer.uid, "again");
		EBClient.noNetwork = false;
		ChatRoomRichMsg failed = message(peer.uid, 6, 3);
		center.reSendMsg(failed);
		assertEquals("again", new String(received(peer, 1), UTF_8));
		message(peer.uid, 6, 2);

		// the app receives text, picture and voice
		peer.send(me.getUid(), RICH, 1, null, "hi there".getBytes(UTF_8), 0, true);
		peer.send(me.getUid(), RICH, 0, null, bytes(pic.getPath()), 0, true);
		peer.send(me.getUid(), RICH, 11, null, bytes(voice.getPath()), 0, true);
		// Received messages follow the seven sent ones, at indexes 7, 8 and 9.
		assertEquals("hi there", message(peer.uid, 7, -1).getText());
		assertEquals(me.getUid(), message(peer.uid, 7, -1).getToUid());
		assertArrayEquals(bytes(pic.getPath()), bytes(message(peer.uid, 8, -1).getPicPath()));
		assertArrayEquals(bytes(voice.getPath()), bytes(message(peer.uid, 9, -1).getVoicePath()));
		// the history entry is written on the receiving thread after the message is kept
		await("voice in history", () -> "[语音]".equals(EntboostCache.getHistoryMsg(peer.uid).getContentText()));
	}

	@Test
	public void groupChatAndCallToGroup() throws Exception {
		Peer peer = peer();
		AccountInfo me = newUser(null);
		Long group = groupWith(peer, "team");

		center.callGroup(group, new Call());
		Response ring = peer.take(EB_SIGN_FC_CALL);
		// A group call's ring carries the group code in dep-code.
		assertEquals(group, v(ring, "dep-code"));
		peer.answer(ring, 1);
		await("group chat", () -> chats.getChatInfo(group) != null);
		File pic = file(".jpg", 3000), voice = file(".wav", 900);
		center.sendGroupText(group, "to all");
		assertEquals("to all", new String(received(peer, 1), UTF_8));
		center.sendGroupPic(group, pic.getPath());
		assertArrayEquals(bytes(pic.getPath()), received(peer, 0));
		center.sendGroupVoice(group, voice.getPath());
		assertArrayEquals(bytes(voice.getPath()), received(peer, 11));
		// Index 2 is the third group message, the voice, sent with status 2.
		message(group, 2, 2);
		// No recipient: the message goes to the group and is kept under its code.
		peer.send(null, RICH, 1, null, "from a member".getBytes(UTF_8), 0, true);
		ChatRoomRichMsg in = message(group, 3, -1);
		assertEquals("from a member", in.getText());
		assertEquals(peer.uid, in.getSender());
		assertEquals(1, in.getChatType());

		// a one-to-one call turned into a group
		center.callUser(peer.uid, new Call());
		peer.answer(peer.take(EB_SIGN_FC_CALL), 1);
		await("chat entered", () -> chats.getChatInfo(peer.uid) != null);
		Long oneToOne = chats.getCallInfo(peer.uid).getCallid();
		Call toGroup = new Call();
		center.call2Group(peer.uid, toGroup);
		await("group call", () -> toGroup.callId != null);
		// Subtraction unboxes both Longs, so the values are compared, not the objects.
		assertTrue(toGroup.callId - oneToOne != 0);
		// Only the call-to-group note is taken; other FU_MSG pushes are skipped.
		Response note = peer.take(EB_SIGN_FU_MSG, r -> v(r, "msg_type").equals(EB_MSG_TYPE.EB_MSG_CALL_2_GROUP.getValue()));
		assertEquals(toGroup.callId.toString(), v(note, "msg_content"));
		assertEquals(v(note, "dep_code"), v(peer.take(EB_SIGN_FC_CALL), "dep-code"));
		assertEquals(me.getUid(), v(note, "from_uid"));
		Long temp = (Long) v(note, "dep_code");
		await("the new group and its chat", () -> chats.getChatInfo(temp) != null && EbCache.getInstance().getSysDataCache().getGroupInfo(temp) != null);
	}

	/** The callee refuses, then gets each new call and its messages; the app is told of both. */
	@Test
	public void calleeRefusesThenGetsEachNewCall() {
		Peer peer = peer();
		AccountInfo me = newUser(null);
		Map<Integer, Object> told = new ConcurrentHashMap<>();
		// Keeps the latest obj for each what; the test waits on 7 for the call and 6 for a
		// message.
		EbCache.getInstance().setCallback(m -> told.put(m.what, m.obj) == null);
		try {
			peer.call(me.getUid());
			await("told of the call", () -> told.containsKey(7));
			center.callAnswer(peer.callId, false, peer.uid, null);
			assertEquals(2, v(peer.take(EB_SIGN_FC_ACK), "ack-type"));
			await("refused call gone", () -> chats.getCallInfo(peer.uid) == null && EntboostCache.getAllDealCallInfos().isEmpty());
			// each new call from the peer replaces the one kept for it, and its messages arrive
			for (String text : new String[] { "first", "second" }) {
				peer.call(me.getUid());
				// Waits for the kept call id to match the new call, since each call replaces the
				// one kept for the peer.
				await("new call", () -> chats.getCallInfo(peer.uid) != null && peer.callId.equals(chats.getCallInfo(peer.uid).getCallid()));
				center.callAnswer(peer.callId, true, peer.uid, null);
				peer.enter(peer.callId, (String) v(peer.take(EB_SIGN_FC_ACK), "um-key"), null);
				peer.send(me.getUid(), RICH, 1, null, text.getBytes(UTF_8), 0, true);
				await("told of " + text, () -> told.get(6) instanceof ChatRoomRichMsg in && text.equals(in.getText()));
			}
		} finally {
			// Cleared in finally so later tests run without this callback.
			EbCache.getInstance().setCallback(null);
		}
	}

	@Test
	public void twoLogonCentreQueriesAtOnce() {
		Peer peer = peer(), other = peer();
		newUser(null);
		center.sendText(peer.account, "one");
		// Waits up to 10 s for a message of what 0 on the app's handler before the second send.
		PushJobsTest.waitUpTo(10000, "reply to the first query", () -> EbCache.getInstance().getHandler().hasMessages(0), false);
		center.sendText(other.account, "two"); // asks on the same connection before the first reply closes it
		peer.answer(peer.take(EB_SIGN_FC_CALL), 1);
		// Each peer gets its own ring, so both queries were answered apart.
		other.answer(other.take(EB_SIGN_FC_CALL), 1);
		assertEquals("one", new String(received(peer, 1), UTF_8));
		assertEquals("two", new String(received(other, 1), UTF_8));
	}

	/** Waits for the n-th message under a user to have its msg-id and the status. */
	private ChatRoomRichMsg sent(Long key, int n, int status) {
		ChatRoomRichMsg m = message(key, n, status);
		// The msg-id can arrive after the status is set.
		await("msg-id", () -> m.getMsgid() != null);
		return m;
	}

	/** The next fcm_mack the peer got for a message; gives its ack-type. */
	private static Object mack(Peer peer, Long msgId) {
		// Filtered by msg-id so macks for other messages are skipped.
		return v(peer.take(EB_SIGN_FCM_MACK, r -> msgId.equals(v(r, "msg-id"))), "ack-type");
	}

	@Test
	public void filesOnline() throws Exception {
		Peer peer = peer();
		AccountInfo me = newUser(null);
		File doc = file(".bin", 5000);
		byte[] data = bytes(doc.getPath());
		// the app sends; the peer accepts and gets the file
		center.sendFile(peer.uid, doc.getPath());
		peer.answer(peer.take(EB_SIGN_FC_CALL), 1);
		Response offer = peer.take(EB_SIGN_FCM_MSG);
		assertEquals(FILE, v(offer, "msg-type"));
		assertEquals(doc.getName(), v(offer, "content"));
		Long id = (Long) v(offer, "msg-id");
		// The tests wait for 9 on a file the app offered.
		ChatRoomRichMsg first = sent(peer.uid, 0, 9);
		// Mack 3 accepts and lets the data flow; mack 0 then ends the transfer, status 11. Mack 2
		// refuses, status 13.
		peer.mack(id, 3, null);
		assertArrayEquals(data, peer.data(id));
		peer.mack(id, 0, null);
		await("sent", () -> first.getStatus() == 11);
		// the peer refuses; the app cancels
		center.sendFile(peer.uid, doc.getPath());
		ChatRoomRichMsg refused = sent(peer.uid, 1, 9);
		peer.mack((Long) v(peer.take(EB_SIGN_FCM_MSG), "msg-id"), 2, null);
		await("refused", () -> refused.getStatus() == 13);
		center.sendFile(peer.uid, doc.getPath());
		ChatRoomRichMsg cancelled = sent(peer.uid, 2, 9);
		center.cancelSendFile(cancelled);
		assertEquals(13, cancelled.getStatus());
		// Cancelling sends the peer mack 2.
		assertEquals(2, mack(peer, (Long) v(peer.take(EB_SIGN_FCM_MSG), "msg-id")));

		// the app receives: accepts, cancels, rejects
		String name = "report" + System.nanoTime() + ".bin";
		Long in = peer.send(me.getUid(), FILE, 111, name, data, 0, false);
		ChatRoomRichMsg offered = message(peer.uid, 3, 4);
		center.acceptFile(offered);
		// Accepting sends mack 3, and mack 0 after the data is in.
		assertEquals(3, mack(peer, in));
		peer.sendData(in, name, data);
		await("received", () -> offered.getStatus() == 6 && new File(FileCacheUtils.getFilePath(), name).exists());
		assertEquals(0, mack(peer, in));
		assertArrayEquals(data, bytes(FileCacheUtils.getFilePath() + "/" + name));
		Long in2 = peer.send(me.getUid(), FILE, 111, "b.bin", data, 0, false);
		ChatRoomRichMsg second = message(peer.uid, 4, 4);
		center.cancelReceiveFile(second);
		// Cancel and reject both set status 8 and send mack 2.
		assertEquals(8, second.getStatus());
		assertEquals(2, mack(peer, in2));
		Long in3 = peer.send(me.getUid(), FILE, 111, "c.bin", data, 0, false);
		ChatRoomRichMsg third = message(peer.uid, 5, 4);
		center.rejectFile(third);
		assertEquals(8, third.getStatus());
		assertEquals(2, mack(peer, in3));
	}

	@Test
	public void filesOffline() throws Exception {
		Peer peer = peer();
		String account = newAccount();
		Long me = register(account, null);
		byte[] data = bytes(file(".bin", 4000).getPath());
		// the peer leaves a file for the app while it is not online
		peer.call(me);
		Response ack = peer.take(EB_SIGN_FC_ACK);
		// ack-type 3 here: the user is registered but not logged on.
		assertEquals(3, v(ack, "ack-type"));
		peer.enter(peer.callId, (String) v(ack, "um-key"), null);
		String name = "offline" + System.nanoTime() + ".bin";
		peer.send(me, FILE, 111, name, data, 1, true);
		// the app comes online, is told of it and fetches it
		logon(account, PWD);
		// The tests wait for status 41 on a file left while offline.
		ChatRoomRichMsg waiting = message(peer.uid, 0, 41);
		center.acceptOfflineFile(waiting);
		await("fetched", () -> waiting.getStatus() == 6 && new File(FileCacheUtils.getFilePath(), name).exists());
		assertArrayEquals(data, bytes(FileCacheUtils.getFilePath() + "/" + name));

		// the app turns a file the peer has not accepted into an offline one
		File doc = file(".bin", 2600);
		center.sendFile(peer.uid, doc.getPath());
		ChatRoomRichMsg online = sent(peer.uid, 1, 9);
		center.sendOfflineFile(online);
		// sendOfflineFile sets status 14 at once.
		assertEquals(14, online.getStatus());
		Response offer = peer.take(EB_SIGN_FCM_MSG, r -> Integer.valueOf(1).equals(v(r, "off-chat")));
		Long id = (Long) v(offer, "msg-id");
		// The peer accepts with mack 3 and the offer's res-id.
		peer.mack(id, 3, (Long) v(offer, "res-id"));
		assertArrayEquals(bytes(doc.getPath()), peer.data(id));
		message(peer.uid, 2, 11);
	}

	@Test
	public void voiceRecording() throws Exception {
		File wav = center.startRecording().stop();
		assertEquals(FileCacheUtils.getChatVoicePath(), wav.getParent());
		// A canonical WAV header is 44 bytes, so even an empty recording is at least that long.
		assertTrue(wav.getName().endsWith(".wav") && wav.length() >= 44);
		assertEquals("RIFF", new String(Files.readAllBytes(wav.toPath()), 0, 4, UTF_8));

		RecordHelper recorder = center.startRecording(RuntimeEnvironment.getApplication());
		// The lock taken by the recorder: held while recording, released by stopRecording.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		File amr = recorder.stopRecording();
		assertTrue(amr.exists());
		assertTrue(!lock.isHeld());
	}

	/** Messages kept while no chat is entered go out, to the right recipient, once it is. */
	@Test
	public void queuedMessagesGoOutWhenTheChatIsEntered() {
		Peer peer = peer();
		newUser(null);
		// a failed message resent before any call places the call and follows it
		EBClient.noNetwork = true;
		center.sendText(peer.uid, "after all");
		EBClient.noNetwork = false;
		center.reSendMsg(message(peer.uid, 0, 3));
		peer.answer(peer.take(EB_SIGN_FC_CALL), 1);
		assertEquals("after all", new String(received(peer, 1), UTF_8));
		message(peer.uid, 0, 2);

		// a group message written while a member's group call is being answered goes to the group
		Long group = groupWith(peer, "queue");
		// The peer calls the group directly over its UM session.
		Response call = peer.request(Peer.UM, EB_SIGN_C_CALL, "from_uid", peer.uid, "dep-code", group, "c2d", 0);
		peer.enter((Long) v(call, "call-id"), (String) v(call, "um-key"), group);
		await("group call", () -> chats.getCallInfo(group) != null);
		center.sendGroupText(group, "to the group");
		Response msg = peer.take(EB_SIGN_FCM_MSG, r -> group.equals(v(r, "dep-code")));
		// A group message carries no to_uid.
		assertNull(v(msg, "to_uid"));
		assertEquals("to the group", new String(peer.data((Long) v(msg, "msg-id")), UTF_8));
	}

	/** A file offer whose chat has ended is cancelled here. */
	@Test
	public void cancelReceivingAfterThePeerHungUp() {
		Peer peer = peer();
		AccountInfo me = newUser(null);
		peer.call(me.getUid());
		await("incoming call", () -> chats.getCallInfo(peer.uid) != null);
		center.callAnswer(peer.callId, true, peer.uid, null);
		peer.enter(peer.callId, (String) v(peer.take(EB_SIGN_FC_ACK), "um-key"), null);
		peer.send(me.getUid(), FILE, 111, "d.bin", new byte[3000], 0, false);
		ChatRoomRichMsg offer = message(peer.uid, 0, 4);
		peer.request(Peer.UM, EB_SIGN_C_HANGUP, "from_uid", peer.uid, "call-id", peer.callId, "hangup", 1);
		await("hang-up", () -> chats.getCallInfo(peer.uid) == null);
		// With the call ended, the cancel still closes the offer locally with status 8.
		center.cancelReceiveFile(offer);
		assertEquals(8, offer.getStatus());
	}

	/** A picture that cannot be read still ends, so the pictures after it are sent. */
	@Test
	public void unreadablePictureDoesNotHoldTheNext() throws Exception {
		Peer peer = peer();
		newUser(null);
		File pic = file(".jpg", 1500);
		// A path that does not exist.
		center.sendPic(peer.uid, pic.getPath() + ".gone");
		peer.answer(peer.take(EB_SIGN_FC_CALL), 1);
		center.sendPic(peer.uid, pic.getPath());
		// Matched by size so the readable picture is taken, not the failed one.
		Response msg = peer.take(EB_SIGN_FCM_MSG, r -> Long.valueOf(1500).equals(v(r, "size")));
		assertArrayEquals(bytes(pic.getPath()), peer.data((Long) v(msg, "msg-id")));
	}

	/** Chunks of an offline file fetched again stay out of the next message of the same size. */
	@Test
	public void chunksOfAnotherMessageStayOut() throws Exception {
		Peer peer = peer();
		String account = newAccount();
		Long me = register(account, null);
		peer.call(me);
		peer.enter(peer.callId, (String) v(peer.take(EB_SIGN_FC_ACK), "um-key"), null);
		peer.send(me, FILE, 111, "again" + System.nanoTime() + ".bin", bytes(file(".bin", 1000).getPath()), 1, true);
		logon(account, PWD);
		ChatRoomRichMsg offline = message(peer.uid, 0, 41);
		center.acceptOfflineFile(offline);
		await("fetched", () -> offline.getStatus() == 6);
		// Fetching a finished file again sends chunks with no header, which stay in the temp
		// cache.
		center.acceptOfflineFile(offline); // no header comes with these chunks
		await("chunk kept", () -> !EbCache.getInstance().getTempCache().getFd_send_temp().isEmpty());
		// 1000 bytes, the same size as the file, so the text must arrive without those chunks
		// mixed in.
		String text = "x".repeat(1000);
		peer.send(me, RICH, 1, null, text.getBytes(UTF_8), 0, true);
		assertEquals(text, message(peer.uid, 1, -1).getText());
	}

	/** A file whose chunks cannot be written is reported failed, not received. */
	@Test
	public void fileThatCannotBeWrittenFails() throws Exception {
		Peer peer = peer();
		AccountInfo me = newUser(null);
		center.sendText(peer.uid, "hi");
		peer.answer(peer.take(EB_SIGN_FC_CALL), 1);
		String name = "full" + System.nanoTime() + ".bin";
		// A directory at the .tmp path makes writing the chunks fail.
		assertTrue(new File(FileCacheUtils.getFilePath(), name + ".tmp").mkdirs()); // the write fails
		Long in = peer.send(me.getUid(), FILE, 111, name, bytes(file(".bin", 2000).getPath()), 0, true);
		ChatRoomRichMsg offered = message(peer.uid, 1, 4);
		center.acceptFile(offered);
		// A failed write is reported to the peer as mack ack-type 1, then status 12.
		peer.take(EB_SIGN_FCM_MACK, r -> in.equals(v(r, "msg-id")) && Integer.valueOf(1).equals(v(r, "ack-type")));
		await("failed", () -> offered.getStatus() == 12);
	}
}
