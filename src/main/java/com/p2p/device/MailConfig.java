/*
 * Holds mail-sending settings decoded from a 264-byte block: server 64, port 4, SSL 4, user 80,
 * password 32 and recipient 80. parse restores empty strings and port 25 when the buffer is null
 * or short, and set replaces every field at once.
 */
package com.p2p.device;

public class MailConfig {

	String server;
	int port;
	byte useSsl;
	String user;
	String password;
	String recipient;

	public MailConfig() {
		server = "";
		port = 25;
		useSsl = 0;
		user = "";
		password = "";
		recipient = "";
	}

	public void parse(byte[] buf, int pos) {
		if ((buf == null) || (buf.length < 264))
			reset();
		else {
			server = readString(buf, pos, 64); pos += 64;
			port = ByteUtils.readInt(buf, pos); pos += 4;	
			if (port == 0)
				port = 25;

			// Only the first of the four SSL bytes is read, and isUseSsl treats it as on only when
			// it equals 1.
			useSsl = buf[pos]; pos += 4;					
			user = readString(buf, pos, 80); pos += 80;
			password = readString(buf, pos, 32); pos += 32;
			recipient = readString(buf, pos, 80);
		}
	}

	public void set(String server, int port, boolean useSsl, String user, String password, String recipientEmail) {
		this.server = server;
		this.port = port;
		this.useSsl = (byte) (useSsl ? 1 : 0);
		this.user = user;
		this.password = password;
		this.recipient = recipientEmail;
	}


	public static String readString(byte[] buf, int pos, int maxlen) {
		int end = pos;
		// Reads at most maxlen bytes, so a full field with no zero byte yields all maxlen bytes.
		while (end < pos + maxlen && buf[end] != 0)
			end++;
		return (end == pos) ? "" : new String(buf, pos, end - pos);
	}

	public void reset() {
		server = "";
		port = 25;
		useSsl = 0;
		user = "";
		password = "";
		recipient = "";
	}

	public String getServer() {
		return server;
	}

	public int getPort() {
		return port;
	}

	public boolean isUseSsl() {
		return useSsl == 1;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getRecipient() {
		return recipient;
	}
}
