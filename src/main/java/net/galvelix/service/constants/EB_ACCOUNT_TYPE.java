package net.galvelix.service.constants;

/**
 * Kind of a caller's account, as the t of a card (CardInfo.getT()), which holds the ordinal: the
 * order of the constants must stay as it is.
 */
public enum EB_ACCOUNT_TYPE {
	/**
	 * Ordinal 0, so a card with no t or an unparsable t reads as a visitor.
	 */
	EB_ACCOUNT_TYPE_VISITOR, // 游客
	EB_ACCOUNT_TYPE_USER, // 注册用户
	EB_ACCOUNT_TYPE_OUT_ENT, // 外部企业用户
	EB_ACCOUNT_TYPE_IN_ENT // 企业内部用户
}
