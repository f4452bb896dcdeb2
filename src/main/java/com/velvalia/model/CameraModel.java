/*
 * Turns the model string a device reports into a numeric model code plus capability flags, Android
 * array resource ids and byte code tables, then answers queries about them through the
 * CameraConfig getters. parseModel stores the name and picks a code from an ordered chain of
 * prefix and exact-match tests. It hands that code to applyModelSettings, which either sets chosen
 * fields directly or copies a whole profile object through copyFrom. Until parseModel runs, the
 * getters return the field defaults. The methods ending in Names turn the stored resource ids into
 * string arrays through the constructor's Context, and the code getters convert between spinner
 * positions and device byte codes.
 */
package com.velvalia.model;

import android.content.Context;
import android.util.Log;

import com.lorsatec.sdk.R;

public class CameraModel implements CameraConfig {
	private final boolean isLegacy = false;
	private final String protocolPrefix = "GMPT";
	/**
	 * Built once per instance from the simple class name, '@' and the hex identity hash code, so
	 * log lines from different instances can be told apart.
	 */
	private String logTag = new StringBuilder(getClass().getSimpleName()).append('@').append(Integer.toHexString(hashCode())).toString();
	/**
	 * Private and only read in parseModel; while it is false the model name is not logged.
	 */
	private boolean debugEnabled = false;
	/**
	 * Used for resource lookups in applyModelSettings for codes 1, 2, 301 and 311, in
	 * getCameraList when no list is set, and in each method ending in Names, so it must be
	 * non-null whenever these run.
	 */
	private Context context;

	/**
	 * 0 means the name was empty, unrecognised or unreadable; applyModelSettings has no case for
	 * 0, so the fields keep their current values.
	 */
	private int modelCode = 0;
	private String modelName = "";
	/**
	 * Stays .avi unless case 601 or a copied profile replaces it.
	 */
	private String fileExtension = ".avi";
	private boolean supportsSdRecord = false;
	private boolean supportsMotion = false;
	private boolean supportsLive = false;
	private boolean supportsPanTilt = false;
	private boolean supportsPreset = false;
	private boolean supportsSnapshot = false;
	private boolean supportsPtz = false;
	private boolean spherical = false;
	private boolean supportsFlip = false;
	private boolean supportsTalk = false;
	private boolean supportsIntercom = false;
	/**
	 * This is the only capability that starts true. Cases 1, 2, 3, 301 and 311 turn it off, and
	 * copyFrom takes it from isPasswordChangeSupported.
	 */
	private boolean supportsPasswordChange = true;
	private boolean supportsEncode = false;
	private boolean supportsStream = false;
	private boolean supportsPreview = false;
	private boolean supportsSnapshotLog = false;
	private boolean supportsSd = false;
	private boolean supportsArm = false;
	private boolean supportsLiveSnapshot = false;
	private boolean supportsDownload = false;
	private boolean supportsLight = false;
	private boolean supportsDoorLock1 = false;
	private boolean supportsDoorLock2 = false;
	private boolean supportsTimeSync = false;
	private boolean supportsSirenVolume = false;
	private boolean supportsSirenDuring = false;
	private boolean supportsOsd = false;

	/**
	 * Null stands for a single camera: getCameraList then reads camera_list_single instead.
	 */
	private String[] cameraList = null;

	/**
	 * Array resource ids for the settings spinners, each defaulting to spinner_array_none except
	 * motionDetectionRes; the methods ending in Names resolve them at call time.
	 */
	private int videoQualityRes = R.array.spinner_array_none;
	private int videoBrightnessRes = R.array.spinner_array_none;
	private int videoFlipRes = R.array.spinner_array_none;
	private int environmentModeRes = R.array.spinner_array_none;
	private int motionDetectionRes = R.array.motion_detection_gm;
	/**
	 * -1 means no detect mode, as hasDetectMode tests; the cases that set it pair 1 with
	 * detect_mode2 and 2 with detect_mode.
	 */
	private int detectModeId = -1;
	private int detectModeRes = R.array.spinner_array_none;
	private int sirenVolumeRes = R.array.spinner_array_none;
	private int sirenDuringRes = R.array.spinner_array_none;

	/**
	 * Device byte codes read by position through getQualityCode, getFlipCode, indexOfQuality and
	 * indexOfFlip. Each starts with one element, so the element-0 fallback in the getters has a
	 * value on a fresh instance.
	 */
	private byte[] qualityCodes = {2};
	private byte[] flipCodes = {0};

	/**
	 * Only stores the context; no capability is set until parseModel runs, so every getter returns
	 * the field defaults until then.
	 */
	public CameraModel(Context context) {
		this.context = context;
		modelCode = 0;
	}

	// Maps the model name reported by the device to an internal model code and applies its settings
	public int parseModel(String model) {
		if (debugEnabled)
			Log.d(logTag, "parseModel(" + model + ")");
		// Stored before the checks so getModelName returns the raw string even when no code
		// matches.
		modelName = model;
		// A null model makes modelName.length() throw NullPointerException, which the catch turns
		// into code 0.
		try {
			// Order matters because most tests use startsWith: each longer prefix is tested before
			// a shorter one it extends. So WAPP-JSR100 gives 531 rather than 521, and GMAPP3D
			// gives 33 rather than 31. WAPP, WAPP-NS, GMAPP, GMPT and the RVDP names need an exact
			// match, so WAPP-X passes no test and yields 0.
			if (modelName.length() == 0) modelCode = 0;
			else if (modelName.startsWith("DWS") || modelName.startsWith("DWH3")) modelCode = 1;
			else if (modelName.startsWith("DWH5")) modelCode = 2;
			else if (modelName.equals("WAPP-NS")) modelCode = 430;
			else if (modelName.startsWith("WAPP-LS")) modelCode = 410;
			else if (modelName.startsWith("WAPP-EHS")) modelCode = 420;
			else if (modelName.startsWith("WAPP-EI2R")) modelCode = 541;
			else if (modelName.startsWith("WAPP-JSR")) modelCode = 531;
			else if (modelName.startsWith("WAPP-JS")) modelCode = 521;
			else if (modelName.startsWith("WAPP-ESR")) modelCode = 511;
			else if (modelName.startsWith("WAPP-ES")) modelCode = 501;
			else if (modelName.startsWith("WAPP-CS")) modelCode = 401;
			else if (modelName.equals("WAPP")) modelCode = 3;
			else if (modelName.startsWith("GMAPP3B")) modelCode = 32;
			else if (modelName.startsWith("GMAPP3D")) modelCode = 33;
			else if (modelName.startsWith("GMAPP3E")) modelCode = 34;
			else if (modelName.startsWith("GMAPP3F")) modelCode = 35;
			else if (modelName.startsWith("GMAPP5")) modelCode = 51;
			else if (modelName.startsWith("GMAPP4")) modelCode = 41;
			else if (modelName.startsWith("GMAPP3")) modelCode = 31;
			else if (modelName.startsWith("GMAPP2")) modelCode = 21;
			else if (modelName.equals("GMAPP")) modelCode = 11;
			else if (modelName.startsWith("GMPT3")) modelCode = 121;
			else if (modelName.startsWith("GMPT2")) modelCode = 111;
			else if (modelName.equals("GMPT")) modelCode = 101;
			else if (modelName.startsWith("OV788")) modelCode = 201;
			else if (modelName.startsWith("HDNVR4")) modelCode = 301;
			else if (modelName.startsWith("HDNVR9")) modelCode = 311;
			else if (modelName.equals("RVDP-JS")) modelCode = 601;
			else if (modelName.equals("RVDP-ES")) modelCode = 602;
			else if (modelName.equals("RVDP-DSI")) modelCode = 603;
			else if (modelName.equals("RVDP-EGS")) modelCode = 604;
			else {
				// Unknown names get the same 0 as empty input, so the return value cannot tell
				// them apart; getModelName still holds the text.
				modelCode = 0;
			}
		} catch (Exception e) {
			modelCode = 0;
		}
		// Called even for code 0, where no case matches and the fields stay as they are.
		applyModelSettings(modelCode);
		return modelCode;
	}

	/**
	 * Hand-written cases assign only the fields they list and leave the rest at whatever an
	 * earlier call or the initialisers set, while copyFrom cases overwrite everything. Unlisted
	 * codes, 0 included, change nothing. For example, parsing GMAPP (code 11) and then a DWH5 name
	 * (code 2) leaves supportsSdRecord true from the first call.
	 */
	private void applyModelSettings(int code) {
		switch (code) {
		case 11:
			supportsSdRecord = true;
			supportsLive = true;
			supportsSnapshot = true;
			supportsPtz = true;
			supportsFlip = true;
			supportsTalk = true;
			supportsLiveSnapshot = true;
			supportsDownload = true;
			supportsLight = true;
			// Four quality codes read by position through getQualityCode and indexOfQuality; the
			// same table appears in every GMAPP and GMPT case.
			videoQualityRes = R.array.video_quality_gm_new;
			qualityCodes = new byte[]{2, 4, 6, 5};
			videoBrightnessRes = R.array.video_brightness;
			videoFlipRes = R.array.video_flip;
			environmentModeRes = R.array.environment_mode;
			detectModeRes = R.array.detect_mode;
			detectModeId = 2;
			// Three flip codes here versus {0, 3} in cases 31, 32, 101, 111 and 121, so
			// indexOfFlip(3) gives 2 here and 1 there.
			flipCodes = new byte[]{0, 1, 3};
			break;
		case 21:
			supportsSdRecord = true;
			supportsLive = true;
			supportsMotion = true;
			supportsSnapshot = true;
			supportsPtz = true;
			supportsFlip = true;
			supportsTalk = true;
			supportsLiveSnapshot = true ;
			supportsDownload = true;
			supportsLight = true;
			videoQualityRes = R.array.video_quality_gm_new;
			qualityCodes = new byte[]{2, 4, 6, 5};
			videoBrightnessRes = R.array.video_brightness;
			videoFlipRes = R.array.video_flip;
			environmentModeRes = R.array.environment_mode;
			detectModeId = 2;
			detectModeRes = R.array.detect_mode;
			flipCodes = new byte[]{0, 1, 3};
			break;
		// Same fields as case 21 except that supportsTalk is left untouched and detect mode uses
		// id 1 with detect_mode2 and flip codes {0, 3}; case 32 sets exactly the same.
		case 31:
			supportsSdRecord = true;
			supportsLive = true;
			supportsMotion = true;
			supportsSnapshot = true;
			supportsPtz = true;
			supportsFlip = true;
			supportsLiveSnapshot = true ;
			supportsDownload = true;
			supportsLight = true;
			videoQualityRes = R.array.video_quality_gm_new;
			qualityCodes = new byte[]{2, 4, 6, 5};
			videoBrightnessRes = R.array.video_brightness;
			videoFlipRes = R.array.video_flip;
			environmentModeRes = R.array.environment_mode;
			detectModeRes = R.array.detect_mode2;
			detectModeId = 1;
			flipCodes = new byte[]{0, 3};
			break;
		case 32:
			supportsSdRecord = true;
			supportsLive = true;
			supportsMotion = true;
			supportsSnapshot = true;
			supportsPtz = true;
			supportsFlip = true;
			supportsLiveSnapshot = true ;
			supportsDownload = true;
			supportsLight = true;
			videoQualityRes = R.array.video_quality_gm_new;
			qualityCodes = new byte[]{2, 4, 6, 5};
			videoBrightnessRes = R.array.video_brightness;
			videoFlipRes = R.array.video_flip;
			environmentModeRes = R.array.environment_mode;
			detectModeRes = R.array.detect_mode2;
			detectModeId = 1;
			flipCodes = new byte[]{0, 3};
			break;
		// Cases 33 and 34 add intercom and both door locks but leave supportsFlip, the flip codes
		// and detect mode untouched; case 35 also sets supportsTalk.
		case 33:
			supportsSdRecord = true;
			supportsLive = true;
			supportsMotion = true;
			supportsSnapshot = true;
			supportsPtz = true;
			supportsIntercom = true;
			supportsDownload = true;
			supportsLight = true;
			supportsDoorLock1 = true;
			supportsDoorLock2 = true;
			videoQualityRes = R.array.video_quality_gm_new;
			qualityCodes = new byte[]{2, 4, 6, 5};
			videoBrightnessRes = R.array.video_brightness;
			videoFlipRes = R.array.video_flip;
			environmentModeRes = R.array.environment_mode;
			break;
		case 34:
			supportsSdRecord = true;
			supportsLive = true;
			supportsMotion = true;
			supportsSnapshot = true;
			supportsPtz = true;
			supportsIntercom = true;
			supportsDownload = true;
			supportsLight = true;
			supportsDoorLock1 = true;
			supportsDoorLock2 = true;
			videoQualityRes = R.array.video_quality_gm_new;
			qualityCodes = new byte[]{2, 4, 6, 5};
			videoBrightnessRes = R.array.video_brightness;
			videoFlipRes = R.array.video_flip;
			environmentModeRes = R.array.environment_mode;
			break;
		case 35:
			supportsSdRecord = true;
			supportsLive = true;
			supportsMotion = true;
			supportsSnapshot = true;
			supportsPtz = true;
			supportsIntercom = true;
			supportsDownload = true;
			supportsLight = true;
			supportsTalk = true;
			supportsDoorLock1 = true;
			supportsDoorLock2 = true;
			videoQualityRes = R.array.video_quality_gm_new;
			qualityCodes = new byte[]{2, 4, 6, 5};
			videoBrightnessRes = R.array.video_brightness;
			videoFlipRes = R.array.video_flip;
			environmentModeRes = R.array.environment_mode;
			break;
		case 41:
			supportsSdRecord = true;
			supportsLive = true;
			supportsSnapshot = true;
			supportsPtz = true;
			supportsFlip = true;
			supportsTalk = true;
			supportsLiveSnapshot = true ;
			supportsDownload = true;
			supportsLight = true;
			videoQualityRes = R.array.video_quality_gm_new;
			qualityCodes = new byte[]{2, 4, 6, 5};
			videoBrightnessRes = R.array.video_brightness;
			videoFlipRes = R.array.video_flip;
			environmentModeRes = R.array.environment_mode;
			detectModeRes = R.array.detect_mode;
			detectModeId = 2;
			flipCodes = new byte[]{0, 1, 3};
			break;
		case 51:
			supportsSdRecord = true;
			supportsLive = true;
			supportsMotion = true;
			supportsSnapshot = true;
			supportsPtz = true;
			supportsFlip = true;
			supportsTalk = true;
			supportsLiveSnapshot = true ;
			supportsDownload = true;
			supportsLight = true;
			videoQualityRes = R.array.video_quality_gm_new;
			qualityCodes = new byte[]{2, 4, 6, 5};
			videoBrightnessRes = R.array.video_brightness;
			videoFlipRes = R.array.video_flip;
			environmentModeRes = R.array.environment_mode;
			detectModeRes = R.array.detect_mode;
			detectModeId = 2;
			flipCodes = new byte[]{0, 1, 3};
			break;
		// The GMPT cases 101, 111 and 121 set what case 31 sets plus supportsPanTilt.
		case 101:
			supportsSdRecord = true;
			supportsLive = true;
			supportsMotion = true;
			supportsPanTilt = true;
			supportsSnapshot = true;
			supportsPtz = true;
			supportsFlip = true;
			supportsLiveSnapshot = true ;
			supportsDownload = true;
			supportsLight = true;
			videoQualityRes = R.array.video_quality_gm_new;
			qualityCodes = new byte[]{2, 4, 6, 5};
			videoBrightnessRes = R.array.video_brightness;
			videoFlipRes = R.array.video_flip;
			environmentModeRes = R.array.environment_mode;
			detectModeRes = R.array.detect_mode2;
			detectModeId = 1;
			flipCodes = new byte[]{0, 3};
			break;
		case 111:
			supportsSdRecord = true;
			supportsLive = true;
			supportsMotion = true;
			supportsPanTilt = true;
			supportsSnapshot = true;
			supportsPtz = true;
			supportsFlip = true;
			supportsLiveSnapshot = true ;
			supportsDownload = true;
			supportsLight = true;
			videoQualityRes = R.array.video_quality_gm_new;
			qualityCodes = new byte[]{2, 4, 6, 5};
			videoBrightnessRes = R.array.video_brightness;
			videoFlipRes = R.array.video_flip;
			environmentModeRes = R.array.environment_mode;
			detectModeRes = R.array.detect_mode2;
			detectModeId = 1;
			flipCodes = new byte[]{0, 3};
			break;
		case 121:
			supportsSdRecord = true;
			supportsLive = true;
			supportsMotion = true;
			supportsPanTilt = true;
			supportsSnapshot = true;
			supportsPtz = true;
			supportsFlip = true;
			supportsLiveSnapshot = true ;
			supportsDownload = true;
			supportsLight = true;
			videoQualityRes = R.array.video_quality_gm_new;
			qualityCodes = new byte[]{2, 4, 6, 5};
			videoBrightnessRes = R.array.video_brightness;
			videoFlipRes = R.array.video_flip;
			environmentModeRes = R.array.environment_mode;
			detectModeRes = R.array.detect_mode2;
			detectModeId = 1;
			flipCodes = new byte[]{0, 3};
			break;
		// Uses the shorter video_quality_gm table with codes {2, 4, 5} and the sc_video_brightness
		// list.
		case 201:
			supportsSdRecord = true;
			supportsLive = true;
			supportsPtz = true;
			supportsFlip = true;
			supportsDownload = true;
			supportsLight = true;
			videoQualityRes = R.array.video_quality_gm;
			qualityCodes = new byte[]{2, 4, 5};
			videoBrightnessRes = R.array.sc_video_brightness;
			environmentModeRes = R.array.environment_mode;
			detectModeRes = R.array.detect_mode;
			detectModeId = 2;
			flipCodes = new byte[]{0, 1, 3};
			break;
		// The NVR cases load a multi-camera list from resources, which getCameraCount then
		// reports, and turn off supportsPasswordChange; 301 and 311 differ only in which list they
		// load.
		case 301:
			cameraList = context.getResources().getStringArray(R.array.camera_list_hdnvr4);
			supportsLive = true;
			supportsSnapshot = true;
			supportsPasswordChange = false;
			supportsPtz = true;
			supportsDownload = true;
			supportsLight = true;
			videoQualityRes = R.array.video_quality_gm;
			qualityCodes = new byte[]{2, 4, 5};
			environmentModeRes = R.array.environment_mode;
			break;
		case 311:
			cameraList = context.getResources().getStringArray(R.array.camera_list_hdnvr9);
			supportsLive = true;
			supportsSnapshot = true;
			supportsPasswordChange = false;
			supportsPtz = true;
		 supportsDownload = true;
		 supportsLight = true;
			videoQualityRes = R.array.video_quality_gm;
			qualityCodes = new byte[]{2, 4, 5};
			environmentModeRes = R.array.environment_mode;
			break;
		// Cases 1 and 2 share camera_list_dwh5; case 2 also sets snapshot and download and clears
		// supportsPtz explicitly, which matters only when an earlier call had set it.
		case 1:
			cameraList = context.getResources().getStringArray(R.array.camera_list_dwh5);
			supportsLive = true;
			supportsPasswordChange = false;
			break;
		case 2:
			cameraList = context.getResources().getStringArray(R.array.camera_list_dwh5);
			supportsLive = true;
			supportsSnapshot = true;
			supportsPtz = false;
			supportsPasswordChange = false;
			supportsDownload = true;
			break;
		// Two quality codes and flip codes {0, 1, 2}; detectModeRes and motionDetectionRes both
		// point at motion_detection.
		case 3:
			supportsSdRecord = true;
			supportsLive = true;
			supportsSnapshot = true;
			supportsPtz = true;
			supportsPasswordChange = false;
			supportsDownload = true;
			supportsLight = true;
			videoQualityRes = R.array.video_quality;
			qualityCodes = new byte[]{2, 4};
			environmentModeRes = R.array.environment_mode;
			detectModeRes = R.array.motion_detection;
			flipCodes = new byte[]{0, 1, 2};
			motionDetectionRes = R.array.motion_detection;
			break;
		// 401 and 420 fall through to the same profile.
		case 401:
		case 420:
			copyFrom(new TertiaryVideoConfig()); // WAPP-CS WAPP-EHS
			break;
		case 501:
			copyFrom(new QuadVideoConfig());
			break;
		case 511:
			copyFrom(new ExtendedSirenConfig());
			break;
		case 521:
			copyFrom(new QuintVideoConfig());
			break;
		case 531:
			copyFrom(new ProfileVariantOne());
			break;
		case 541:
			copyFrom(new BasicSirenConfig());
			break;
		// The only hand-written case that changes fileExtension; it sets three flags and leaves
		// every resource id and code table as it was.
		case 601:
			supportsEncode = true;
			supportsPreview = true;
			supportsArm = true;
			fileExtension = ".mp4";
			break;
		case 602:
			copyFrom(new SecondaryVideoConfig());
			break;
		case 603:
			copyFrom(new RvdpDsiModel());
			break;
		case 604:
			copyFrom(new PrimaryVideoConfig());
			break;
		case 410:
			copyFrom(new ProfileVariantTwo());
			break;
		case 430:
			copyFrom(new ProfileVariantThree());
			break;
		}
	}

	/**
	 * Overwrites every capability flag, resource id, code array and the camera list, so the result
	 * does not depend on earlier state. Each field is read from the interface method this class
	 * returns it from, for example isSdRecordSupported into supportsSdRecord. Keep this list in step
	 * with the getters below when adding a field.
	 */
	private void copyFrom(CameraConfig config) {
		supportsSdRecord = config.isSdRecordSupported();
		supportsMotion = config.isPaused();
		supportsLive = config.isSoundEnabled();
		supportsPanTilt = config.isPtzSupported();
		supportsPreset = config.isPresetSupported();
		supportsSnapshot = config.isMotionDetect();
		supportsPtz = config.isNightVision();
		spherical = config.isSpherical();
		// Replaces the current extension with the profile's, .mp4 for RvdpDsiModel.
		fileExtension = config.getFileExtension();
		supportsFlip = config.isRecording();
		supportsTalk = config.isSnapshotEnabled();
		supportsIntercom = config.isTalkSupported();
		supportsPasswordChange = config.isPasswordChangeSupported();
		supportsEncode = config.isTimestampShown();
		supportsStream = config.isWatermarkShown();
		supportsPreview = config.isAutoFocus();
		supportsSnapshotLog = config.isAutoLight();
		supportsSd = config.isPreviewEnabled();
		supportsArm = config.isAlarmEnabled();
		supportsLiveSnapshot = config.isSnapshotSupported();
		supportsDownload = config.isDownloadSupported();
		supportsLight = config.isLightSupported();
		supportsDoorLock1 = config.hasDoorLock1();
		supportsDoorLock2 = config.hasDoorLock2();
		supportsTimeSync = config.isHighQuality();
		supportsSirenVolume = config.hasSirenVolume();
		supportsSirenDuring = config.hasSirenDuring();
		supportsIntercom = config.isTalkSupported();
		// A null list from the profile, as RvdpDsiModel returns, is stored as is and later read as
		// the single-camera list by getCameraList.
		cameraList = config.getCameraList();
		videoQualityRes = config.getVideoQuality();
		// Copied code by code with k from 0 to count minus 1, so every getQualityCode call is in
		// range; RvdpDsiModel reports 3 levels and yields {2, 4, 6}.
		qualityCodes = new byte[config.getQualityLevelCount()];
		for (int k = 0; k < qualityCodes.length; k++)
			qualityCodes[k] = config.getQualityCode(k);
		videoBrightnessRes = config.getVideoBrightness();
		videoFlipRes = config.getVideoFlip();
		// The config's getDetectModeId becomes detectModeId, so -1 there means no detect mode here.
		detectModeId = config.getDetectModeId();
		// Same copying rule as the quality codes, sized by getFlipCodeCount.
		flipCodes = new byte[config.getFlipCodeCount()];
		for (int k2 = 0; k2 < flipCodes.length; k2++)
			flipCodes[k2] = config.getFlipCode(k2);
		detectModeRes = config.getDetectMode();
		motionDetectionRes = config.getMotionDetection();
		environmentModeRes = config.getEnvironmentMode();
		sirenVolumeRes = config.getSirenVolume();
		sirenDuringRes = config.getSirenDuring();
		supportsOsd = config.isLegacyDevice();
	}

	public int getModelCode() {
		return modelCode;
	}

	public String getModelName() {
		return modelName;
	}

	@Override
	public boolean isSdRecordSupported() {
		return supportsSdRecord;
	}

	@Override
	public boolean isPaused() {
		return supportsMotion;
	}

	@Override
	public boolean isSoundEnabled() {
		return supportsLive;
	}

	@Override
	public boolean isPtzSupported() {
		return supportsPanTilt;
	}

	@Override
	public boolean isPresetSupported() {
		return supportsPreset;
	}

	@Override
	public boolean isMotionDetect() {
		return supportsSnapshot;
	}

	@Override
	public boolean isNightVision() {
		return supportsPtz;
	}

	@Override
	public boolean isSpherical() {
		return spherical;
	}

	@Override
	public boolean isRecording() {
		return supportsFlip;
	}

	@Override
	public boolean isSnapshotEnabled() {
		return supportsTalk;
	}

	@Override
	public boolean isTalkSupported() {
		return supportsIntercom;
	}

	@Override
	public boolean isPasswordChangeSupported() {
		return supportsPasswordChange;
	}

	/**
	 * False on a fresh instance; true for the ids 1 and 2 the cases set and for any id a profile
	 * returns other than -1.
	 */
	public boolean hasDetectMode() {
		return detectModeId != -1;
	}

	@Override
	public boolean isTimestampShown() {
		return supportsEncode;
	}

	@Override
	public boolean isWatermarkShown() {
		return supportsStream;
	}

	@Override
	public boolean isAutoFocus() {
		return supportsPreview;
	}

	@Override
	public boolean isAutoLight() {
		return supportsSnapshotLog;
	}

	@Override
	public boolean isPreviewEnabled() {
		return supportsSd;
	}

	@Override
	public boolean isAlarmEnabled() {
		return supportsArm;
	}

	@Override
	public boolean isSnapshotSupported() {
		return supportsLiveSnapshot;
	}

	@Override
	public boolean isDownloadSupported() {
		return supportsDownload;
	}

	@Override
	public boolean isLightSupported() {
		return supportsLight;
	}

	@Override
	public boolean hasDoorLock1() {
		return supportsDoorLock1;
	}

	@Override
	public boolean hasDoorLock2() {
		return supportsDoorLock2;
	}

	@Override
	public boolean isHighQuality() {
		return supportsTimeSync;
	}

	@Override
	public boolean hasSirenVolume() {
		return supportsSirenVolume;
	}

	@Override
	public boolean hasSirenDuring() {
		return supportsSirenDuring;
	}

	@Override
	public boolean isLegacyDevice() {
		return supportsOsd;
	}

	@Override
	public String getFileExtension() {
		return fileExtension;
	}

	/**
	 * Counts through getCameraList, so a model without its own list reports the length of
	 * camera_list_single instead of failing on null.
	 */
	public int getCameraCount() {
		return getCameraList().length;
	}

	@Override
	public String[] getCameraList() {
		// The fallback is read from resources on each call and never stored back into cameraList.
		if (cameraList == null) {
			return context.getResources().getStringArray(R.array.camera_list_single);
		}

		return cameraList;
	}

	/**
	 * Resolves the stored id at call time, so it reflects the last parseModel; before any model it
	 * resolves spinner_array_none.
	 */
	public String[] getVideoQualityNames() {
		return context.getResources().getStringArray(videoQualityRes);
	}

	@Override
	public int getVideoQuality() {
		return videoQualityRes;
	}

	@Override
	public int getQualityLevelCount() {
		return qualityCodes.length;
	}

	@Override
	public byte getQualityCode(int index) {
		// Out-of-range indexes, negative ones included, fall back to the first code: with {2, 4,
		// 6, 5}, index 4 and index -1 both give 2.
		return index >= 0 && index < getQualityLevelCount() ? qualityCodes[index] : qualityCodes[0];
	}

	/**
	 * Inverse of getQualityCode: returns the first position holding k, or -1. With {2, 4, 6, 5}, k
	 * = 6 gives 2 and k = 3 gives -1.
	 */
	public int indexOfQuality(byte k) {
		for (int m = 0; m < qualityCodes.length; m++) {
			if (k == qualityCodes[m]) {
				return m;
			}
		}
		return -1;
	}

	public String[] getVideoBrightnessNames() {
		return context.getResources().getStringArray(videoBrightnessRes);
	}

	@Override
	public int getVideoBrightness(){
		return this.videoBrightnessRes;
	}

	/**
	 * videoFlipRes is set by every GMAPP and GMPT case and by copyFrom; other codes leave it at
	 * spinner_array_none on a fresh instance.
	 */
	public String[] getVideoFlipNames() {
		return context.getResources().getStringArray(videoFlipRes);
	}

	@Override
	public int getVideoFlip(){
		return this.videoFlipRes;
	}

	public String[] getEnvironmentModeNames() {
		return context.getResources().getStringArray(environmentModeRes);
	}

	@Override
	public int getEnvironmentMode() {
		return environmentModeRes;
	}

	@Override
	public int getDetectModeId() {
		return this.detectModeId;
	}

	/**
	 * Does not consult hasDetectMode; it resolves whatever detectModeRes holds.
	 */
	public String[] getDetectModeNames() {
		return context.getResources().getStringArray(detectModeRes);
	}

	@Override
	public int getDetectMode(){
		return this.detectModeRes;
	}

	@Override
	public int getFlipCodeCount() {
		return flipCodes.length;
	}

	@Override
	public byte getFlipCode(int index) {
		// Same fallback as getQualityCode: with {0, 3}, index 2 returns 0, which is also the code
		// at index 0, so the miss is not visible in the value.
		return index >= 0 && index < getFlipCodeCount() ? flipCodes[index] : flipCodes[0];
	}

	/**
	 * Takes an int and compares it with byte elements widened to int, so a value outside the byte
	 * range never matches and gives -1. With {0, 1, 3}, k = 3 gives 2.
	 */
	public int indexOfFlip(int k) {
		for (int m = 0; m < flipCodes.length; m++) {
			if (k == flipCodes[m]) {
				return m;
			}
		}
		return -1;
	}

	/**
	 * Its default, motion_detection_gm, differs from the other spinner defaults; only case 3 and
	 * copyFrom change it.
	 */
	public String[] getMotionDetectionNames() {
		return context.getResources().getStringArray(motionDetectionRes);
	}

	@Override
	public int getMotionDetection() {
		return motionDetectionRes;
	}

	/**
	 * Only copyFrom assigns sirenVolumeRes, so models without a profile resolve
	 * spinner_array_none.
	 */
	public String[] getSirenVolumeNames() {
		return context.getResources().getStringArray(sirenVolumeRes);
	}

	@Override
	public int getSirenVolume() {
		return sirenVolumeRes;
	}

	/**
	 * Like the siren volume list, only copyFrom assigns sirenDuringRes.
	 */
	public String[] getSirenDuringNames() {
		return context.getResources().getStringArray(sirenDuringRes);
	}

	@Override
	public int getSirenDuring() {
		return sirenDuringRes;
	}
}
