/*
 * Describes a camera profile built on ExtendedCameraConfig rather than BaseCameraConfig. Nine
 * boolean getters answer from inherited members named after the capability, while seven read this
 * class's own private flags. Int getters return Android resource array IDs, and the two byte
 * tables map an index to a device code with a first-entry fallback. Siren lists are reported
 * absent, and the profile reports both door locks but neither presets nor talk.
 */
package com.velvalia.model;

import static com.lorsatec.app.R.array.detect_mode2;
import static com.lorsatec.app.R.array.environment_mode;
import static com.lorsatec.app.R.array.spinner_array_none;
import static com.lorsatec.app.R.array.video_brightness;
import static com.lorsatec.app.R.array.video_flip;
import static com.lorsatec.app.R.array.video_quality_gm;

/**
 * 扩展视频配置
 */
public class SecondaryVideoConfig extends ExtendedCameraConfig implements CameraConfig {

    private String fileExtension = ".mp4";
    /**
     * Read by the getters below: recordFlag (false) backs isSnapshotEnabled, audioFlag (false)
     * isTimestampShown, loopFlag isWatermarkShown, timestampFlag isAutoFocus, alarmFlag (false)
     * isAutoLight, pushFlag (false) isPreviewEnabled and overlayFlag isAlarmEnabled.
     */
    private boolean recordFlag = false;
    private boolean motionFlag = false;
    private boolean audioFlag = false;
    private boolean loopFlag = true;
    private boolean timestampFlag = true;
    private boolean alarmFlag = false;
    private boolean pushFlag = false;
    private boolean overlayFlag = true;

    // 帧率配置
    private byte[] patternA = {0x02, 0x04, 0x06};
    // 灵敏度配置
    private byte[] patternB = {0x00, 0x03};

    /**
     * The answers from here through isRecording come straight from inherited members, so their
     * values are not set in this class.
     */
    @Override
    public boolean isSdRecordSupported() {
        return sdRecordSupported;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    @Override
    public boolean isPtzSupported() {
        return ptzSupported;
    }

    @Override
    public boolean isMotionDetect() {
        return motionDetect;
    }

    @Override
    public boolean isNightVision() {
        return nightVision;
    }

    @Override
    public boolean isSpherical() {
        return spherical;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    /**
     * From here the private flags of this class take over; with the initial values this reports
     * false.
     */
    @Override
    public boolean isSnapshotEnabled() {
        return recordFlag;
    }

    /**
     * Reads another inherited member, unlike the getters around it.
     */
    @Override
    public boolean isPasswordChangeSupported() {
        return passwordChangeSupported;
    }

    @Override
    public boolean isTimestampShown() {
        return audioFlag;
    }

    @Override
    public boolean isWatermarkShown() {
        return loopFlag;
    }

    @Override
    public boolean isAutoFocus() {
        return timestampFlag;
    }

    @Override
    public boolean isAutoLight() {
        return alarmFlag;
    }

    @Override
    public boolean isPreviewEnabled() {
        return pushFlag;
    }

    @Override
    public boolean isAlarmEnabled() {
        return overlayFlag;
    }

    @Override
    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * Three quality codes, so indexes 0 to 2 are valid.
     */
    @Override
    public int getQualityLevelCount() {
        return patternA.length;
    }

    /**
     * Index 2 gives 0x06; 3 or a negative index gives 0x02.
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
    public int getDetectMode() {
        return detect_mode2;
    }

    @Override
    public int getFlipCodeCount() {
        // Only two bounds here, so getFlipCode accepts index 0 or 1 directly.
        return patternB.length;
    }

    @Override
    public int getSirenVolume() {
        return spinner_array_none;
    }

    @Override
    public int getSirenDuring() {
        return spinner_array_none;
    }

    /**
     * Index 1 gives 0x03; any index outside 0..1 gives 0x00.
     */
    @Override
    public byte getFlipCode(int index) {
        return index >= 0 && index < patternB.length ?
            patternB[index] : patternB[0];
    }

    /**
     * Unlike the other profiles, this override carries no deprecation marker, yet it returns the
     * same spinner_array_none.
     */
    @Override
    public int getMotionDetection() {
        return spinner_array_none;
    }

    @Override
    public boolean isHighQuality() {
        return false;
    }

    /**
     * False for both siren checks, matching the spinner_array_none IDs returned above.
     */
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
        return false;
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
     * Both door locks are reported present, fixed in code.
     */
    @Override
    public boolean hasDoorLock1() {
        return true;
    }

    @Override
    public boolean hasDoorLock2() {
        return true;
    }
}
