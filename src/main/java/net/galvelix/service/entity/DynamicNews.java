/*
 * Holds one entry of a conversation or notice list: a sender key, a title, raw and plain-text
 * content, a time, a type code, an unread counter and head-image fields used to build an avatar
 * link. The init overloads fill the display fields and can copy head-image data from a CardInfo,
 * while initCardInfo takes it from the shared EbCache. update merges a newer entry into this one
 * and adds its unread count. readAll clears the count and saves the entry through DbDao.
 */
package net.galvelix.service.entity;

import com.lidroid.xutils.db.annotation.Transient;

import net.galvelix.service.cache.EbCache;
import net.galvelix.service.localdatabase.DbDao;

import org.apache.commons.lang3.StringUtils;

public class DynamicNews {
	private int id;
	/**
	 * 未读数
	 */
	private int noReadNum = 0;
	private String title;
	private Long sender;// 群dep_code;UserName;CallID;-1=通知;-2=我的消息;-3=公司消息;-4=系统消息
	private String content;
	private String contentText; // 内容的Text文本（去除html表情）

	private long time;
	private int type;// 类型 0:好友消息，1:群消息（动态消息），2:呼叫，3:我的消息，4:公司消息，5：系统消息

	/**
	 * hid and hhs feed getHeadUrl as resource id and host, and hcms and hmd5 are copied along with
	 * them; the strings start empty rather than null.
	 */
	private Long hid;
	private String hcms = "";
	private String hhs = "";
	private String hmd5 = "";
	
	/**
	 * 是否显示未读数
	 */
	private boolean showNOReadNum = false;

	public DynamicNews() {
	}

	public DynamicNews(Long sender) {
		this.sender = sender;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isShowNOReadNum() {
		return showNOReadNum;
	}

	public void setShowNOReadNum(boolean showNOReadNum) {
		this.showNOReadNum = showNOReadNum;
	}

	public void init(String title, String content, String contentText, long time, int type) {
		this.title = title;
		this.content = content;
		this.contentText = contentText;
		this.time = time;
		this.type = type;
	}

	/**
	 * Without a separate contentText argument, content is copied into contentText, so the
	 * plain-text field equals the raw content.
	 */
	public void init(String title, String content, long time, int type) {
		this.title = title;
		this.content = content;
		this.contentText = content;
		this.time = time;
		this.type = type;
	}

	/**
	 * With a null cardInfo the head-image fields keep their current values instead of being
	 * cleared.
	 */
	public void init(String title, String content, String contentText, long time, int type, CardInfo cardInfo) {
		this.title = title;
		this.content = content;
		this.contentText = contentText;
		this.time = time;
		this.type = type;
		if (cardInfo != null) {
			this.hid = cardInfo.getHidLong();
			this.hcms = cardInfo.getHcms();
			this.hhs = cardInfo.getHhs();
			this.hmd5 = cardInfo.getHmd5();
		}
	}

	public void init(String title, String content, long time, int type, CardInfo cardInfo) {
		this.title = title;
		this.content = content;
		this.contentText = content;
		this.time = time;
		this.type = type;
		if (cardInfo != null) {
			this.hid = cardInfo.getHidLong();
			this.hcms = cardInfo.getHcms();
			this.hhs = cardInfo.getHhs();
			this.hmd5 = cardInfo.getHmd5();
		}
	}

	/**
	 * Looks up both the chat-cache card and the member record for the same uid; either may be
	 * missing, and then its branch is skipped.
	 */
	public void initCardInfo(Long uid) {
		CardInfo cardInfo = EbCache.getInstance().getChatCache().getCardInfo(uid);
		MemberInfo memberInfo = EbCache.getInstance().getSysDataCache().getMember(uid);
		if (cardInfo != null) {
			this.hid = cardInfo.getHidLong();
			this.hcms = cardInfo.getHcms();
			this.hhs = cardInfo.getHhs();
			this.hmd5 = cardInfo.getHmd5();
		}
		// Runs after the card branch, so when both exist the member's hid, hcms and hhs win, while
		// hmd5 keeps the card's digest because this branch does not set it.
		if (memberInfo != null) {
			this.hid = memberInfo.getH_r_id();
			this.hcms = memberInfo.getH_cm_server();
			this.hhs = memberInfo.getH_cm_httpserver();
		}
	}

	@Transient
	public static final Long SENDERKEY_CALL = -1L;
	@Transient
	public static final Long SENDERKEY_MYMESSAGE = -2L;
	@Transient
	public static final Long SENDERKEY_BMESSAGE = -3L;
	@Transient
	public static final Long SENDERKEY_MYSYSTEMMESSAGE = -4L;

	@Transient
	public static final int TYPE_USERCHAT = 0;
	@Transient
	public static final int TYPE_GROUPCHAT = 1;
	@Transient
	public static final int TYPE_CALL = 2;
	@Transient
	public static final int TYPE_MYMESSAGE = 3;
	@Transient
	public static final int TYPE_BMESSAGE = 4;
	@Transient
	public static final int TYPE_MYSYSTEMMESSAGE = 5;

	public String getHeadUrl() {
		if (StringUtils.isBlank(hhs) || hid == null)
			return null;

		return "http://" + hhs + "/rest.v01.ebwebcm.res?resid=" + hid;
	}

	/**
	 * Replaces content, time and head-image fields with dn's values but adds dn's unread count, so
	 * merging counts 2 and 3 leaves 5; title, sender and type stay unchanged.
	 */
	public void update(DynamicNews dn) {
		content = dn.getContent();
		contentText = dn.getContentText();
		time = dn.getTime();
		hcms = dn.getHcms();
		hhs = dn.getHhs();
		hid = dn.getHid();
		hmd5 = dn.getHmd5();
		noReadNum += dn.getNoReadNum();
	}

	public String getContentText() {
		return contentText;
	}

	public void setContentText(String contentText) {
		this.contentText = contentText;
	}

	/**
	 * Sets the count to exactly 1 rather than incrementing it.
	 */
	public void noRead() {
		noReadNum = 1;
	}

	public int getNoReadNum() {
		return noReadNum;
	}

	/**
	 * The cleared count is saved at once through DbDao, so it persists without a separate save
	 * call.
	 */
	public void readAll() {
		noReadNum = 0;
		DbDao.getInstance().saveDynamicNews(this);
	}

	public String getTitle() {
		return title;
	}

	public Long getSender() {
		return sender;
	}

	public String getContent() {
		return content;
	}

	public long getTime() {
		return time;
	}

	public int getType() {
		return type;
	}

	public void setNoReadNum(int noReadNum) {
		this.noReadNum = noReadNum;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSender(Long sender) {
		this.sender = sender;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Long getHid() {
		return hid;
	}

	public void setHid(Long hid) {
		this.hid = hid;
	}

	public String getHcms() {
		return hcms;
	}

	public void setHcms(String hcms) {
		this.hcms = hcms;
	}

	public String getHhs() {
		return hhs;
	}

	public void setHhs(String hhs) {
		this.hhs = hhs;
	}

	public String getHmd5() {
		return hmd5;
	}

	public void setHmd5(String hmd5) {
		this.hmd5 = hmd5;
	}
}
