/*
 * Collects server settings (host, port, TLS flag, user name, password and recipient) through
 * setters that ignore null. It packs them into a fixed 264-byte record. The defaults are empty
 * texts, port 25 and TLS off.
 */
package com.p2p.device;

import java.util.Arrays;

public class DeviceConfig {

    String host;
    int port;
    byte useTls;
    String username;
    String password;
    String recipient;

    public DeviceConfig(){
        this.host = "";
        this.port = 25;
        this.useTls = 0;
        this.username = "";
        this.password = "";
        this.recipient = "";
    }


    /**
     * A null host keeps the previous host, but the port is replaced in every case.
     */
    public void setServer(String host, int port) {
        if (host != null) {
            this.host = host;
        }
        this.port = port;
    }
    public void setCredentials(String username, String password) {
        if (username != null) {
            this.username = username;
        }
        if (password != null) {
            this.password = password;
        }
    }
    public void setUseTls(boolean useTls) {
        if (useTls)
            this.useTls = 1;
        else
            this.useTls = 0;
    }
    public void setRecipient(String recipient) {
        if (recipient != null) {
            this.recipient = recipient;
        }
    }

    /**
     * The host sits at 0, the port as a little-endian int at 64 and the TLS flag at 68. The user
     * name is at 72, the password at 152 and the recipient at 184. Each text is cut one byte short
     * of its slot (63, 79, 31 and 79 bytes), so a zero byte always ends it. Lengths are counted in
     * bytes of the platform default charset.
     */
    public byte[] toBytes(){
        byte[] bytes = new byte[264];
        Arrays.fill(bytes,(byte)0);

        byte[] host = this.host.getBytes();
        int len = host.length > 63 ? 63 : host.length;
        System.arraycopy(host,0,bytes,0,len);

        System.arraycopy(ByteUtils.intToBytes(this.port),0,bytes,64,4);

        bytes[68] = this.useTls;

        byte[] user = this.username.getBytes();
        System.arraycopy(user,0,bytes,72,user.length>79?79:user.length);

        byte[] pswd = this.password.getBytes();
        System.arraycopy(pswd,0,bytes,152, pswd.length>31?31:pswd.length);

        byte[] recipient = this.recipient.getBytes();
        System.arraycopy(recipient,0,bytes,184, recipient.length>79?79:recipient.length);


        return bytes;
    }

}
