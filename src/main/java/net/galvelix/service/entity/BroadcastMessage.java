/*
 * Carries one broadcast as a serializable bean: a name, the content and a send time, each read and
 * written through plain accessors.
 */
package net.galvelix.service.entity;

import java.io.Serializable;

/**
 * A broadcast message received from the server.
 */
public class BroadcastMessage implements Serializable {

	private static final long serialVersionUID = -1832449915707611320L;

	private int id;
	private String msg_name;
	private String msg_content;
	private long sendTime;

	public String getMsg_name() {
		return msg_name;
	}

	public void setMsg_name(String msg_name) {
		this.msg_name = msg_name;
	}

	public String getMsg_content() {
		return msg_content;
	}

	public void setMsg_content(String msg_content) {
		this.msg_content = msg_content;
	}

	public long getSendTime() {
		return sendTime;
	}

	/**
	 * A primitive long, so an unset time reads as 0 rather than null.
	 */
	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}
}
