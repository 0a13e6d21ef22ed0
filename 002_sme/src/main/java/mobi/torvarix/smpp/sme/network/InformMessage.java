/*
 * Holds one stored broadcast text as raw bytes, in an English and a Russian variant, together with
 * an id and a charset name. The constructor decodes the Russian bytes once, so an unknown charset
 * fails when the object is built rather than later.
 */
package mobi.torvarix.smpp.sme.network;

import java.io.UnsupportedEncodingException;

class InformMessage {

	private int id = -1;
	private String encoding = null;
	private byte[] msgRus = null;
	private byte[] msgEng = null;

	public InformMessage(int id, String encoding, byte[] msgEng, byte[] msgRus) throws UnsupportedEncodingException {
		
		this.id = id;
		this.encoding = encoding;
		this.msgEng = msgEng;
		this.msgRus = msgRus;
		
		// Test валидность кодировки
		if ( msgRus != null ) new String(msgRus, encoding);
		
	}

	public int getId() {
		return id;
	}

	public String getEncoding() {
		return encoding;
	}

	public byte[] getMsgRus() {
		return msgRus;
	}

	public byte[] getMsgEng() {
		return msgEng;
	}
	
	public String getMsgRusString() {
		if (getMsgRus() == null) return null;
    	try {
			return new String(getMsgRus(), getEncoding());
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	/**
	 * Decodes with the platform default charset; the stored encoding applies only to the Russian
	 * text.
	 */
	public String getMsgEngString() {
		if (getMsgEng() == null) return null;
    	return new String(getMsgEng());
	}
	
}
