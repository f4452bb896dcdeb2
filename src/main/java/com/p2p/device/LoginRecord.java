/*
 * Encodes a user name and password into a zero-filled 128-byte record, with the user at 0 and the
 * password at 16. It decodes them back, trimming each and removing zero characters.
 */
package com.p2p.device;

import java.util.Arrays;

public class LoginRecord {
    private String user = "";
    private String password = "";

    public LoginRecord(){

    }

    /**
     * Any length other than exactly 128 leaves both fields empty.
     */
    public LoginRecord(byte[] data){
        if(data.length == 128)
        decode(data);
    }
    public byte[] encode(String user, String password) {
        this.user = user;
        this.password = password;
        byte[] packet = new byte[128];
        Arrays.fill(packet, (byte) 0);
        System.arraycopy(user.getBytes(), 0, packet, 0, user.getBytes().length);
        System.arraycopy(password.getBytes(), 0, packet, 16, password.getBytes().length);
        return packet;
    }

    public int decode(byte[] data) {
        // Shorter data returns -1 and keeps the previous values.
        if (data.length < 128) {
            return -1;
        }
        else{
            String text = new String(data, 0, 16);
            this.user= text.trim().replaceAll("\0", "");
            // Takes 32 bytes, from 16 to 47, in the platform default charset.
            text = new String(data, 16, 32);
            this.password = text.trim().replaceAll("\0", "");
            return 0;
        }
    }

    public String getUser(){
        return this.user;
    }
    public String getPassword(){
        return this.password;
    }
}
