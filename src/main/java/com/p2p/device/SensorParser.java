/*
 * Walks a buffer of 28-byte sensor records, decoding each into this parser's own fields and
 * copying them into a new SensorData. Those fields and the running index are shared between calls,
 * so fillFields must run before toSensorData. One parser can't decode two buffers at the same
 * time. parseFirst keeps the first three records; parseActive skips those three and keeps the
 * later ones that are active.
 */
package com.p2p.device;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SensorParser {
    private int index = 0;
    private byte[] id = new byte[4];
    private byte active;
    private byte type;
    private byte arm;
    private byte node;
    private byte misc;
    private byte pos;
    private byte[] nameBytes = new byte[18];
    private String name = "";

    public SensorParser(){
        reset();
    }

    /**
     * index counts records from 1, so rows 1 to 3 are dropped even when active. The loop stops
     * once another full 28 bytes no longer fits, so trailing bytes are ignored. For example, 90
     * bytes read records at 0, 28 and 56 and leave 6 bytes unread.
     */
    public List<SensorData> parseActive(byte[] data) {
        List<SensorData> result = new ArrayList<SensorData>();
        index = 0;
        if (data.length < 28) return result;
        for (int offset = 0; ; ) {
            SensorData row = this.readSensor(data, offset);
            index++;
            if (row.isActive() && index > 3)
                result.add(row);
            offset += 28;
            if (offset + 28 > data.length)
                break;
        }
        return result;
    }

    /**
     * Stops after three records or when the buffer runs out, whichever comes first. For example,
     * 60 bytes give two records.
     */
    public List<SensorData> parseFirst(byte[] data) {
        List<SensorData> result = new ArrayList<SensorData>();
        index = 0;
        if (data.length < 28) return result;
        for (int offset = 0; ; ) {
            SensorData row = this.readSensor(data, offset);
            index++;
            result.add(row);
            offset += 28;
            if (offset + 28 > data.length || index >= 3)
                break;
        }
        return result;
    }

    public SensorData readSensor(byte[] data, int offset) {
        this.fillFields(data, offset);
        return this.toSensorData();
    }

    /**
     * Each record has a 4-byte id, then active, type, arm, node, misc and pos, then an 18-byte
     * UTF-8 name with zero characters removed. It returns the name's offset, start plus 10, not
     * the record's end. Null data clears every field, including index, and returns the offset
     * unchanged.
     */
    public int fillFields(byte[] data, int offset) {
        if (data == null) {
            this.reset();
            Log.e("Ex_IOCTRLSensorSetup", "setSensorData error, ");

        } else {
            System.arraycopy(data, offset, this.id, 0, this.id.length);
            offset += 4;
            this.active = (byte) (data[offset] & 0xff);
            this.type = (byte) (data[++offset] & 0xff);
            this.arm = (byte) (data[++offset] & 0xff);
            this.node = (byte) (data[++offset] & 0xff);
            this.misc = (byte) (data[++offset] & 0xff);
            this.pos = (byte) (data[++offset] & 0xff);
            ++offset;
            System.arraycopy(data, offset, this.nameBytes, 0, this.nameBytes.length);
            try {
                // The name is decoded from the buffer itself, while nameBytes only keeps a raw
                // copy. On the exception the previous name stays.
                this.name = new String(data, offset, this.nameBytes.length, "UTF-8").replace("\0", "");
            } catch (UnsupportedEncodingException e) {
                Log.e("TAG", "Sensor Parse error:" + e.toString());
                e.printStackTrace();
            }
            Log.v("Ex_IOCTRLSensorSetup", new StringBuilder().append(index).append(" ").append(this.active == 1).append(" pos:").append(this.pos)
                    .append(" type:") .append(this.type)
                    .append(" id:").append(ByteUtils.bytesToInt(this.id))
                    .append(" arm:").append(this.arm).append(" node:").append(this.node)
                    .append( " misc:").append(this.misc).append(" name:").append(this.name).toString());
        }
        return offset;
    }

    /**
     * SensorData copies id into its own array, so later parses don't alter the returned row.
     */
    public SensorData toSensorData() {
        return new SensorData(index,id,active,type,arm,node,misc,pos,name);
    }





    /**
     * Builds an 8-byte zero request with only byte 5 set to the given code.
     */
    public static byte[] buildRequest(byte modelCode) {

        byte[] data = new byte[8];
        data[5] = modelCode;
        return data;
    }

    private void reset() {
        this.index = 0;
        this.active = 0;
        this.type = 0;
        this.arm = 0;
        this.node = 0;
        this.misc = 0;
        this.pos = 0;
        this.name = "";
        Arrays.fill(this.id, (byte) 0);
        Arrays.fill(this.nameBytes, (byte) 0);
    }


}
