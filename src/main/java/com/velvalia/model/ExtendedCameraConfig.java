package com.velvalia.model;

/**
 * Base of SecondaryVideoConfig: the first flags under their interface names, valued as the
 * sibling doorbell RvdpDsiModel reads them from BaseCameraConfig.
 */
public class ExtendedCameraConfig extends BaseCameraConfig {
	boolean sdRecordSupported = true;
	boolean paused = true;
	boolean soundEnabled = true;
	boolean ptzSupported = false;
	boolean motionDetect = true;
	boolean nightVision = true;
	boolean spherical = false;
	boolean recording = true;
	boolean passwordChangeSupported = true;
}
