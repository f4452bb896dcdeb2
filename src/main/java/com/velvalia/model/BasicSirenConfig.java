/*
 * Describes one fixed camera profile through the CameraConfig getters. Boolean getters return
 * either the inherited defaults or private fields declared here, int getters return Android
 * resource array IDs for settings lists, and two byte tables map a list index to a device code.
 * This class never reassigns its private fields, so their answers stay as initialized, while other
 * package classes can still change the inherited package-private flags. Siren volume and duration
 * are both offered, and their has-checks agree with the arrays returned.
 */
package com.velvalia.model;

import static com.lorsatec.app.R.array.detect_mode2;
import static com.lorsatec.app.R.array.environment_mode;
import static com.lorsatec.app.R.array.siren_During;
import static com.lorsatec.app.R.array.siren_volume;
import static com.lorsatec.app.R.array.spinner_array_none;
import static com.lorsatec.app.R.array.video_brightness;
import static com.lorsatec.app.R.array.video_flip;
import static com.lorsatec.app.R.array.video_quality_gm;

/**
 * 基本警笛视频配置
 */
public class BasicSirenConfig extends BaseCameraConfig implements CameraConfig {

    private String fileExtension = ".mp4";
    /**
     * Only isSnapshotEnabled reads this, so snapshots are reported off for this profile.
     */
    private boolean manualOverride = false;

    /**
     * Read in declaration order by isTimestampShown, isWatermarkShown, isAutoFocus, isAutoLight,
     * isPreviewEnabled and isAlarmEnabled; all six start true.
     */
    private boolean watermarkFlag = true;
    private boolean advancedFlag = true;
    private boolean nightFlag4 = true;
    private boolean overlayFlag4 = true;
    private boolean sirenFlag = true;
    private boolean scheduleFlag = true;

    // 帧率配置
    private byte[] patternA = {0x02, 0x04};
    // 分辨率/灵敏度配置
    private byte[] patternB = {0x00, 0x03};

    @Override
    public boolean isSdRecordSupported() {
        return recordFlag;
    }

    /**
     * Answers from the inherited motionFlag, true by default.
     */
    @Override
    public boolean isPaused() {
        return motionFlag;
    }

    @Override
    public boolean isSoundEnabled() {
        return audioFlag;
    }

    /**
     * Answers from the inherited timestampFlag, not from motionFlag.
     */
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
        return manualOverride;
    }

    @Override
    public boolean isPasswordChangeSupported() {
        return overlayFlag;
    }

    @Override
    public boolean isTimestampShown() {
        return watermarkFlag;
    }

    @Override
    public boolean isWatermarkShown() {
        return advancedFlag;
    }

    @Override
    public boolean isAutoFocus() {
        return nightFlag4;
    }

    @Override
    public boolean isAutoLight() {
        return overlayFlag4;
    }

    @Override
    public boolean isPreviewEnabled() {
        return sirenFlag;
    }

    @Override
    public boolean isAlarmEnabled() {
        return scheduleFlag;
    }

    @Override
    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * Two, the length of patternA, so valid quality indexes are 0 and 1.
     */
    @Override
    public int getQualityLevelCount() {
        return patternA.length;
    }

    /**
     * Out-of-range input, negatives included, falls back to the first code instead of throwing:
     * index 1 gives 0x04, while 2 or -1 gives 0x02.
     */
    @Override
    public byte getQualityCode(int index) {
        return index >= 0 && index < patternA.length ?
            patternA[index] : patternA[0];
    }

    @Override
    public int getVideoQuality() {
        return video_quality_gm;
    }

    @Override
    public int getVideoBrightness() {
        return video_brightness;
    }

    @Override
    public int getVideoFlip() {
        return video_flip;
    }

    @Override
    public int getEnvironmentMode() {
        return environment_mode;
    }

    @Override
    public int getFlipCodeCount() {
        return patternB.length;
    }

    /**
     * Same fallback rule over patternB: index 1 gives 0x03, index 4 gives 0x00.
     */
    @Override
    public byte getFlipCode(int index) {
        return index >= 0 && index < patternB.length ?
            patternB[index] : patternB[0];
    }

    @Override
    public int getDetectMode() {
        return detect_mode2;
    }

    /**
     * Deprecated but still implemented; it returns spinner_array_none, the same ID several
     * profiles in this package return for siren lists.
     */
    @Deprecated
    @Override
    public int getMotionDetection() {
        return spinner_array_none;
    }

    /**
     * Meaningful to callers because hasSirenVolume returns true; the duration array below pairs
     * with hasSirenDuring in the same way.
     */
    @Override
    public int getSirenVolume() {
        return siren_volume;
    }

    @Override
    public int getSirenDuring() {
        return siren_During;
    }

    @Override
    public boolean isPtzSupported() {
        return true;
    }

    @Override
    public boolean isHighQuality() {
        return false;
    }

    @Override
    public boolean hasSirenVolume() {
        return true;
    }

    @Override
    public boolean hasSirenDuring() {
        return true;
    }

    /**
     * Returns null, not an empty array, so a caller must check before iterating.
     */
    @Override
    public String[] getCameraList() {
        return null;
    }

    /**
     * Returns 1 alongside detect_mode2; the profiles in this package that return detect_mode
     * report 2 here.
     */
    @Override
    public int getDetectModeId() {
        return 1;
    }

    @Override
    public boolean isLegacyDevice() {
        return false;
    }

    @Override
    public boolean isPresetSupported() {
        return true;
    }

    @Override
    public boolean isTalkSupported() {
        return false;
    }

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

    /**
     * Both door-lock answers are fixed false for this profile.
     */
    @Override
    public boolean hasDoorLock1() {
        return false;
    }

    @Override
    public boolean hasDoorLock2() {
        return false;
    }
}
