/*
 * Serializes one outgoing packet: a head of type line, Seq and optional Nack, then params as
 * key:value lines, each Pv's and the file's bytes and an optional length-prefixed Sd block.
 * toBytes emits head and body in clear; toEncryptBytes seals the whole body into one Sd block and
 * leaves only the head and Sid readable. Seq comes from one static counter shared by every
 * instance.
 */
package net.galvelix.sotp.entity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.utils.AESEncrypt;

/**
 * A packet to send. Each new SendData takes the next Seq of one process-wide counter.
 */
public class SendData {
	/**
	 * incrementAndGet makes the first packet Seq 1; past Integer.MAX_VALUE it wraps to negative
	 * values.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();

	private String headType;
	private Integer code; // replies only
	/**
	 * Taken at construction, so a later setSeq still uses up one counter value.
	 */
	private int seq = SEQ.incrementAndGet();
	private int nack;
	/**
	 * Insertion order is the wire order; putting an existing key again replaces its value but
	 * keeps its place.
	 */
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private final List<PvParam> pvs = new ArrayList<PvParam>();
	private AtFile file;
	private byte[] sd;
	private long sendTime;
	private int reSendTimes;

	public String getHeadType() {
		return headType;
	}

	public void setHeadType(String headType) {
		this.headType = headType;
	}

	/** Reply code written after the version on the first line; null for requests. */
	public void setCode(Integer code) {
		this.code = code;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getNack() {
		return nack;
	}

	public void setNack(int nack) {
		this.nack = nack;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void putParam(String key, String value) {
		params.put(key, value);
	}

	public List<PvParam> getPvs() {
		return pvs;
	}

	public void addPv(PvParam pv) {
		pvs.add(pv);
	}

	public void setFile(AtFile file) {
		this.file = file;
	}

	public void setSd(byte[] sd) {
		this.sd = sd;
	}

	public long getSendTime() {
		return sendTime;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public int getReSendTimes() {
		return reSendTimes;
	}

	public void setReSendTimes(int reSendTimes) {
		this.reSendTimes = reSendTimes;
	}

	/** The packet in wire form. */
	public byte[] toBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeHead(out);
		writeBody(out, false);
		return out.toByteArray();
	}

	/**
	 * First line, Seq, Nack and Sid in clear, everything else AES-encrypted with key in one Sd
	 * block. Without a key this is {@link #toBytes()}.
	 */
	public byte[] toEncryptBytes(String key) {
		if (key == null) {
			return toBytes();
		}
		// The body is encrypted before the head is written so the Sd line can carry the ciphertext
		// length: with PKCS5 padding a 40-byte body becomes 48 bytes, and a 48-byte one becomes
		// 64.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeBody(body, true);
		byte[] enc = AESEncrypt.encrypt(body.toByteArray(), key);
		ByteArrayOutputStream out = new ByteArrayOutputStream(enc.length + 128);
		writeHead(out);
		// Sid must stay readable, and writeBody skipped it, so it is written here right after the
		// head.
		String sid = params.get(SOTPConstants.SID);
		if (sid != null) {
			write(out, SOTPConstants.SID + ":" + sid + "\n");
		}
		write(out, "Sd: " + enc.length + "\n");
		out.write(enc, 0, enc.length);
		out.write('\n');
		return out.toByteArray();
	}

	private void writeHead(ByteArrayOutputStream out) {
		// With code 200 the first line is the head type, a space, the version, a space and 200;
		// with a null code the last part is dropped.
		write(out, headType + " " + SOTPConstants.VERSION + (code == null ? "" : " " + code) + "\n");
		write(out, "Seq: " + seq + "\n");
		if (nack != 0) {
			write(out, "Nack: " + nack + "\n");
		}
	}

	/** Params, Pvs, At and Sd; when encrypted, Sid is left out (toEncryptBytes writes it in clear). */
	private void writeBody(ByteArrayOutputStream out, boolean encrypted) {
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (encrypted && SOTPConstants.SID.equals(e.getKey())) {
				continue;
			}
			// A null value still writes the key, as the key and a colon followed by a newline.
			write(out, e.getKey() + ":" + (e.getValue() == null ? "" : e.getValue()) + "\n");
		}
		for (PvParam pv : pvs) {
			byte[] b = pv.toBytes();
			out.write(b, 0, b.length);
		}
		if (file != null) {
			byte[] b = file.toBytes();
			out.write(b, 0, b.length);
		}
		// An empty array writes nothing, the same as null; 3 bytes give the line Sd: 3, then the 3
		// raw bytes and a newline.
		if (sd != null && sd.length > 0) {
			write(out, "Sd: " + sd.length + "\n");
			out.write(sd, 0, sd.length);
			out.write('\n');
		}
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.write(b, 0, b.length);
	}

	@Override
	public String toString() {
		return headType + (code == null ? "" : " " + code) + " Seq:" + seq + " Nack:" + nack + " " + params + " " + pvs
				+ (file == null ? "" : " " + file) + (sd == null ? "" : " Sd:" + sd.length);
	}
}
