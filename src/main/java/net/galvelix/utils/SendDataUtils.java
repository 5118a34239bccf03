package net.galvelix.utils;

import java.security.PublicKey;
import java.util.concurrent.atomic.AtomicLong;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.SendData;

/**
 * Makers of the usual request packets.
 */
public class SendDataUtils {
	// Cid of each CALL, unique in the process
	private static final AtomicLong CID = new AtomicLong();

	/** A CALL that wants an ACK: Cid, Sign and Api set; Client adds Sid. */
	public static SendData getDefaultSendData(String sign, String api) {
		SendData data = getDefaultSendDataNackUnresponse(sign, api);
		// Nack 1 makes writeHead emit "Nack: 1"; the variant below leaves 0 and writes no Nack
		// line.
		data.setNack(1);
		return data;
	}

	/** The same CALL without asking for an ACK. */
	public static SendData getDefaultSendDataNackUnresponse(String sign, String api) {
		SendData data = new SendData();
		data.setHeadType(SOTPConstants.CALL);
		// The first Cid is "1"; every later CALL gets the next number.
		data.putParam(SOTPConstants.CID, String.valueOf(CID.incrementAndGet()));
		data.putParam(SOTPConstants.SIGN, sign);
		data.putParam(SOTPConstants.API, api);
		return data;
	}

	public static SendData openSession(String pop) {
		SendData data = new SendData();
		data.setHeadType(SOTPConstants.OPEN);
		// An OPEN always asks for an ACK.
		data.setNack(1);
		data.putParam(SOTPConstants.APP, pop);
		return data;
	}

	/** OPEN with the client's RSA public key (X.509 bytes) in Sd. */
	public static SendData openEncryptSession(String pop, PublicKey publicKey) {
		SendData data = openSession(pop);
		// Raw X.509 bytes that RSAEncrypt.getPublicKey(byte[]) can read back.
		data.setSd(publicKey.getEncoded());
		return data;
	}
}
