package net.galvelix.service.listener;

import net.galvelix.service.entity.ContactInfo;

/**
 * Result of adding, editing or moving a contact.
 */
public interface EditContactListener {

	/** @param contact the contact as the server now has it */
	void onEditContactSuccess(ContactInfo contact);

	void onFailure(String errMsg);
}
