// Part of the stand-in back-end server (stubs/server), which replaces the real back end in tests.
package net.galvelix.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.galvelix.utils.AESEncrypt;

/**
 * One sotp packet and its text form: a first line
 * "TYPE SOTP/2.0[ CODE]", then Seq/Nack, Key:value params, Pv/At/Sd lines each followed by
 * their value bytes. An encrypted CALL keeps the first line, Seq, Nack and Sid in clear and
 * carries the rest AES-encrypted in one Sd block.
 */
final class Wire {
	private Wire() {}

	static final class Packet {
		String type;
		Integer code;
		int seq;
		int nack;
		final Map<String, String> params = new LinkedHashMap<>();
		final Map<String, Object> pvs = new LinkedHashMap<>();
		String atName;
		long atTotal, atOffset;
		byte[] atData;
		byte[] sd;

		Packet(String type, Integer code) {
			this.type = type;
			this.code = code;
		}

		String param(String k) {
			return params.get(k);
		}

		/** Wire bytes; with a key, a CALL's body goes AES-encrypted in one Sd block. */
		byte[] toBytes(String aesKey) {
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			line(head, type + " SOTP/2.0" + (code == null ? "" : " " + code));
			if (seq > 0)
				line(head, "Seq: " + seq);
			if (nack == 1)
				line(head, "Nack: 1");
			boolean enc = aesKey != null && "CALL".equals(type);
			ByteArrayOutputStream body = enc ? new ByteArrayOutputStream() : head;
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (enc && "Sid".equals(e.getKey()))
					line(head, "Sid:" + e.getValue());
				else
					line(body, e.getKey() + ":" + e.getValue());
			}
			// Nulls are left out.
			for (Map.Entry<String, Object> e : pvs.entrySet()) {
				Object v = e.getValue();
				if (v == null)
					continue;
				byte[] b = v instanceof byte[] ? (byte[]) v : String.valueOf(v).getBytes(StandardCharsets.UTF_8);
				line(body, "Pv: " + e.getKey() + ";pt:" + typeOf(v) + ";pl:" + b.length);
				body.writeBytes(b);
				body.write('\n');
			}
			if (atData != null) {
				line(body, "At: " + (atName == null ? "" : atName) + ";at:" + atTotal + ";ai:" + atOffset + ";al:" + atData.length);
				body.writeBytes(atData);
				body.write('\n');
			}
			if (sd != null)
				block(body, sd);
			if (enc)
				block(head, AESEncrypt.encrypt(body.toByteArray(), aesKey));
			return head.toByteArray();
		}

		@Override
		public String toString() {
			return type + " " + code + " seq=" + seq + " " + params + " " + pvs.keySet() + (atData == null ? "" : " at@" + atOffset);
		}
	}

	static String typeOf(Object v) {
		if (v instanceof Long)
			return "bigint";
		if (v instanceof Integer)
			return "int";
		if (v instanceof Double)
			return "double";
		if (v instanceof Float)
			return "float";
		if (v instanceof Boolean)
			return "boolean";
		if (v instanceof byte[])
			return "stream";
		return "string";
	}

	private static void line(ByteArrayOutputStream out, String s) {
		out.writeBytes(s.getBytes(StandardCharsets.UTF_8));
		out.write('\n');
	}

	private static void block(ByteArrayOutputStream out, byte[] b) {
		line(out, "Sd: " + b.length);
		out.writeBytes(b);
		out.write('\n');
	}

	/**
	 * Parses a datagram; keyOfSid gives the AES key of an encrypted session (or null). Returns
	 * null for bytes that are not a packet.
	 */
	static Packet parse(byte[] d, Function<String, String> keyOfSid) {
		try {
			int[] pos = {0};
			String first = readLine(d, pos);
			String[] top = first.split(" ");
			if (top.length < 2 || !top[1].startsWith("SOTP"))
				return null;
			Packet p = new Packet(top[0], top.length > 2 ? Integer.valueOf(top[2]) : null);
			parseBody(p, d, pos, keyOfSid);
			return p;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static void parseBody(Packet p, byte[] d, int[] pos, Function<String, String> keyOfSid) {
		while (pos[0] < d.length) {
			String l = readLine(d, pos);
			if (l.isEmpty())
				continue;
			if (l.startsWith("Seq: ")) {
				p.seq = Integer.parseInt(l.substring(5).trim());
			} else if (l.startsWith("Nack: ")) {
				p.nack = Integer.parseInt(l.substring(6).trim());
			} else if (l.startsWith("Sd: ")) {
				byte[] v = take(d, pos, Integer.parseInt(l.substring(4).trim()));
				String key = "CALL".equals(p.type) && p.param("Sid") != null ? keyOfSid.apply(p.param("Sid")) : null;
				if (key != null) {
					byte[] clear = AESEncrypt.decrypt(v, key);
					if (clear.length == 0)
						throw new IllegalArgumentException("not encrypted with the session key");
					parseBody(p, clear, new int[] {0}, s -> null);
				} else
					p.sd = v;
			} else if (l.startsWith("Pv: ")) {
				Map<String, String> f = fields(l.substring(4), "pt", "pl");
				String t = f.getOrDefault("pt", "string");
				byte[] v = take(d, pos, Integer.parseInt(f.getOrDefault("pl", "0")));
				p.pvs.put(f.get(""), value(t, v));
			} else if (l.startsWith("At: ")) {
				Map<String, String> f = fields(l.substring(4), "at", "ai", "al");
				p.atName = f.get("");
				p.atTotal = Long.parseLong(f.getOrDefault("at", "0"));
				p.atOffset = Long.parseLong(f.getOrDefault("ai", "0"));
				p.atData = take(d, pos, Integer.parseInt(f.getOrDefault("al", "0")));
			} else if (!l.startsWith("Ua: ")) {
				int c = l.indexOf(':');
				if (c > 0)
					p.params.put(l.substring(0, c), l.substring(c + 1));
			}
		}
	}

	/** "name;pt:int;pl:3" -> {""=name, pt=int, pl=3} */
	private static Map<String, String> fields(String s, String... keys) {
		Map<String, String> m = new LinkedHashMap<>();
		String[] parts = s.split(";");
		m.put("", parts[0]);
		for (int i = 1; i < parts.length; i++)
			for (String k : keys)
				if (parts[i].startsWith(k + ":"))
					m.put(k, parts[i].substring(k.length() + 1));
		return m;
	}

	private static Object value(String t, byte[] v) {
		if ("stream".equals(t))
			return v;
		String s = new String(v, StandardCharsets.UTF_8);
		if ("string".equals(t))
			return s;
		if (s.isEmpty())
			return null;
		switch (t) {
		case "int": return Integer.valueOf(s.trim());
		case "bigint": return Long.valueOf(s.trim());
		case "double": return Double.valueOf(s.trim());
		case "float": return Float.valueOf(s.trim());
		case "boolean": return Boolean.valueOf(s.trim());
		default: return s;
		}
	}

	private static String readLine(byte[] d, int[] pos) {
		int s = pos[0], e = s;
		while (e < d.length && d[e] != '\n')
			e++;
		pos[0] = e + 1;
		return new String(d, s, e - s, StandardCharsets.UTF_8);
	}

	/** The next len bytes, then the line end after them. */
	private static byte[] take(byte[] d, int[] pos, int len) {
		int s = pos[0], n = Math.max(0, Math.min(len, d.length - s));
		byte[] v = new byte[n];
		System.arraycopy(d, s, v, 0, n);
		pos[0] = s + n + 1;
		return v;
	}
}
