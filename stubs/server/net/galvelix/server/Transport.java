// Part of the stand-in back-end server (stubs/server), which replaces the real back end in tests.
package net.galvelix.server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.galvelix.server.Wire.Packet;
import net.galvelix.utils.AESEncrypt;
import net.galvelix.utils.RSAEncrypt;

/**
 * The UDP side: one socket on loopback, sessions by Sid (OPEN/ACTIVE/CLOSE are answered here),
 * ACKs for every Nack packet, repeated Seqs dropped per peer, our own Nack packets resent until
 * ACKed, and a small gap between datagrams to one peer (the client reads one every 10 ms).
 * CALLs of a live session go to the handler on the single work thread.
 */
final class Transport {
	static final class Session {
		final String sid, cid, app, key;
		volatile SocketAddress addr;
		Long uid; // user bound by eb_u_online (user manager) or eb_cm_enter (chat manager)
		Long chatId;

		Session(String sid, String cid, String app, String key, SocketAddress addr) {
			this.sid = sid;
			this.cid = cid;
			this.app = app;
			this.key = key;
			this.addr = addr;
		}
	}

	private static final class Out {
		final byte[] bytes;
		final int seq;
		int tries;
		long sentAt;

		Out(byte[] bytes, int seq) {
			this.bytes = bytes;
			this.seq = seq;
		}
	}

	private static final class Peer {
		final Map<Integer, Long> seen = new HashMap<>();
		final ArrayDeque<Out> queue = new ArrayDeque<>();
		final Map<Integer, Out> unacked = new HashMap<>();
		long nextAt;
	}

	private static final long GAP_MS = 8, RESEND_MS = 1500, SEEN_MS = 60000;
	private static final int MAX_TRIES = 5;
	static final SecureRandom RANDOM = new SecureRandom();

	private final DatagramSocket socket;
	private final ScheduledExecutorService work;
	private final Consumer<Call> handler;
	final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, String> oldKeys = new ConcurrentHashMap<>();
	private final Map<SocketAddress, Peer> peers = new HashMap<>();
	private final AtomicInteger seqs = new AtomicInteger();
	private volatile boolean running = true;

	/** One CALL request on a live session. */
	static final class Call {
		final Session s;
		final Packet p;

		Call(Session s, Packet p) {
			this.s = s;
			this.p = p;
		}
	}

	Transport(int port, ScheduledExecutorService work, Consumer<Call> handler) throws Exception {
		this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		this.work = work;
		this.handler = handler;
		Thread rx = new Thread(this::receiveLoop, "stand-in-rx");
		Thread tx = new Thread(this::sendLoop, "stand-in-tx");
		rx.setDaemon(true);
		tx.setDaemon(true);
		rx.start();
		tx.start();
	}

	int port() {
		return socket.getLocalPort();
	}

	void close() {
		running = false;
		socket.close();
	}

	/** Makes every session unknown: the next ACTIVE or CALL gets -103. */
	void forgetSessions() {
		for (Session s : sessions.values())
			if (s.key != null)
				oldKeys.put(s.sid, s.key);
		sessions.clear();
	}

	static String randomKey(int len) {
		String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < len; i++)
			b.append(abc.charAt(RANDOM.nextInt(abc.length())));
		return b.toString();
	}

	private void receiveLoop() {
		byte[] buf = new byte[65535];
		while (running) {
			try {
				DatagramPacket dp = new DatagramPacket(buf, buf.length);
				socket.receive(dp);
				SocketAddress from = dp.getSocketAddress();
				Packet p = Wire.parse(Arrays.copyOf(dp.getData(), dp.getLength()), this::keyOf);
				if (p == null)
					continue;
				if ("ACK".equals(p.type)) {
					synchronized (this) {
						Peer peer = peers.get(from);
						if (peer != null)
							peer.unacked.remove(p.seq);
					}
					continue;
				}
				if (p.nack == 1) {
					Packet ack = new Packet("ACK", null);
					ack.seq = p.seq;
					raw(ack.toBytes(null), from);
				}
				if (p.seq > 0 && repeated(from, p.seq))
					continue;
				work.execute(() -> dispatch(p, from));
			} catch (Exception e) {
				if (running)
					System.err.println("stand-in: receive: " + e);
			}
		}
	}

	private String keyOf(String sid) {
		Session s = sessions.get(sid);
		return s != null ? s.key : oldKeys.get(sid);
	}

	private synchronized boolean repeated(SocketAddress from, int seq) {
		Peer peer = peers.computeIfAbsent(from, a -> new Peer());
		long now = System.currentTimeMillis();
		peer.seen.values().removeIf(t -> now - t > SEEN_MS);
		return peer.seen.put(seq, now) != null;
	}

	/** Runs on the work thread. */
	private void dispatch(Packet p, SocketAddress from) {
		String sid = p.param("Sid");
		Session s = sid == null ? null : sessions.get(sid);
		switch (p.type) {
		case "OPEN": {
			String key = p.sd != null && p.sd.length > 0 ? AESEncrypt.genKey() : null;
			s = new Session(randomKey(12), String.valueOf(1 + RANDOM.nextInt(1 << 30)), p.param("App"), key, from);
			Packet r = new Packet("OPEN", 0);
			r.params.put("Cid", s.cid);
			r.params.put("Sid", s.sid);
			r.params.put("App", String.valueOf(s.app));
			try {
				if (key != null)
					r.sd = RSAEncrypt.encrypt(RSAEncrypt.getPublicKey(p.sd), key.getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				send(from, null, new Packet("OPEN", -1), false);
				return;
			}
			sessions.put(s.sid, s);
			send(from, null, r, true);
			return;
		}
		case "ACTIVE": {
			Packet r = new Packet("ACTIVE", s == null ? -103 : 0);
			if (s != null) {
				s.addr = from;
				r.params.put("Sid", s.sid);
				r.params.put("Cid", s.cid);
			}
			send(from, null, r, false);
			return;
		}
		case "CLOSE":
			if (s != null)
				sessions.remove(s.sid);
			return;
		case "CALL":
			if (s == null) {
				Packet r = new Packet("CALL", -103);
				copy(p, r, "Cid", "Sign");
				send(from, null, r, true);
				return;
			}
			s.addr = from;
			handler.accept(new Call(s, p));
			return;
		default:
		}
	}

	static void copy(Packet from, Packet to, String... keys) {
		for (String k : keys)
			if (from.param(k) != null)
				to.params.put(k, from.param(k));
	}

	/** Queues a packet to a session (Sid added, encrypted if the session is). */
	void send(Session s, Packet p) {
		p.params.put("Sid", s.sid);
		if (sessions.get(s.sid) == s)
			send(s.addr, s.key, p, true);
	}

	private void send(SocketAddress to, String key, Packet p, boolean nack) {
		p.seq = seqs.incrementAndGet();
		p.nack = nack ? 1 : 0;
		Out o = new Out(p.toBytes(key), p.seq);
		synchronized (this) {
			Peer peer = peers.computeIfAbsent(to, a -> new Peer());
			peer.queue.add(o);
			if (nack)
				peer.unacked.put(o.seq, o);
		}
	}

	private void raw(byte[] b, SocketAddress to) {
		try {
			socket.send(new DatagramPacket(b, b.length, to));
		} catch (Exception e) {
			if (running)
				System.err.println("stand-in: send: " + e);
		}
	}

	/** Sends queued packets with a gap per peer and requeues unacked ones. */
	private void sendLoop() {
		long lastScan = 0;
		while (running) {
			long now = System.currentTimeMillis();
			Map<SocketAddress, byte[]> due = new HashMap<>();
			synchronized (this) {
				for (Map.Entry<SocketAddress, Peer> e : peers.entrySet()) {
					Peer peer = e.getValue();
					if (now - lastScan >= 100) {
						for (Iterator<Out> it = peer.unacked.values().iterator(); it.hasNext();) {
							Out o = it.next();
							if (o.sentAt > 0 && now - o.sentAt >= RESEND_MS && !peer.queue.contains(o)) {
								if (o.tries >= MAX_TRIES)
									it.remove();
								else
									peer.queue.add(o);
							}
						}
					}
					if (!peer.queue.isEmpty() && now >= peer.nextAt) {
						Out o = peer.queue.poll();
						o.tries++;
						o.sentAt = now;
						peer.nextAt = now + GAP_MS;
						due.put(e.getKey(), o.bytes);
					}
				}
				if (now - lastScan >= 100)
					lastScan = now;
			}
			due.forEach((to, b) -> raw(b, to));
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
