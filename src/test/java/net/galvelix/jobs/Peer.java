package net.galvelix.jobs;

import static org.junit.Assert.assertEquals;

import com.entboost.utils.MD5;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.galvelix.eb.constants.EB_CALL_SIGN;
import net.galvelix.service.constants.EB_LOGON_TYPE;
import net.galvelix.service.constants.EB_USER_LINE_STATE;
import net.galvelix.sotp.api.Client;
import net.galvelix.sotp.api.ClientCallBack;
import net.galvelix.sotp.entity.AtFile;
import net.galvelix.sotp.entity.PvParam;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;
import net.galvelix.utils.CallBackUtils;
import net.galvelix.utils.CallBackUtilsSotp;
import net.galvelix.utils.InetAddressUtils;
import net.galvelix.utils.SendDataUtils;

/**
 * The other party of a chat job: a second logged-on user, spoken at the sotp level with the
 * project's own Client (one encrypted session per server role, as EBClient opens them) and the
 * same requests the library sends. A request waits for its reply by Cid; every push is kept.
 */
final class Peer implements ClientCallBack {
	/**
	 * Role names, used as keys for the per-role clients and when opening each encrypted session.
	 */
	static final String LC = "POPLogonCenter", UM = "POPUserManager", CM = "POPChatManager";
	static final int EMAIL = EB_LOGON_TYPE.EB_LOGON_TYPE_EMAIL.getValue();
	/**
	 * Filled by the client threads and scanned and removed by the test thread, hence a
	 * copy-on-write list.
	 */
	final List<Response> pushes = new CopyOnWriteArrayList<>();
	private final Map<String, Response> replies = new ConcurrentHashMap<>();
	/**
	 * Used only from the thread that calls client() and close().
	 */
	private final Map<String, Client> clients = new HashMap<>();
	private final String addr;
	Long uid, callId, chatId;
	String account;
	private String chatKey;

	Peer(String addr) {
		this.addr = addr;
	}

	static Object v(Response r, String name) {
		return CallBackUtils.getPvValue(r, name);
	}

	/** Authenticates the app and logs the account on at the logon centre, then goes online. */
	Peer logon(String account, String pwd) {
		this.account = account;
		long app = JobTestBase.APP_ID;
		// App logon: the password is the MD5 of the app id followed by the key, here of
		// "1001app-key-1001".
		String ok = (String) v(request(LC, EB_CALL_SIGN.EB_SIGN_L_LOGON, "type", EB_LOGON_TYPE.EB_LOGON_TYPE_APPID.getValue(), "app_id", app,
				"pwd", MD5.GetMD5Code(app + JobTestBase.APP_KEY)), "app_online_key");
		// The uid is looked up by account with the app online key just obtained.
		uid = (Long) v(request(LC, EB_CALL_SIGN.EB_SIGN_L_QUERY, "app_id", app, "app_ok", ok, "rt", 2, "st", EMAIL, "account", account), "uid");
		// The account password sent is the MD5 of uid followed by the plain password, e.g. uid 5
		// gives MD5("5secret-1").
		Response r = request(LC, EB_CALL_SIGN.EB_SIGN_L_LOGON, "type", EMAIL, "uid", uid, "pwd", MD5.GetMD5Code(uid + pwd), "app_id", app,
				"oauth_key", "peer", "app_ok", ok);
		// Going online at the user manager needs the online_key from the logon reply.
		request(UM, EB_CALL_SIGN.EB_SIGN_U_ONLINE, "type", EMAIL, "uid", uid, "online-key", v(r, "online_key"), "state",
				EB_USER_LINE_STATE.EB_LINE_STATE_ONLINE.getValue());
		return this;
	}

	/** Calls a user; returns the call id. */
	Long call(Long to) {
		return callId = (Long) v(request(UM, EB_CALL_SIGN.EB_SIGN_C_CALL, "from_uid", uid, "to_uid", to, "c2d", 0), "call-id");
	}

	/** Answers a call (its fc_call push): 1 accept (then enters its chat), 2 refuse. */
	void answer(Response fcCall, int ack) {
		Long call = (Long) v(fcCall, "call-id");
		Response r = request(UM, EB_CALL_SIGN.EB_SIGN_C_ACK, "from_uid", uid, "call-id", call, "ack-type", ack);
		// Only an accepted call enters the chat, and it uses the dep-code of the fc_call push.
		if (ack == 1)
			enter(call, (String) v(r, "um-key"), (Long) v(fcCall, "dep-code"));
	}

	/** Enters a call's chat at the user manager, then at the chat manager. */
	void enter(Long call, String umKey, Long dep) {
		Response r = request(UM, EB_CALL_SIGN.EB_SIGN_C_ENTER, "from_uid", uid, "call-id", call, "dep-code", dep, "um-key", umKey);
		callId = call;
		chatId = (Long) v(r, "cm-id");
		// The chat key from the user-manager enter is what the chat-manager enter must present.
		chatKey = (String) v(r, "cm-key");
		request(CM, EB_CALL_SIGN.EB_SIGN_CM_ENTER, "type", EMAIL, "from_uid", uid, "dep-code", dep, "call-id", call, "chat-id", chatId,
				"chat-key", chatKey);
	}

	/** Announces a message (eb_cm_msg) and, if sendData, sends its chunks (eb_ds_send); returns its msg-id. */
	Long send(Long to, int msgType, int subType, String name, byte[] data, int offFile, boolean sendData) {
		// pack-len 1100 matches the chunk size sendData uses.
		Long id = (Long) v(request(CM, EB_CALL_SIGN.EB_SIGN_CM_MSG, "from_uid", uid, "to_uid", to, "private", 0, "chat-id", chatId, "msg-type",
				msgType, "sub-type", subType, "content", name, "size", (long) data.length, "pack-len", 1100, "off-file", offFile), "msg-id");
		if (sendData)
			sendData(id, name, data);
		return id;
	}

	void sendData(Long msgId, String name, byte[] data) {
		// Chunks of 1100 bytes: 2500 bytes go as offsets 0, 1100 and 2200 with lengths 1100, 1100
		// and 300. Empty data sends no chunk.
		for (int off = 0; off < data.length; off += 1100) {
			byte[] b = Arrays.copyOfRange(data, off, Math.min(data.length, off + 1100));
			request(CM, EB_CALL_SIGN.EB_SIGN_DS_SEND, new AtFile(name == null ? "" : name, data.length, b.length, off, b), "from_uid", uid, "chat-id",
					chatId, "msg-id", msgId);
		}
	}

	/** eb_cm_mack: 0 received, 2 cancel or refuse, 3 accept (with resId: download an offline file). */
	void mack(Long msgId, int type, Long resId) {
		request(CM, EB_CALL_SIGN.EB_SIGN_CM_MACK, "from_uid", uid, "chat-id", chatId, "r-id", resId, "msg-id", msgId, "ack-type", type);
	}

	Response request(String pop, EB_CALL_SIGN sign, Object... nameValue) {
		return request(pop, sign, null, nameValue);
	}

	/** Sends a CALL with the Pv values (null ones left out) and waits for its OK reply. */
	Response request(String pop, EB_CALL_SIGN sign, AtFile at, Object... nameValue) {
		SendData d = SendDataUtils.getDefaultSendData(String.valueOf(sign.getSign_id()), sign.getFunction_name());
		// Arguments come in name, value pairs, so an odd count throws. Null values are skipped,
		// which leaves optional ones such as r-id out.
		for (int i = 0; i < nameValue.length; i += 2)
			if (nameValue[i + 1] != null)
				d.addPv(new PvParam((String) nameValue[i], nameValue[i + 1]));
		d.setFile(at);
		// The callback key is taken from the request before it is sent, and the reply is matched
		// by it.
		String cid = CallBackUtilsSotp.getCallBackKey(d);
		client(pop).send(d);
		// This waits up to 10 s. A missing reply is taken as code -1 and fails the assertion.
		long end = System.currentTimeMillis() + 10000;
		while (!replies.containsKey(cid) && System.currentTimeMillis() < end)
			sleep(5);
		// Removing the reply keeps the map from growing over the peer's requests.
		Response r = replies.remove(cid);
		assertEquals("reply code of " + sign.getFunction_name(), 0, r == null ? -1 : r.getCode());
		return r;
	}

	/** Waits (running the app's looper) for a push of the sign that the condition accepts, and takes it. */
	Response take(EB_CALL_SIGN sign, java.util.function.Predicate<Response> which) {
		Response[] got = new Response[1];
		JobTestBase.await("push " + sign, () -> {
			for (Response r : pushes)
				if (sign.equalsSign(r.getParam("Sign")) && which.test(r) && pushes.remove(r))
					return (got[0] = r) != null;
			return false;
		});
		return got[0];
	}

	Response take(EB_CALL_SIGN sign) {
		return take(sign, r -> true);
	}

	/** Waits for all fds_send chunks of a message and gives its bytes. */
	byte[] data(Long msgId) {
		byte[][] out = new byte[1][];
		JobTestBase.await("data of " + msgId, () -> {
			// Rebuilt on every pass from all pushes. Keying by offset makes a chunk that came
			// twice count once.
			Map<Long, AtFile> parts = new HashMap<>();
			for (Response r : pushes)
				if (EB_CALL_SIGN.EB_SIGN_FDS_SEND.equalsSign(r.getParam("Sign")) && msgId.equals(v(r, "msg-id")))
					parts.put(r.getFile().getOrderLength(), r.getFile());
			long got = 0;
			for (AtFile f : parts.values()) {
				// The buffer is sized from the total length that every chunk carries.
				out[0] = out[0] == null ? new byte[(int) f.getTotalLength()] : out[0];
				System.arraycopy(f.getFileBytes(), 0, out[0], (int) f.getOrderLength(), f.getCurrentLength());
				got += f.getCurrentLength();
			}
			// Complete once the distinct chunks add up to the total. The pushes stay in the list.
			return out[0] != null && got == out[0].length;
		});
		return out[0];
	}

	void close() {
		for (Client c : clients.values())
			c.close();
	}

	private Client client(String pop) {
		Client c = clients.get(pop);
		if (c == null) {
			// addr is "host:port".
			String[] hp = addr.split(":");
			c = new Client(InetAddressUtils.getInstance().getInetAddress(hp[0]), Integer.parseInt(hp[1]));
			// Encryption is set before the reader thread starts and before the session is opened.
			c.setEncrypt(true);
			c.registerCallback(this);
			Thread t = new Thread(c, "peer-" + pop);
			// A daemon thread does not keep the JVM alive after the tests.
			t.setDaemon(true);
			t.start();
			// A new RSA key pair per role. Its public key opens the encrypted session before the
			// first request on that client.
			c.getRsaEncrypt().genKeyPair();
			c.send(SendDataUtils.openEncryptSession(pop, c.getRsaEncrypt().getPublicKey()));
			clients.put(pop, c);
		}
		return c;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void receive(Response res) {
		String cid = res.getParam("Cid");
		// A Cid starting with "S" marks a server push. Any other Cid is a reply to one of our
		// requests, and a null Cid is dropped.
		if (cid != null && cid.startsWith("S"))
			pushes.add(res);
		else if (cid != null)
			replies.put(cid, res);
	}

	@Override
	public void onError(Response res) {
		// Error responses go the same way, so a waiting request gets its nonzero code and fails
		// its assertion.
		receive(res);
	}

	@Override
	public void detectInvaildSessionAndReopen(Response res) {
	}

	@Override
	public void overTime(SendData data) {
	}

	@Override
	public void sendErrorNetwork(SendData data) {
	}

	@Override
	public void noNetwork() {
	}

	@Override
	public void network() {
	}
}
