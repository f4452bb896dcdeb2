/*
 * Declares the read-only capability profile of one camera model. It holds boolean flags for
 * supported features and current states, a file extension, a camera list and integer settings. Two
 * of the settings are byte tables, quality codes and flip codes, each read through a count getter
 * beside a per-index getter. Implementations supply every value, and the interface offers getters
 * only.
 */
package com.velvalia.model;

/**
 * Capability profile of one camera model, as CameraModel.copyFrom reads it.
 */
public interface CameraConfig {
	boolean isSdRecordSupported();
	boolean isPaused();
	boolean isSoundEnabled();
	boolean isPtzSupported();
	boolean isPresetSupported();
	boolean isMotionDetect();
	boolean isNightVision();
	boolean isSpherical();
	boolean isRecording();
	boolean isSnapshotEnabled();
	boolean isTalkSupported();
	boolean isPasswordChangeSupported();
	boolean isTimestampShown();
	boolean isWatermarkShown();
	boolean isAutoFocus();
	boolean isAutoLight();
	boolean isPreviewEnabled();
	boolean isAlarmEnabled();
	boolean isSnapshotSupported();
	boolean isDownloadSupported();
	boolean isLightSupported();
	boolean hasDoorLock1();
	boolean hasDoorLock2();
	boolean isHighQuality();
	boolean hasSirenVolume();
	boolean hasSirenDuring();
	boolean isLegacyDevice();
	String getFileExtension();
	String[] getCameraList();
	int getVideoQuality();
	int getQualityLevelCount();
	byte getQualityCode(int index);
	int getVideoBrightness();
	int getVideoFlip();
	int getEnvironmentMode();
	int getDetectModeId();
	int getDetectMode();
	int getFlipCodeCount();
	byte getFlipCode(int index);
	int getMotionDetection();
	int getSirenVolume();
	int getSirenDuring();
}
