package net.galvelix.service.listener;

import java.util.List;

import net.galvelix.service.entity.FuncInfo;

/**
 * Result of loading the nodes of a function menu.
 */
public interface LoadFnavListener {

	void onLoadFnavSuccess(List<FuncInfo> funcs);

	void onFailure(String errMsg);
}
