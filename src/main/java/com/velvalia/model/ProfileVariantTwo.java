/*
 * Capability profile for a non-legacy, high-quality camera type that also uses detection type 2
 * with the detect_mode list. Sound and snapshots are always on, while pan/tilt, presets,
 * recording, talk and lights are always off. The remaining queries read inherited BaseCameraConfig
 * flags or per-instance defaults; it has three flip codes and the none array for both siren
 * pickers.
 */
package com.velvalia.model;

public class ProfileVariantTwo extends BaseCameraConfig implements CameraConfig {
    private String fileExtension = ".mp4";
    /**
     * Defaults to not paused, unlike ProfileVariantThree.
     */
    private boolean paused = false;
    private boolean timestampShown = false;
    private boolean watermarkShown = false;
    private boolean autoFocus = true;
    /**
     * autoLight defaults to false here, in line with isLightSupported returning false.
     */
    private boolean autoLight = false;
    private boolean previewEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Same three quality codes as the other profiles; getQualityCode gives 2 for any index outside
     * 0..2.
     */
    private byte[] qualityLevels = new byte[]{2, 4, 6};
    private byte[] flipCodes = new byte[]{0, 1, 3};

    public ProfileVariantTwo() {
    }

    @Override
    public boolean isSdRecordSupported() {
        return this.recordFlag;
    }

    @Override
    public boolean isPaused() {
        return this.paused;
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
        // Example: index 1 gives 1, while index 3 or -1 gives 0.
        return index >= 0 && index < this.flipCodes.length ? this.flipCodes[index] : this.flipCodes[0];
    }

    @Override
    public int getDetectMode() {
        return com.lorsatec.app.R.array.detect_mode;
    }

    @Override
    @Deprecated
    public int getMotionDetection() {
        return com.lorsatec.app.R.array.spinner_array_none;
    }

    @Override
    public int getSirenVolume() {
        // Both siren pickers point at spinner_array_none, matching hasSirenVolume and
        // hasSirenDuring returning false.
        return com.lorsatec.app.R.array.spinner_array_none;
    }

    @Override
    public int getSirenDuring() {
        return com.lorsatec.app.R.array.spinner_array_none;
    }

    @Override
    public boolean isHighQuality() {
        // The only profile shown that reports high quality.
        return true;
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
    public String[] getCameraList() {
        // Returns null rather than an empty array.
        return null;
    }

    @Override
    public int getDetectModeId() {
        // Same detect mode type and detect_mode list as ProfileVariantThree.
        return 2;
    }

    @Override
    public boolean isLegacyDevice() {
        return false;
    }

    @Override
    public boolean isSoundEnabled() {
        // Constant true instead of the inherited audioFlag that the other two profiles return.
        return true;
    }

    @Override
    public boolean isPtzSupported() {
        // Pan/tilt and presets are fixed off, unlike ProfileVariantOne, where both are fixed on.
        return false;
    }

    @Override
    public boolean isPresetSupported() {
        return false;
    }

    @Override
    public boolean isRecording() {
        // Always false rather than the inherited pushFlag that the other profiles return.
        return false;
    }

    @Override
    public boolean isSnapshotEnabled() {
        // Snapshots are always enabled here, while the other two profiles return a snapshotEnabled
        // field that defaults to false.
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
        return false;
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
