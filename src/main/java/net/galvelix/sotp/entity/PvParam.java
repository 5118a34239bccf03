/*
 * Represents one typed value of a packet and writes it in wire form. The constructor picks a type
 * tag from the value's Java class, getValueBytes turns the value into raw bytes, and toBytes
 * writes a header line carrying that byte count, then the bytes, then a newline. Values read from
 * a packet come in through the constructor that takes a byte[] name.
 */
package net.galvelix.sotp.entity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One named, typed value: {@code Pv: name;pt:TYPE;pl:LEN} then LEN value bytes then ENTER.
 */
public class PvParam {
	public static final byte[] PT_FORM = "pt:".getBytes(StandardCharsets.US_ASCII);
	public static final byte[] PL_FORM = "pl:".getBytes(StandardCharsets.US_ASCII);

	public static final byte[] TYPE_INT = "int".getBytes(StandardCharsets.US_ASCII);
	public static final byte[] TYPE_BIGINT = "bigint".getBytes(StandardCharsets.US_ASCII);
	public static final byte[] TYPE_DOUBLE = "double".getBytes(StandardCharsets.US_ASCII);
	public static final byte[] TYPE_FLOAT = "float".getBytes(StandardCharsets.US_ASCII);
	public static final byte[] TYPE_STRING = "string".getBytes(StandardCharsets.US_ASCII);
	public static final byte[] TYPE_STREAM = "stream".getBytes(StandardCharsets.US_ASCII);
	public static final byte[] TYPE_BOOLEAN = "boolean".getBytes(StandardCharsets.US_ASCII);

	private final String name;
	private final Object value;
	private final byte[] type;

	/** The type follows the Java type of the value; null is an empty string. */
	public PvParam(String name, Object value) {
		this.name = name;
		this.value = value;
		// Short, Byte, Character and any other class fall through to the string tag and are sent
		// as their String.valueOf text.
		if (value instanceof Long) {
			type = TYPE_BIGINT;
		} else if (value instanceof Integer) {
			type = TYPE_INT;
		} else if (value instanceof Double) {
			type = TYPE_DOUBLE;
		} else if (value instanceof Float) {
			type = TYPE_FLOAT;
		} else if (value instanceof byte[]) {
			type = TYPE_STREAM;
		} else if (value instanceof Boolean) {
			type = TYPE_BOOLEAN;
		} else {
			type = TYPE_STRING;
		}
	}

	/** Used by the parser: the name as read from the packet. */
	public PvParam(byte[] name, Object value) {
		// A null name stays null instead of becoming text.
		this(name == null ? null : new String(name, StandardCharsets.UTF_8), value);
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public String getType() {
		return new String(type, StandardCharsets.US_ASCII);
	}

	public byte[] getValueBytes() {
		if (value == null) {
			return new byte[0];
		}
		if (value instanceof byte[]) {
			return (byte[]) value;
		}
		// Numbers and booleans go out as their text in UTF-8; for example, 3.5 becomes the three
		// bytes "3.5".
		return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
	}

	/** The wire form, ENTER after the value included. */
	public byte[] toBytes() {
		byte[] v = getValueBytes();
		ByteArrayOutputStream out = new ByteArrayOutputStream(v.length + name.length() + 32);
		// pl counts bytes, not characters: the value "é" gives pl:2 because UTF-8 uses two bytes
		// for it.
		byte[] head = ("Pv: " + name + ";pt:" + getType() + ";pl:" + v.length + "\n").getBytes(StandardCharsets.UTF_8);
		out.write(head, 0, head.length);
		out.write(v, 0, v.length);
		out.write('\n');
		return out.toByteArray();
	}

	@Override
	public String toString() {
		// Stream values show only their length, so the raw bytes never reach the text.
		return name + "(" + getType() + ")=" + (value instanceof byte[] ? "[" + ((byte[]) value).length + " bytes]" : value);
	}
}
