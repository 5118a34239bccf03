/*
 * Describes one function entry with display order, window size and icon resource fields. compareTo
 * orders entries by display_index, getIconUrl builds the icon link, and getFunc_url builds a
 * signed link from the logged-in account held in EbCache.
 */
package net.galvelix.service.entity;

import com.entboost.utils.MD5;

import java.io.Serializable;

import net.galvelix.service.cache.EbCache;

import org.apache.commons.lang3.StringUtils;

public class FuncInfo implements Comparable<FuncInfo>, Serializable {

	private static final long serialVersionUID = -5874688234483516751L;

	private int id;
	private String sub_id;
	private String display_index;
	private String icon_cm_server;
	private String location;
	private String func_name;
	private String func_mode;
	private String win_w;
	private String win_h;
	private String func_ext;
	private String res_md5;
	private String res_http;
	private String icon_res_id;

	public String getIcon_res_id() {
		return icon_res_id;
	}

	public void setIcon_res_id(String icon_res_id) {
		this.icon_res_id = icon_res_id;
	}

	public String getRes_http() {
		return res_http;
	}

	public void setRes_http(String res_http) {
		this.res_http = res_http;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSub_id() {
		return sub_id;
	}

	public void setSub_id(String sub_id) {
		this.sub_id = sub_id;
	}

	public String getDisplay_index() {
		return display_index;
	}

	public void setDisplay_index(String display_index) {
		this.display_index = display_index;
	}

	public String getIcon_cm_server() {
		return icon_cm_server;
	}

	public void setIcon_cm_server(String icon_cm_server) {
		this.icon_cm_server = icon_cm_server;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getFunc_name() {
		return func_name;
	}

	public void setFunc_name(String func_name) {
		this.func_name = func_name;
	}

	public String getFunc_mode() {
		return func_mode;
	}

	public void setFunc_mode(String func_mode) {
		this.func_mode = func_mode;
	}

	public String getWin_w() {
		return win_w;
	}

	public void setWin_w(String win_w) {
		this.win_w = win_w;
	}

	public String getWin_h() {
		return win_h;
	}

	public void setWin_h(String win_h) {
		this.win_h = win_h;
	}

	public String getFunc_ext() {
		return func_ext;
	}

	public void setFunc_ext(String func_ext) {
		this.func_ext = func_ext;
	}

	public String getRes_md5() {
		return res_md5;
	}

	public void setRes_md5(String res_md5) {
		this.res_md5 = res_md5;
	}

	/**
	 * Parses both display_index values as integers, so "10" sorts after "9"; a non-numeric value
	 * throws NumberFormatException. If either side is blank the pair counts as equal.
	 */
	@Override
	public int compareTo(FuncInfo another) {
		if (StringUtils.isNotBlank(display_index) && StringUtils.isNotBlank(another.getDisplay_index())) {
			return Integer.valueOf(display_index).compareTo(Integer.valueOf(another.getDisplay_index()));
		} else {
			return 0;
		}
	}

	/**
	 * Returns null unless res_http is non-blank and icon_res_id is non-null; otherwise they become
	 * the host and the resid of the link.
	 */
	public String getIconUrl() {
		if (StringUtils.isBlank(res_http) || icon_res_id == null)
			return null;

		return "http://" + res_http + "/rest.v01.ebwebcm.res?resid=" + icon_res_id;
	}

	/**
	 * Returns null when no user is logged in. The fk parameter is the MD5 of "uid;acm_key;sub_id"
	 * taken from the current user, which ties the link to that user's key and this entry's sub_id.
	 */
	public String getFunc_url() {
		AccountInfo user = EbCache.getInstance().getSysDataCache().getUser();
		if (user == null)
			return null;

		// uid, online key and sub_id travel in the query as they are, next to the digest, and the
		// path comes from the user's func_url.
		String url = "http://" + user.getHttp_address() + user.getFunc_url() + "?uid=" + user.getUid() + "&ok="
				+ user.getOnline_key() + "&sub_id=" + getSub_id() + "&fk="
				+ MD5.GetMD5Code(user.getUid() + ";" + user.getAcm_key() + ";" + getSub_id());
		return url;
	}

}
