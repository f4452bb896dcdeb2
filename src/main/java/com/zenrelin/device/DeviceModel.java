/*
 * Camera models identified from the model string a device reports, with checks for pan-tilt-zoom
 * and intercom support.
 */
package com.zenrelin.device;

public enum DeviceModel {
    UNKW(0x0L),
    DWS(0x1L),
    DWH(0x2L),
    WAPP(0x3L),
    GMAPP(0x4L),
    GMPT(0x5L),
    GMAPP2(0x6L),
    GMPT2(0x7L),
    GMAPP3(0x8L),
    GMPT3(0x9L),
    GMAPP4(0xaL),
    GMAPP5(0xbL);

    private final long code;

    private DeviceModel(long code) {
        this.code = code;
    }

    /**
     * Longer prefixes are tested before shorter ones, so "GMAPP3X" gives GMAPP3 rather than GMAPP,
     * and "GMPT2A" gives GMPT2. An empty model returns UNKW before the address is looked at.
     * Otherwise any address starting with "AS" gives DWS, whatever the model string. A null model
     * throws NullPointerException.
     */
    public static DeviceModel parseModel(String address, String model) {
        if (model.length() == 0)
            return UNKW;
        if (model.startsWith("DWS") || model.startsWith("DWH3") || address.startsWith("AS")) {
            return DeviceModel.DWS;
        } else if (model.startsWith("DWH5")) {
            return DeviceModel.DWH;
        } else if (model.startsWith("WAPP")) {
            return DeviceModel.WAPP;
        } else if (model.startsWith("GMAPP3")) {
            return DeviceModel.GMAPP3;
        } else if (model.startsWith("GMAPP2")) {
            return DeviceModel.GMAPP2;
        } else if (model.startsWith("GMAPP5")) {
            return DeviceModel.GMAPP5;
        } else if (model.startsWith("GMAPP4")) {
            return DeviceModel.GMAPP4;
        } else if (model.startsWith("GMAPP")) {
            return DeviceModel.GMAPP;
        } else if (model.startsWith("GMPT2")) {
            return DeviceModel.GMPT2;
        } else if (model.startsWith("GMPT3")) {
            return DeviceModel.GMPT3;
        } else if (model.startsWith("GMPT")) {
            return DeviceModel.GMPT;
        } else
            return DeviceModel.UNKW;
    }

    /**
     * True for exactly five models: GMAPP2, GMAPP3, GMAPP5, GMPT2 and GMPT3.
     */
    public static boolean supportsPtz(DeviceModel model) {
        return DeviceModel.GMAPP3 == model ||
                DeviceModel.GMAPP2 == model ||
                DeviceModel.GMAPP5 == model ||
                DeviceModel.GMPT2 == model ||
                DeviceModel.GMPT3 == model;
    }

    /**
     * True only for GMPT, GMPT2 and GMPT3.
     */
    public static boolean supportsIntercom(DeviceModel model) {
        return DeviceModel.GMPT == model ||
                DeviceModel.GMPT2 == model ||
                DeviceModel.GMPT3 == model;
    }
}
