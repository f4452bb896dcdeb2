/*
 * Fixed capability profile for one camera type, answering the CameraConfig queries with a mix of
 * constants, per-instance defaults and flags inherited from BaseCameraConfig. Several answers read
 * an inherited flag: isMotionDetect returns timestampFlag, isNightVision returns loopFlag,
 * isSpherical returns alarmFlag, isRecording returns pushFlag and isPasswordChangeSupported
 * returns overlayFlag, so those results depend on how the base class sets its fields. Settings
 * pickers are returned as Android array resource ids, and quality and flip codes are read from
 * small byte tables by index.
 */
package com.velvalia.model;

public class ProfileVariantOne extends BaseCameraConfig implements CameraConfig {
    private String fileExtension = ".mp4";
    private boolean snapshotEnabled = false;
    private boolean timestampShown = true;
    private boolean watermarkShown = true;
    private boolean autoFocus = true;
    private boolean autoLight = true;
    private boolean previewEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Quality codes by menu index; getQualityCode falls back to the first entry, 2, for any index
     * outside 0..2, including negative ones.
     */
    private byte[] qualityLevels = new byte[]{2, 4, 6};
    /**
     * Only two flip codes here, so getFlipCodeCount is 2 and any index of 2 or more falls back to
     * code 0.
     */
    private byte[] flipCodes = new byte[]{0, 3};

    public ProfileVariantOne() {
    }

    @Override
    public boolean isSdRecordSupported() {
        return this.recordFlag;
    }

    @Override
    public boolean isSoundEnabled() {
        return this.audioFlag;
    }

    @Override
    public boolean isMotionDetect() {
        return this.timestampFlag;
    }

    @Override
    public boolean isNightVision() {
        return this.loopFlag;
    }

    @Override
    public boolean isSpherical() {
        return this.alarmFlag;
    }

    @Override
    public boolean isRecording() {
        return this.pushFlag;
    }

    @Override
    public boolean isSnapshotEnabled() {
        return this.snapshotEnabled;
    }

    @Override
    public boolean isPasswordChangeSupported() {
        return this.overlayFlag;
    }

    @Override
    public boolean isTimestampShown() {
        return this.timestampShown;
    }

    @Override
    public boolean isWatermarkShown() {
        return this.watermarkShown;
    }

    @Override
    public boolean isAutoFocus() {
        return this.autoFocus;
    }

    @Override
    public boolean isAutoLight() {
        return this.autoLight;
    }

    @Override
    public boolean isPreviewEnabled() {
        return this.previewEnabled;
    }

    @Override
    public boolean isAlarmEnabled() {
        return this.alarmEnabled;
    }

    @Override
    public String getFileExtension() {
        return this.fileExtension;
    }

    @Override
    public int getQualityLevelCount() {
        return this.qualityLevels.length;
    }

    @Override
    public byte getQualityCode(int index) {
        // Example: index 1 gives 4, while index 5 or -1 gives 2.
        return index >= 0 && index < this.qualityLevels.length ? this.qualityLevels[index] : this.qualityLevels[0];
    }

    @Override
    public int getVideoQuality() {
        return com.lorsatec.app.R.array.video_quality_gm;
    }

    @Override
    public int getVideoBrightness() {
        return com.lorsatec.app.R.array.video_brightness;
    }

    @Override
    public int getVideoFlip() {
        return com.lorsatec.app.R.array.video_flip;
    }

    @Override
    public int getEnvironmentMode() {
        return com.lorsatec.app.R.array.environment_mode;
    }

    @Override
    public int getFlipCodeCount() {
        return this.flipCodes.length;
    }

    @Override
    public byte getFlipCode(int index) {
        return index >= 0 && index < this.flipCodes.length ? this.flipCodes[index] : this.flipCodes[0];
    }

    @Override
    public int getDetectMode() {
        return com.lorsatec.app.R.array.detect_mode2;
    }

    @Override
    @Deprecated
    public int getMotionDetection() {
        return com.lorsatec.app.R.array.spinner_array_none;
    }

    @Override
    public int getSirenVolume() {
        return com.lorsatec.app.R.array.siren_volume;
    }

    @Override
    public int getSirenDuring() {
        return com.lorsatec.app.R.array.siren_During;
    }

    @Override
    public boolean isHighQuality() {
        return false;
    }

    @Override
    public boolean hasSirenVolume() {
        // Both siren pickers are offered, backed by the siren_volume and siren_During arrays
        // returned above.
        return true;
    }

    @Override
    public boolean hasSirenDuring() {
        return true;
    }

    @Override
    public String[] getCameraList() {
        // Returns null, not an empty array, so callers must check before iterating.
        return null;
    }

    @Override
    public int getDetectModeId() {
        // Detect mode type 1 goes with the detect_mode2 list from getDetectMode; the other two
        // profiles use type 2 with detect_mode.
        return 1;
    }

    @Override
    public boolean isLegacyDevice() {
        return false;
    }

    @Override
    public boolean isPaused() {
        // Always false here, while ProfileVariantThree starts paused.
        return false;
    }

    @Override
    public boolean isPtzSupported() {
        // Constant true, unlike ProfileVariantThree, which reads nightFlag, and ProfileVariantTwo,
        // which is always false.
        return true;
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

    @Override
    public boolean hasDoorLock1() {
        return false;
    }

    @Override
    public boolean hasDoorLock2() {
        return false;
    }
}
