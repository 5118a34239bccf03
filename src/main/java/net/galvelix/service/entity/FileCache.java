package net.galvelix.service.entity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Receiving state of one message's data, which arrives in chunks of pack_len bytes at offsets
 * 0, pack_len, 2 * pack_len... (chunk index = offset / pack_len). Without a file name the chunks
 * are kept in memory and getData() assembles them; with one they are written to
 * getTempFilePathName() by the caller, and only their offsets are recorded here (addFileData with
 * an empty array). A chunk that arrives twice counts once.
 */
public class FileCache {

	private final Long msgId;
	private final Long chatId;
	/**
	 * Upper bound for offsets and for receivedSize; a size of 0 counts as finished from the start.
	 */
	private final long totalSize;
	/**
	 * Zero or less means a single chunk covering the whole file, in chunkWritten and
	 * getMissingIndexes.
	 */
	private final int packLen;

	private String msg_time;
	private int sub_type;
	private String fileName;
	private String filePath;
	private String cmServer;
	private volatile long startTime;
	private volatile long curReceiveTime;
	/** Bytes reported through updateCurSize, for progress. */
	private long curSize;

	/** Offsets received so far, and the bytes they brought (in memory only). */
	private final Set<Long> offsets = new HashSet<Long>();
	/**
	 * Memory-mode chunks only; in file mode their offsets go into offsets but nothing lands here.
	 */
	private final Map<Long, byte[]> chunks = new TreeMap<Long, byte[]>();
	/** Offsets whose bytes are written to the temp file. */
	private final Set<Long> written = new HashSet<Long>();
	private long receivedSize;

	public FileCache(Long msg_id, Long chat_id, long size, int pack_len) {
		this.msgId = msg_id;
		this.chatId = chat_id;
		this.totalSize = size;
		this.packLen = pack_len;
	}

	/**
	 * Records the chunk at offset. A non-empty array is kept (memory mode); an empty one only marks
	 * the chunk as received, its length then being pack_len (less for the last chunk).
	 */
	public synchronized void addFileData(long offset, byte[] data) {
		// Offsets outside 0..totalSize-1 and repeats return before counting. add is tried last, so
		// a rejected offset is never recorded.
		if (offset < 0 || offset >= totalSize || !offsets.add(offset)) {
			return;
		}
		// Bytes left from this offset: size 1000, pack_len 400, offset 800 gives 200, so the last
		// chunk adds 200, not 400.
		long rest = totalSize - offset;
		if (data != null && data.length > 0) {
			chunks.put(offset, data);
			receivedSize += Math.min(data.length, rest);
		} else {
			// With no pack_len, an empty mark counts as the whole rest of the file.
			receivedSize += packLen > 0 ? Math.min(packLen, rest) : rest;
		}
	}

	/** Adds to the progress count (bytes written so far). */
	public synchronized void updateCurSize(long size) {
		curSize = Math.min(totalSize, curSize + size);
	}

	/**
	 * Records that the chunk at offset is on disk; true only for the write that completes the
	 * file, so the file is renamed once, after every chunk is written.
	 */
	public synchronized boolean chunkWritten(long offset) {
		// Chunk count rounded up: 1000 bytes at pack_len 400 make 3. A repeated offset fails add,
		// so true comes back once.
		long count = packLen > 0 ? (totalSize + packLen - 1) / packLen : 1;
		return written.add(offset) && written.size() == count;
	}

	/** Whether all totalSize bytes have arrived. */
	public synchronized boolean checkFinish() {
		return receivedSize >= totalSize;
	}

	/** Indexes (offset / pack_len) of the chunks not received yet, in ascending order. */
	public synchronized List<Integer> getMissingIndexes() {
		List<Integer> missing = new ArrayList<Integer>();
		// One chunk, index 0, listed until every byte has arrived.
		if (packLen <= 0) {
			if (!checkFinish()) {
				missing.add(0);
			}
			return missing;
		}
		long count = (totalSize + packLen - 1) / packLen;
		for (long i = 0; i < count; i++) {
			// Only chunk starts are checked; an offset between them fills no slot.
			if (!offsets.contains(i * packLen)) {
				missing.add((int) i);
			}
		}
		return missing;
	}

	/** The received bytes put together (memory mode); null when the data goes to a file. */
	public synchronized byte[] getData() {
		if (fileName != null) {
			return null;
		}
		// Ranges not received stay zero.
		byte[] data = new byte[(int) totalSize];
		for (Map.Entry<Long, byte[]> e : chunks.entrySet()) {
			int off = (int) (long) e.getKey();
			byte[] chunk = e.getValue();
			if (off < data.length) {
				// Cut at the array's end, so a chunk running past totalSize is truncated.
				System.arraycopy(chunk, 0, data, off, Math.min(chunk.length, data.length - off));
			}
		}
		return data;
	}

	/** The final file: filePath/fileName. */
	public String getFilePathName() {
		return filePath == null ? fileName : new File(filePath, fileName).getPath();
	}

	/** The file chunks are written to until all have arrived. */
	public String getTempFilePathName() {
		return getFilePathName() + ".tmp";
	}

	public Long getMsgId() {
		return msgId;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public String getMsg_time() {
		return msg_time;
	}

	public void setMsg_time(String msg_time) {
		this.msg_time = msg_time;
	}

	public int getSub_type() {
		return sub_type;
	}

	public void setSub_type(int sub_type) {
		this.sub_type = sub_type;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getCmServer() {
		return cmServer;
	}

	public void setCmServer(String cmServer) {
		this.cmServer = cmServer;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getCurReceiveTime() {
		return curReceiveTime;
	}

	public void setCurReceiveTime(long curReceiveTime) {
		this.curReceiveTime = curReceiveTime;
	}
}
