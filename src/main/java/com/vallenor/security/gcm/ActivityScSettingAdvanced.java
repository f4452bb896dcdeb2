/*
 * Drives the sensor camera's advanced menu and its firmware upgrade as a chain of callbacks. Row 0
 * opens the sensor setup, row 1 starts the firmware check, and rows 2 and 3 first hand the
 * camera's name, UID and password to the web account helper. The check downloads the version file
 * and, once the user confirms a newer firmware, downloads the binary into the firmware field and
 * announces its size with command 110. The camera's 111 replies come back through onDataReceived
 * to the handler on the main thread, which starts the upload thread, reports a failure or shows
 * the restart countdown; waitDialog is shared between these steps.
 */
package com.vallenor.security.gcm;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dialog.CustomDialogBuilder;
import com.p2p.device.ByteUtils;
import com.p2p.device.IntPair;
import com.velvalia.DataCallback;
import com.velvalia.sensor.FragmentActivitySensorSetup;
import com.zenrelin.GuideGoogleActivity;
import com.zenrelin.OmguardWebController;
import com.zenrelin.WebAccountHelper;
import com.zenrelin.wizard.AdvGuideStorageActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Advanced settings of a sensor camera, opened by ActivitySetting after the admin login: sensor setup
 * and the firmware upgrade. The upgrade reads version.xml from the firmware server, downloads the newer
 * firmware, announces it with 110 [size] (IntPair), and after the camera's 111 [0]=0, [4]=0 ("ready")
 * sends it as data packets of 1 KB (sequence number in the header); 111 [4]=1 says it is stored and the
 * camera restarts. Result: RESULT_OK, or 10 with "countdown" after an upgrade.
 */
public class ActivityScSettingAdvanced extends Activity implements DataCallback
{
	private int devIndex = -1;
	private CameraClient device;
	/**
	 * Set by downloadFirmware before 110 is sent; uploadFirmware reads it once the camera answers
	 * ready.
	 */
	private byte[] firmware;
	/**
	 * The dialog of the current step; the handler ignores 111 replies until one exists.
	 */
	private WaitFirmwareDialog waitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		devIndex = getIntent().getIntExtra("P2PDev_index", -1);
		device = (CameraClient) ActivityMain.cameras.get(devIndex);
		// Registered before any command so the 111 replies reach the handler; onDestroy removes
		// it.
		device.addIoListener(this);

		ListView listView = ActivitySettingAdvanced.showList(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.sc_advanced_setting_items)));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The else branch below is position 1, the firmware check.
				if (position == 0) {
					Intent intent = new Intent(ActivityScSettingAdvanced.this, FragmentActivitySensorSetup.class);
					intent.putExtra("P2PDev_index", devIndex);
					startActivity(intent);
				}
				else if (position >= 2) {
					// 2: cloud storage settings (their pages come back here: "backToSetting"), 3: the camera's Wi-Fi setup guide
					OmguardWebController web = WebAccountHelper.getInstance(ActivityScSettingAdvanced.this);
					web.setDeviceName(device.getDeviceName());
					web.setDeviceId(device.getDeviceUid());
					web.setDeviceCode(device.getAuthPassword());
					startActivity(position == 2 ? new Intent(ActivityScSettingAdvanced.this, AdvGuideStorageActivity.class).putExtra("exitString", "backToSetting")
							: new Intent(ActivityScSettingAdvanced.this, GuideGoogleActivity.class));
				}
				else {
					checkFirmware();
				}
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		device.removeIoListener(this);
	}

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	private void checkFirmware()
	{
		// Creates the firmware directory so both downloads have somewhere to write; the result of
		// mkdirs is not checked.
		new File(device.getFirmwareDir()).mkdirs();
		waitDialog = new WaitFirmwareDialog(this, 120, R.string.startUpgradeFW);
		waitDialog.show();
		new DownloadFileAsyncTask(this, device.getVersionXmlPath())
		{
			@Override
			protected void onPostExecute(Integer result)
			{
				waitDialog.dismiss();
				File xml = new File(filePath);
				// A failed download gives the check-failed message and a firmware that is not
				// newer gives the up-to-date one; both stop without a dialog.
				if (result != 0 || !device.isNewerFirmware(xml)) {
					Toast.makeText(ActivityScSettingAdvanced.this, result != 0 ? R.string.tips_fw_check_fail : R.string.tips_fw_latest, Toast.LENGTH_LONG).show();
					return;
				}
				new CustomDialogBuilder(ActivityScSettingAdvanced.this).setTitle(getText(R.string.UploadFW))
						.setContent(getText(R.string.tips_fw_new))
						.setRightButton(getText(R.string.btn_ok), new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// The binary is fetched only after the user confirms with OK;
								// Cancel just closes the dialog.
								downloadFirmware(xml);
							}
						}).setLeftButton(getText(R.string.btn_cancel), null).show();
			}
		}.execute(device.getVersionXmlUrl());
	}

	private void downloadFirmware(File xml)
	{
		String url;
		try {
			// A version file the URL cannot be read from counts as a failed check.
			url = device.getFirmwareUrlByFile(xml);
		} catch (Exception e) {
			Toast.makeText(this, R.string.tips_fw_check_fail, Toast.LENGTH_LONG).show();
			return;
		}
		waitDialog = new WaitFirmwareDialog(this, 600, R.string.UploadFW);
		waitDialog.show();
		new DownloadFileAsyncTask(this, device.getFirmwareBinPath())
		{
			@Override
			protected void onPostExecute(Integer result)
			{
				try {
					// A read failure sets result to -1, so it takes the same failure path as a
					// failed download.
					firmware = Files.readAllBytes(new File(filePath).toPath());
				} catch (Exception e) {
					result = -1;
				}
				// The || short-circuits, so firmware.length is read only after a successful read;
				// on success the wait dialog stays open until the 111 reply.
				if (result != 0 || device.sendRawIOCtrl(110, new IntPair(firmware.length, 0).toBytes(), 16) < 0) {
					waitDialog.dismiss();
					Toast.makeText(ActivityScSettingAdvanced.this, R.string.tips_fw_check_fail, Toast.LENGTH_LONG).show();
				}
			}
		}.execute(url);
	}

	private void uploadFirmware()
	{
		// The thread works on its own reference, so it keeps the array that was announced.
		final byte[] fw = firmware;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The firmware goes out in 1024-byte chunks numbered by i; for example 2500 bytes
				// give chunks 0, 1 and 2 of 1024, 1024 and 452 bytes.
				for (int i = 0; i * 1024 < fw.length; i++) {
					byte[] chunk = Arrays.copyOfRange(fw, i * 1024, Math.min(fw.length, i * 1024 + 1024));
					if (device.sendAvPacket(i, chunk, chunk.length, 50) < 0) {
						// A failed send posts an 8-byte 111 with byte 0 set, so the handler closes
						// the dialog and shows the upload failure just as for a camera error.
						handler.obtainMessage(111, new byte[] { 1, 0, 0, 0, 0, 0, 0, 0 }).sendToTarget();
						return;
					}
				}
			}
		}).start();
	}

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			byte[] data = (byte[]) msg.obj;
			// Other types, replies shorter than 8 bytes and replies before any wait dialog are
			// ignored.
			if (msg.what != 111 || data == null || data.length < 8 || waitDialog == null) return;
			if (data[0] != 0) {
				waitDialog.dismiss();
				Toast.makeText(ActivityScSettingAdvanced.this, R.string.tips_fw_upload_fail, Toast.LENGTH_LONG).show();
			}
			else if (ByteUtils.readInt(data, 4) == 0) {
				uploadFirmware();
			}
			else {
				waitDialog.dismiss();
				FirmwareUploadDialog done = new FirmwareUploadDialog(ActivityScSettingAdvanced.this, ActivitySettingAdvanced.REBOOT_SECONDS, R.string.UploadFW);
				done.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// The caller gets result 10 with the seconds to wait before the camera is
						// back.
						setResult(10, new Intent().putExtra("countdown", ActivitySettingAdvanced.REBOOT_SECONDS));
						finish();
					}
				});
				done.show();
			}
		}
	};

	@Override
	public void onDataReceived(int type, Object camera, byte[] data)
	{
		// The Handler was created with the activity on the main thread, so dialogs and toasts run
		// there whatever thread the camera data came on.
		handler.obtainMessage(type, data).sendToTarget();
	}
}
