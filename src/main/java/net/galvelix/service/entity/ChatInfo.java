/*
 * Names a chat room by its id, the CM server it lives on and its chat key, as a plain serializable
 * bean whose accessors do no checking.
 */
package net.galvelix.service.entity;

import java.io.Serializable;

/**
 * A chat room entered on a chat manager (CM) server.
 */
public class ChatInfo implements Serializable {

	private static final long serialVersionUID = 5519312470816532297L;

	private Long chatId;
	private String cm_server;
	private String chatkey;

	public Long getChatId() {
		return chatId;
	}

	public void setChatId(Long chatId) {
		this.chatId = chatId;
	}

	public String getCm_server() {
		return cm_server;
	}

	public void setCm_server(String cm_server) {
		this.cm_server = cm_server;
	}

	public String getChatkey() {
		return chatkey;
	}

	public void setChatkey(String chatkey) {
		this.chatkey = chatkey;
	}
}
