/*
 * Fixed capability profile that CameraModel.copyFrom reads for the RVDP-DSI model name, code 603.
 * Each getter returns a constant, a private field set at its declaration, or a flag inherited from
 * BaseCameraConfig. The byte code tables fall back to their first element for out-of-range
 * indexes.
 */
package com.velvalia.model;

import com.lorsatec.sdk.R;

public class RvdpDsiModel extends BaseCameraConfig implements CameraConfig{
	private String fileExtension = ".mp4";
	/**
	 * Package access, unlike the other fields, so code in this package can change it before
	 * copyFrom reads it through isPtzSupported.
	 */
	boolean ptzSupported = false;
	private boolean snapshotEnabled = false;
	private boolean timestampShown = true;
	private boolean watermarkShown = false;
	private boolean autoFocus = true;
	private boolean autoLight = true;
	private boolean previewEnabled = true;
	private boolean alarmEnabled = true;

	/**
	 * Read by copyFrom through getQualityLevelCount and getQualityCode into CameraModel's own new
	 * array, so later changes here do not reach a model already filled.
	 */
	private byte[] qualityCodes = {2, 4, 6};
	private byte[] flipCodes = {0, 3};

	@Override
	public boolean isSdRecordSupported() {
		// recordFlag and the other flags returned without a declaration here are inherited from
		// BaseCameraConfig; this class only passes them on.
		return recordFlag;
	}

	@Override
	public boolean isPaused() {
		return motionFlag;
	}

	@Override
	public boolean isSoundEnabled() {
		return audioFlag;
	}

	@Override
	public boolean isPtzSupported() {
		return ptzSupported;
	}

	@Override
	public boolean isPresetSupported() {
		return false;
	}

	@Override
	public boolean isMotionDetect() {
		return timestampFlag;
	}

	@Override
	public boolean isNightVision() {
		return loopFlag;
	}

	@Override
	public boolean isSpherical() {
		return alarmFlag;
	}

	@Override
	public boolean isRecording() {
		return pushFlag;
	}

	@Override
	public boolean isSnapshotEnabled() {
		return snapshotEnabled;
	}

	/**
	 * copyFrom stores this in supportsLiveSnapshot. The four constant-true getters after it feed
	 * supportsDownload, supportsLight, supportsDoorLock1 and supportsDoorLock2.
	 */
	@Override
	public boolean isSnapshotSupported() {
		return true;
	}

	@Override
	public boolean isDownloadSupported() {
		return true;
	}

	@Override
	public boolean isLightSupported() {
		return true;
	}

	@Override
	public boolean hasDoorLock1() {
		return true;
	}

	@Override
	public boolean hasDoorLock2() {
		return true;
	}

	@Override
	public boolean isHighQuality() {
		return false;
	}

	@Override
	public boolean hasSirenVolume() {
		return false;
	}

	@Override
	public boolean hasSirenDuring() {
		return false;
	}

	@Override
	public boolean isPasswordChangeSupported() {
		return overlayFlag;
	}

	@Override
	public boolean isTimestampShown() {
		return timestampShown;
	}

	@Override
	public boolean isWatermarkShown() {
		return watermarkShown;
	}

	@Override
	public boolean isAutoFocus() {
		return autoFocus;
	}

	@Override
	public boolean isAutoLight() {
		return autoLight;
	}

	@Override
	public boolean isPreviewEnabled() {
		return previewEnabled;
	}

	@Override
	public boolean isAlarmEnabled() {
		return alarmEnabled;
	}

	@Override
	public String getFileExtension() {
		return fileExtension;
	}

	@Override
	public String[] getCameraList() {
		// Null makes CameraModel fall back to camera_list_single, which getCameraCount then
		// measures.
		return null;
	}

	@Override
	public int getVideoQuality() {
		return R.array.video_quality_gm;
	}

	@Override
	public int getQualityLevelCount() {
		return qualityCodes.length;
	}

	@Override
	public byte getQualityCode(int index) {
		// With {2, 4, 6}, index 3 and index -1 both return 2.
		return index >= 0 && index < qualityCodes.length ? qualityCodes[index] : qualityCodes[0];
	}

	@Override
	public int getVideoBrightness() {
		return R.array.video_brightness;
	}

	@Override
	public int getVideoFlip() {
		return R.array.video_flip;
	}

	@Override
	public int getEnvironmentMode() {
		return R.array.environment_mode;
	}

	@Override
	public int getDetectModeId() {
		// Makes hasDetectMode true in CameraModel, paired with detect_mode2 as in the GMPT cases.
		return 1;
	}

	@Override
	public int getFlipCodeCount() {
		return flipCodes.length;
	}

	@Override
	public byte getFlipCode(int index) {
		// With {0, 3}, index 2 returns 0.
		return index >= 0 && index < flipCodes.length ? flipCodes[index] : flipCodes[0];
	}

	@Override
	public int getDetectMode() {
		return R.array.detect_mode2;
	}

	@Override
	@Deprecated
	public int getMotionDetection() {
		// Copied into motionDetectionRes, so this model's motion names resolve spinner_array_none
		// instead of motion_detection_gm.
		return R.array.spinner_array_none;
	}

	@Override
	public int getSirenVolume() {
		return R.array.spinner_array_none;
	}

	@Override
	public int getSirenDuring() {
		return R.array.spinner_array_none;
	}

	@Override
	public boolean isLegacyDevice() {
		return false;
	}

	/**
	 * copyFrom stores this in supportsIntercom.
	 */
	@Override
	public boolean isTalkSupported() {
		return true;
	}
}
