/*
 * Tests the sotp Client end to end against Peer, a loopback DatagramSocket that the test drives by
 * hand. Peer parses the client's packets with a second Client's ReceiveDataDeal and decrypts CALL
 * payloads once it holds the AES key. It sends ACKs and replies to the address of the last packet
 * it received. startClient asks for a session, with or without encryption, and answerOpen grants
 * it. The client's callbacks fill the received and errors queues and the noNetworks counter, and
 * the tests poll these with time-outs.
 */
package net.galvelix.sotp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.galvelix.sotp.api.Client;
import net.galvelix.sotp.api.ClientCallBack;
import net.galvelix.sotp.entity.AtFile;
import net.galvelix.sotp.entity.PvParam;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;
import net.galvelix.utils.AESEncrypt;
import net.galvelix.utils.ByteUtils;
import net.galvelix.utils.CallBackUtils;
import net.galvelix.utils.RSAEncrypt;
import net.galvelix.utils.SendDataUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The sotp Client against a peer on a loopback UDP socket that the test drives.
 */
public class ClientTest {
	private Peer peer;
	private Client client;
	/**
	 * Written by callbacks that may run on the client's own thread and read by the test thread,
	 * hence blocking queues and an atomic counter.
	 */
	private final BlockingQueue<Response> received = new LinkedBlockingQueue<Response>();
	private final BlockingQueue<Response> errors = new LinkedBlockingQueue<Response>();
	private final AtomicInteger noNetworks = new AtomicInteger();

	@Before
	public void setUp() throws IOException {
		peer = new Peer();
	}

	@After
	public void tearDown() {
		// Stays null if a test fails before startClient assigns it.
		if (client != null) {
			client.close();
		}
		peer.socket.close();
	}

	@Test
	public void encryptedSessionDeliversTypedValuesAndFileChunk() throws Exception {
		startClient(true);
		SendData call = SendDataUtils.getDefaultSendData("7", "eb_test");
		call.addPv(new PvParam("uid", 5L));
		client.send(call); // waits in the client for the session
		answerOpen(true);

		Response req = peer.receive("CALL");
		assertNull(peer.clear.getParam("Api")); // only first line, Seq, Nack and Sid travel in clear
		assertEquals("sid-1", peer.clear.getParam("Sid"));
		assertEquals("eb_test", req.getParam("Api"));
		assertEquals(5L, CallBackUtils.getPvValue(req, "uid"));
		// The client sends again any packet that gets no ACK, as unacknowledgedPacketIsSentAgain
		// shows.
		peer.ack(req);

		// The reply repeats the request's Cid, and the test expects the same Cid on the delivered
		// Response.
		SendData reply = peer.reply(0, req.getParam("Cid"));
		reply.addPv(new PvParam("count", 3));
		// A null value is expected to arrive as an empty string.
		reply.addPv(new PvParam("empty", null));
		reply.addPv(new PvParam("msg-id", 1234567890123L));
		// Line breaks, ';', ':' and a non-ASCII letter must all survive the trip unchanged.
		reply.addPv(new PvParam("text", "a\nb;c:\u00fc"));
		reply.addPv(new PvParam("percent", 0.5f));
		reply.addPv(new PvParam("data", new byte[] { 1, '\n', 2 }));
		// The chunk holds 6 bytes, but the client must deliver only the first 3 ("x\ny"), matching
		// the third argument, while reporting total length 10 and order length 4.
		reply.setFile(new AtFile("f.txt", 10, 3, 4, "x\nyzzz".getBytes(StandardCharsets.US_ASCII)));
		peer.send(reply);

		// poll gives null after 10 s without a delivery, which the next assert reports.
		Response res = received.poll(10, TimeUnit.SECONDS);
		assertNotNull(res);
		assertEquals(req.getParam("Cid"), res.getParam("Cid"));
		assertEquals(3, CallBackUtils.getPvValue(res, "count"));
		assertEquals("", CallBackUtils.getPvValue(res, "empty"));
		assertEquals(1234567890123L, CallBackUtils.getPvValue(res, "msg-id"));
		assertEquals("a\nb;c:\u00fc", CallBackUtils.getPvValue(res, "text"));
		assertEquals(0.5f, CallBackUtils.getPvValue(res, "percent"));
		assertArrayEquals(new byte[] { 1, '\n', 2 }, (byte[]) CallBackUtils.getPvValue(res, "data"));
		AtFile file = res.getFile();
		assertEquals("f.txt", file.getName());
		assertEquals(10, file.getTotalLength());
		assertEquals(4, file.getOrderLength());
		assertArrayEquals("x\ny".getBytes(StandardCharsets.US_ASCII), file.getFileBytes());
	}

	@Test
	public void unacknowledgedPacketIsSentAgain() throws Exception {
		startClient(false);
		// The peer never ACKs, so the second OPEN is a resend and must carry the first one's Seq.
		Response first = peer.receive("OPEN");
		Response again = peer.receive("OPEN");
		assertEquals(first.getSeq(), again.getSeq());
	}

	@Test
	public void repeatedPacketIsAcknowledgedButDeliveredOnce() throws Exception {
		startClient(false);
		peer.ack(peer.receive("OPEN"));
		SendData push = peer.reply(0, "S1");
		// The same SendData is sent twice so both copies share one Seq; the client must ACK each
		// copy but hand only one to receive().
		peer.send(push);
		peer.send(push);
		assertEquals(push.getSeq(), peer.receive("ACK").getSeq());
		assertEquals(push.getSeq(), peer.receive("ACK").getSeq());
		// Gives a late duplicate delivery time to appear before counting.
		Thread.sleep(500);
		assertEquals(1, received.size());
	}

	@Test
	public void negativeCodeGoesToOnError() throws Exception {
		startClient(false);
		answerOpen(false);
		client.send(SendDataUtils.getDefaultSendData("7", "eb_test"));
		Response req = peer.receive("CALL");
		peer.ack(req);
		// Code -1 must reach onError and never reach receive.
		peer.send(peer.reply(-1, req.getParam("Cid")));
		Response err = errors.poll(10, TimeUnit.SECONDS);
		assertNotNull(err);
		assertEquals(-1, err.getCode());
		assertTrue(received.isEmpty());
	}

	@Test
	public void encryptedReplyCarriesOnlyItsOwnSd() throws Exception {
		startClient(true);
		answerOpen(true);
		// The first reply carries no sd and must arrive with none; the second carries bytes with a
		// line break. Both go over one encrypted session.
		for (byte[] sd : new byte[][] { null, { 9, '\n', 8 } }) {
			client.send(SendDataUtils.getDefaultSendData("7", "eb_test"));
			Response req = peer.receive("CALL");
			peer.ack(req);
			SendData reply = peer.reply(0, req.getParam("Cid"));
			reply.setSd(sd);
			peer.send(reply);
			Response res = received.poll(10, TimeUnit.SECONDS);
			assertNotNull(res);
			assertArrayEquals(sd, res.getSd());
		}
	}

	@Test
	public void laterReceiveFailureBurstIsReportedToo() throws Exception {
		startClient(false);
		peer.ack(peer.receive("OPEN"));
		peer.socket.close(); // the server is gone: each packet sent comes back as a failed read
		for (int i = 0; i < 12; i++) { // two bursts of six failures, each within 10 s
			SendData d = new SendData();
			d.setHeadType("ACK");
			client.send(d);
			// Twelve sends 1.5 s apart take 18 s, so each group of six spans 7.5 s; the test
			// expects one noNetwork report per group, 2 in all.
			Thread.sleep(1500);
		}
		assertEquals(2, noNetworks.get());
	}

	/** Starts a client on the peer's port; it opens a session (its OPEN asks for an ACK). */
	private void startClient(boolean encrypt) {
		client = new Client(InetAddress.getLoopbackAddress(), peer.socket.getLocalPort());
		client.setEncrypt(encrypt);
		client.registerCallback(new ClientCallBack() {
			public void receive(Response res) {
				received.add(res);
			}

			public void onError(Response res) {
				errors.add(res);
			}

			public void detectInvaildSessionAndReopen(Response res) {
			}

			public void overTime(SendData data) {
			}

			public void sendErrorNetwork(SendData data) {
			}

			public void noNetwork() {
				noNetworks.incrementAndGet();
			}

			public void network() {
			}
		});
		// The client runs its loop on its own thread; send is called from the test thread.
		new Thread(client).start();
		if (encrypt) {
			// The OPEN carries this public key as its sd, and answerOpen reads it back from there
			// to encrypt the AES key.
			client.getRsaEncrypt().genKeyPair();
			client.send(SendDataUtils.openEncryptSession("POPTest", client.getRsaEncrypt().getPublicKey()));
		} else {
			client.send(SendDataUtils.openSession("POPTest"));
		}
	}

	/** The peer answers the OPEN with Cid, Sid and, when encrypting, the RSA-encrypted AES key. */
	private void answerOpen(boolean encrypt) throws Exception {
		Response open = peer.receive("OPEN");
		assertEquals("POPTest", open.getParam("App"));
		peer.ack(open);
		SendData reply = new SendData();
		reply.setHeadType("OPEN");
		reply.setCode(0);
		reply.setNack(1);
		reply.putParam("Cid", "100");
		reply.putParam("Sid", "sid-1");
		String key = null;
		if (encrypt) {
			key = AESEncrypt.genKey();
			// A fresh AES key, RSA-encrypted with the client's public key, travels as the reply's
			// sd.
			reply.setSd(RSAEncrypt.encrypt(RSAEncrypt.getPublicKey(open.getSd()), key.getBytes(StandardCharsets.UTF_8)));
		}
		peer.send(reply);
		// Set after the OPEN reply is sent; from now on Peer encrypts outgoing CALLs and decrypts
		// incoming ones.
		peer.key = key;
		// Waits up to 100 × 100 ms = 10 s for the client to take the session id from the reply.
		for (int i = 0; i < 100 && client.getSessionIdCur() == null; i++) {
			Thread.sleep(100);
		}
		assertEquals("sid-1", client.getSessionIdCur());
	}

	/** The test's end of the line: parses with a Client's own parser, decrypting CALLs once it has the key. */
	private static class Peer {
		/**
		 * Port 0 lets the system pick a free port; startClient reads it back.
		 */
		final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		/**
		 * Used only to parse packets; it is never started and sends nothing.
		 */
		final Client parser = new Client(null, 0);
		/**
		 * send goes to this address, so a packet must be received before anything is sent.
		 */
		SocketAddress client;
		String key;
		Response clear; // the last packet as received, before decryption

		Peer() throws IOException {
			// The short time-out lets receive check its 10 s deadline between reads.
			socket.setSoTimeout(200);
		}

		/** The next packet of that head type within 10 s; others (ACTIVE, ...) are skipped. */
		Response receive(String type) throws IOException {
			long end = System.currentTimeMillis() + 10000;
			// 65507 bytes is the largest UDP payload over IPv4.
			byte[] buf = new byte[65507];
			while (System.currentTimeMillis() < end) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				}
				client = p.getSocketAddress();
				byte[] data = Arrays.copyOf(p.getData(), p.getLength());
				Response res = clear = parser.new ReceiveDataDeal(data).getResponse(data);
				if (key != null && "CALL".equals(res.getHeadType()) && res.getSd() != null) {
					// The decrypted sd is appended to the raw packet and the whole is parsed
					// again, so the Response has both the clear header fields and encrypted ones
					// such as Api.
					byte[] all = ByteUtils.addBytes(data, AESEncrypt.decrypt(res.getSd(), key));
					res = parser.new ReceiveDataDeal(all).getResponse(all);
				}
				if (type.equals(res.getHeadType())) {
					return res;
				}
			}
			// fail throws, so the return after it never runs.
			fail("no " + type + " packet");
			return null;
		}

		SendData reply(int code, String cid) {
			SendData d = new SendData();
			d.setHeadType("CALL");
			d.setCode(code);
			d.setNack(1);
			d.putParam("Cid", cid);
			d.putParam("Sign", "7");
			return d;
		}

		void ack(Response res) throws IOException {
			SendData ack = new SendData();
			ack.setHeadType("ACK");
			// An ACK names the packet it answers by that packet's Seq.
			ack.setSeq(res.getSeq());
			send(ack);
		}

		void send(SendData d) throws IOException {
			// Only CALLs are encrypted, and only once the key is known.
			byte[] b = key != null && "CALL".equals(d.getHeadType()) ? d.toEncryptBytes(key) : d.toBytes();
			socket.send(new DatagramPacket(b, b.length, client));
		}
	}
}
