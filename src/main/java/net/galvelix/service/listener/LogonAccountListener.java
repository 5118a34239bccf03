/*
 * Callback pair: onLogonSuccess gets the logged-on account, onFailure an error message.
 */
package net.galvelix.service.listener;

import net.galvelix.service.entity.AccountInfo;

/**
 * Result of a logon.
 */
public interface LogonAccountListener {

	void onLogonSuccess(AccountInfo user);

	void onFailure(String errMsg);
}
