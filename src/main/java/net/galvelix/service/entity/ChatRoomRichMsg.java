package net.galvelix.service.entity;

import android.os.Message;

import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.FileCacheUtils;
import net.galvelix.service.localdatabase.DbDao;

import org.apache.commons.lang3.StringUtils;

/**
 * One chat message: text, picture (type 0), voice (type 11) or file (type 111). chatType 0 is a
 * one-to-one chat, 1 a group chat (toUid is then the group). status: -1 received, 1 sending,
 * 2 sent, 3 failed; for files 4 offered, 41 offered offline, 5 accepted, 6 received, 8 refused or
 * cancelled, 9 waiting, 10 sending, 11 done, 12 failed, 13 cancelled, 14 resent offline.
 */
public class ChatRoomRichMsg implements Serializable {

	private static final long serialVersionUID = 6254018393319045861L;

	@Transient
	public static final int TYPE_PIC = 0;
	@Transient
	public static final int TYPE_TEXT = 1;
	@Transient
	public static final int TYPE_VOICE = 11;
	@Transient
	public static final int TYPE_FILE = 111;

	/**
	 * 0 while not stored. setStatusWithChanged saves only when it is nonzero.
	 */
	private int id;
	private Long msgid;
	private Long chatid;
	private Long sender;
	private String sendName;
	private Long toUid;
	private Long depCode;
	private String depName;
	/** Sender's head resource id and http server. */
	private Long hid;
	private String hhs;
	private int type = TYPE_TEXT;
	private int chatType;
	private int status;
	private long msgTime;
	private String text;
	private String picPath;
	private String voicePath;
	private String filePath;
	/** Where an offline file is kept on the server. */
	private Long res_id;
	private String res_cm_server;
	private String res_cm_appname;
	/** Sending progress of a file. */
	private float percent;

	/** An outgoing message from the logged-on user; its target is set later. */
	public ChatRoomRichMsg() {
		// Every constructor stamps the creation time, a received message too, until setMsgTime.
		// sender stays null when no user is logged on.
		msgTime = System.currentTimeMillis();
		AccountInfo user = EbCache.getInstance().getSysDataCache().getUser();
		if (user != null) {
			sender = user.getUid();
		}
	}

	/** An outgoing message from the logged-on user to a user or group. */
	public ChatRoomRichMsg(Long to) {
		this();
		toUid = to;
	}

	/** A received message; card (the sender's, may be null) gives its name and head. */
	public ChatRoomRichMsg(Long msgid, Long chatid, Long sender, Long to, CardInfo card) {
		// this() first sets sender to the logged-on user, and the given sender then replaces it,
		// null included.
		this();
		this.msgid = msgid;
		this.chatid = chatid;
		this.sender = sender;
		this.toUid = to;
		// A null card leaves sendName, hid and hhs null.
		if (card != null) {
			sendName = card.getNa();
			hid = card.getHidLong();
			hhs = card.getHhs();
		}
	}

	/**
	 * The bytes to send: the text as UTF-8, or the picture or voice file; null for a file message
	 * (its file is sent from getFilePath() in chunks) or a file that cannot be read.
	 */
	public byte[] getFormatSend() {
		// Null for a file message is not a read failure. The file type wins even if picPath or
		// text is set.
		if (type == TYPE_FILE) {
			return null;
		}
		if (type == TYPE_PIC || type == TYPE_VOICE) {
			String path = type == TYPE_PIC ? picPath : voicePath;
			try {
				return readFile(path);
			} catch (IOException e) {
				LogUtils.e("无法读取消息文件" + path + "：" + e.getMessage());
				return null;
			}
		}
		// Null text sends an empty array, not null.
		return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Takes the received bytes of this message's type: text, or a picture or voice saved under
	 * FileCacheUtils' folders (named after the message id).
	 */
	public void initContents(byte[] data) {
		// Null data leaves the message unchanged.
		if (data == null) {
			return;
		}
		if (type == TYPE_PIC || type == TYPE_VOICE) {
			String dir = type == TYPE_PIC ? FileCacheUtils.getChatPicPath() : FileCacheUtils.getChatVoicePath();
			// msgid 42 gives "42.jpg", and without a msgid the creation time names the file. The
			// same id overwrites the same file.
			String name = (msgid != null ? msgid : msgTime) + (type == TYPE_PIC ? ".jpg" : ".wav");
			File file = new File(dir, name);
			try {
				writeFile(file, data);
			} catch (IOException e) {
				LogUtils.e("无法保存消息文件" + file + "：" + e.getMessage());
				// On failure, picPath or voicePath keeps its old value.
				return;
			}
			if (type == TYPE_PIC) {
				picPath = file.getPath();
			} else {
				voicePath = file.getPath();
			}
		} else {
			// A file message also lands here, and its text is what getTipText shows as the file
			// name.
			text = new String(data, StandardCharsets.UTF_8);
		}
	}

	/** A line for lists and notices: the text, or [图片], [语音], [文件] and the file name. */
	public String getTipText() {
		switch (type) {
		case TYPE_PIC:
			return "[图片]";
		case TYPE_VOICE:
			return "[语音]";
		case TYPE_FILE:
			// Text wins over filePath. "/sd/a.txt" gives "a.txt", a path without '/' gives "", and
			// a null path gives null, shown as "".
			String name = text != null ? text : StringUtils.substringAfterLast(filePath, "/");
			return "[文件]" + StringUtils.defaultString(name);
		default:
			return StringUtils.defaultString(text);
		}
	}

	/** getTipText() as HTML. */
	public String getTipHtml() {
		// Escapes char by char: for example "a<b\nc" becomes "a&lt;b<br/>c". The single quote is
		// left as it is.
		String tip = getTipText();
		StringBuilder sb = new StringBuilder(tip.length());
		for (char c : tip.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\n':
				sb.append("<br/>");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Sets the status: a stored message is saved again, and the application is told (handler
	 * message 24 with this message).
	 */
	public void setStatusWithChanged(int status) {
		// Set before saving so the stored row has the new status. Message 24 goes out for unstored
		// messages too.
		this.status = status;
		if (id != 0) {
			DbDao.getInstance().saveOrUpdateChatMsg(this);
		}
		Message m = EbCache.getInstance().getHandler().obtainMessage();
		m.what = 24;
		m.obj = this;
		EbCache.getInstance().getHandler().sendMessage(m);
	}

	/** Sets the text of a text message. */
	public void setText(String text) {
		this.text = text;
		// The last of these setters decides the type. Earlier paths or text stay set, but
		// getFormatSend ignores them.
		this.type = TYPE_TEXT;
	}

	/** Makes this a picture message. */
	public void setPicPath(String picPath) {
		this.picPath = picPath;
		this.type = TYPE_PIC;
	}

	/** Makes this a voice message. */
	public void setVoicePath(String voicePath) {
		this.voicePath = voicePath;
		this.type = TYPE_VOICE;
	}

	/** Makes this a file message. */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
		this.type = TYPE_FILE;
	}

	public float getPercent() {
		return percent;
	}

	public void setPercent(Float percent) {
		// Null is stored as 0.
		this.percent = percent == null ? 0 : percent;
	}

	private static byte[] readFile(String path) throws IOException {
		if (path == null) {
			// Thrown as an IOException so getFormatSend logs it and returns null.
			throw new IOException("no path");
		}
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// Reads the whole file into memory; read returns -1 at the end.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void writeFile(File file, byte[] data) throws IOException {
		// Replaces an existing file. A missing folder throws FileNotFoundException, which is an
		// IOException.
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public Long getMsgid() {
		return msgid;
	}

	public void setMsgid(Long msgid) {
		this.msgid = msgid;
	}

	public Long getChatid() {
		return chatid;
	}

	public void setChatid(Long chatid) {
		this.chatid = chatid;
	}

	public Long getSender() {
		return sender;
	}

	public void setSender(Long sender) {
		this.sender = sender;
	}

	public String getSendName() {
		return sendName;
	}

	public void setSendName(String sendName) {
		this.sendName = sendName;
	}

	public Long getToUid() {
		return toUid;
	}

	public void setToUid(Long toUid) {
		this.toUid = toUid;
	}

	public Long getDepCode() {
		return depCode;
	}

	public void setDepCode(Long depCode) {
		this.depCode = depCode;
	}

	public String getDepName() {
		return depName;
	}

	public void setDepName(String depName) {
		this.depName = depName;
	}

	public Long getHid() {
		return hid;
	}

	public void setHid(Long hid) {
		this.hid = hid;
	}

	public String getHhs() {
		return hhs;
	}

	public void setHhs(String hhs) {
		this.hhs = hhs;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getChatType() {
		return chatType;
	}

	public void setChatType(int chatType) {
		this.chatType = chatType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	public Long getRes_id() {
		return res_id;
	}

	public void setRes_id(Long res_id) {
		this.res_id = res_id;
	}

	public String getRes_cm_server() {
		return res_cm_server;
	}

	public void setRes_cm_server(String res_cm_server) {
		this.res_cm_server = res_cm_server;
	}

	public void setRes_cm_appname(String res_cm_appname) {
		this.res_cm_appname = res_cm_appname;
	}

	public String getText() {
		return text;
	}

	public String getPicPath() {
		return picPath;
	}

	public String getVoicePath() {
		return voicePath;
	}

	public String getFilePath() {
		return filePath;
	}
}
