package net.galvelix.sotp.entity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One chunk of a file: {@code At: name;at:TOTAL;ai:OFFSET;al:LEN} then LEN bytes then ENTER.
 */
public class AtFile {
	public static final byte[] AT_FORM = "at:".getBytes(StandardCharsets.US_ASCII);
	public static final byte[] AI_FORM = "ai:".getBytes(StandardCharsets.US_ASCII);
	public static final byte[] AL_FORM = "al:".getBytes(StandardCharsets.US_ASCII);

	private final String name;
	private final long totalLength;
	private final int currentLength;
	private final long orderLength;
	private final byte[] fileBytes;

	/**
	 * @param name file name ("" for in-memory data)
	 * @param totalLength size of the whole file
	 * @param currentLength bytes of this chunk (the first ones of fileBytes)
	 * @param orderLength offset of this chunk in the file
	 */
	public AtFile(String name, long totalLength, int currentLength, long orderLength, byte[] fileBytes) {
		this.name = name;
		this.totalLength = totalLength;
		this.currentLength = currentLength;
		this.orderLength = orderLength;
		this.fileBytes = fileBytes;
	}

	public String getName() {
		return name;
	}

	public long getTotalLength() {
		return totalLength;
	}

	public int getCurrentLength() {
		return currentLength;
	}

	public long getOrderLength() {
		return orderLength;
	}

	public byte[] getFileBytes() {
		return fileBytes;
	}

	public byte[] toBytes() {
		// The capacity is only a hint; the stream grows for long names or UTF-8 names that take
		// more bytes than characters.
		ByteArrayOutputStream out = new ByteArrayOutputStream(currentLength + 64);
		// A null name is written like in-memory data, with nothing after "At: ". Example: name
		// "a", 10 bytes in all, offset 4, 3 bytes gives "At: a;at:10;ai:4;al:3\n", then 3 bytes,
		// then '\n'.
		byte[] head = ("At: " + (name == null ? "" : name) + ";at:" + totalLength + ";ai:" + orderLength + ";al:" + currentLength + "\n")
				.getBytes(StandardCharsets.UTF_8);
		out.write(head, 0, head.length);
		// Only the first currentLength bytes are sent, so fileBytes may be a larger buffer. A
		// currentLength beyond its size throws IndexOutOfBoundsException.
		out.write(fileBytes, 0, currentLength);
		out.write('\n');
		return out.toByteArray();
	}

	@Override
	public String toString() {
		return "At:" + name + " total=" + totalLength + " offset=" + orderLength + " len=" + currentLength;
	}
}
