/*
 * Holds nine package-private boolean defaults that configuration subclasses in this package read
 * through their getters and that other package classes can reassign.
 */
package com.velvalia.model;

/**
 * 摄像头配置基类
 */
public class BaseCameraConfig {

    boolean recordFlag = true;
    boolean motionFlag = true;
    boolean audioFlag = true;
    boolean nightFlag = false;
    boolean timestampFlag = true;
    boolean loopFlag = true;
    boolean alarmFlag = false;
    boolean pushFlag = true;
    boolean overlayFlag = true;
}
