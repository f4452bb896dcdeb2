/*
 * Describes a camera profile close to PrimaryVideoConfig, with the same three-entry quality and
 * flip tables, detect_mode with detect-mode ID 2, and no siren settings. It differs in two
 * answers: isPaused reads a private false flag, and isPtzSupported reads the inherited nightFlag.
 * It also reports neither talk nor door locks. Boolean getters return inherited package-private
 * defaults or private fields never reassigned here, and getQualityCode and getFlipCode fall back
 * to the first entry for out-of-range indexes.
 */
package com.velvalia.model;

import static com.lorsatec.app.R.array.detect_mode;
import static com.lorsatec.app.R.array.environment_mode;
import static com.lorsatec.app.R.array.spinner_array_none;
import static com.lorsatec.app.R.array.video_brightness;
import static com.lorsatec.app.R.array.video_flip;
import static com.lorsatec.app.R.array.video_quality_gm;

/**
 * 第三种视频配置
 */
public class TertiaryVideoConfig extends BaseCameraConfig implements CameraConfig {

    private String fileExtension = ".mp4";

    /**
     * Backs isPaused instead of the inherited motionFlag, so pause is reported false whatever that
     * field holds.
     */
    private boolean motionFlag2 = false;
    /**
     * watermarkFlag through flipFlag feed isSnapshotEnabled, isTimestampShown, isWatermarkShown,
     * isAutoFocus, isAutoLight, isPreviewEnabled and isAlarmEnabled in that order; only nightFlag3
     * is false.
     */
    private boolean watermarkFlag = true;
    private boolean advancedFlag = true;
    private boolean nightFlag3 = false;
    private boolean overlayFlag3 = true;
    private boolean sirenFlag = true;
    private boolean scheduleFlag = true;
    private boolean flipFlag = true;

    // 帧率配置
    private byte[] patternA = {0x02, 0x04, 0x06};
    // 分辨率/灵敏度配置
    private byte[] patternB = {0x00, 0x01, 0x03};

    @Override
    public boolean isSdRecordSupported() {
        return recordFlag;
    }

    @Override
    public boolean isPaused() {
        return motionFlag2;
    }

    @Override
    public boolean isSoundEnabled() {
        return audioFlag;
    }

    /**
     * Reads the inherited nightFlag, false by default but writable by other package classes.
     */
    @Override
    public boolean isPtzSupported() {
        return nightFlag;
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
        return watermarkFlag;
    }

    @Override
    public boolean isPasswordChangeSupported() {
        return overlayFlag;
    }

    @Override
    public boolean isTimestampShown() {
        return advancedFlag;
    }

    @Override
    public boolean isWatermarkShown() {
        return nightFlag3;
    }

    @Override
    public boolean isAutoFocus() {
        return overlayFlag3;
    }

    @Override
    public boolean isAutoLight() {
        return sirenFlag;
    }

    @Override
    public boolean isPreviewEnabled() {
        return scheduleFlag;
    }

    @Override
    public boolean isAlarmEnabled() {
        return flipFlag;
    }

    @Override
    public String getFileExtension() {
        return fileExtension;
    }

    @Override
    public int getQualityLevelCount() {
        return patternA.length;
    }

    /**
     * Indexes 0 to 2 give 0x02, 0x04 and 0x06; -1 gives 0x02.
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

    /**
     * Three flip codes, 0x00, 0x01 and 0x03, for indexes 0 to 2.
     */
    @Override
    public int getFlipCodeCount() {
        return patternB.length;
    }

    @Override
    public byte getFlipCode(int index) {
        // Same fallback as getQualityCode: with three bounds, index 3 yields 0x00.
        return index >= 0 && index < patternB.length ?
            patternB[index] : patternB[0];
    }

    @Override
    public int getDetectMode() {
        return detect_mode;
    }

    @Deprecated
    @Override
    public int getMotionDetection() {
        return spinner_array_none;
    }

    /**
     * Both siren lists return spinner_array_none, and hasSirenVolume and hasSirenDuring below both
     * report false.
     */
    @Override
    public int getSirenVolume() {
        return spinner_array_none;
    }

    @Override
    public int getSirenDuring() {
        return spinner_array_none;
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

    /**
     * Returns null rather than an empty array.
     */
    @Override
    public String[] getCameraList() {
        return null;
    }

    /**
     * Returns 2 to go with detect_mode from getDetectMode.
     */
    @Override
    public int getDetectModeId() {
        return 2;
    }

    @Override
    public boolean isLegacyDevice() {
        return false;
    }

    @Override
    public boolean isPresetSupported() {
        return false;
    }

    /**
     * Talk is fixed off here, and both door-lock answers below are fixed false.
     */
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

    @Override
    public boolean hasDoorLock1() {
        return false;
    }

    @Override
    public boolean hasDoorLock2() {
        return false;
    }
}
