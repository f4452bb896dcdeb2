package com.vallenor.security.gcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.p2p.standin.StandInCamera;
import com.zenrelin.standin.StandInWebServices;
import com.zenrelin.standin.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start command (README): launches the launcher activity named in the manifest under Robolectric (the
 * host), follows each screen the app opens by itself, prints its visible texts and saves a PNG of it under
 * target/screens/. With -Dcamera=UID,PASSWORD[,MODEL] it first starts a stand-in camera on 127.0.0.1 and puts it in
 * the camera list; with -Dweb="acct=MAIL:PASSWORD bind=UID:MAIL[:N]" it starts the account, Drive and push stand-ins
 * (com.zenrelin.standin.StandInWebServices) and points the app at them. Not a test: surefire runs it only when asked
 * for by name (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private int shown;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Wait.grantRequestedPermissions();
		String camera = System.getProperty("camera");
		if (camera != null) {
			String[] arg = camera.split(",");
			StandInCamera cam = StandInCamera.start(arg[0], arg[1], arg.length > 2 ? arg[2] : "GMAPP3", 0, 0);
			System.setProperty("pppp.devices", cam.devicesEntry());
			System.setProperty("searchdid.target", "127.0.0.1:" + cam.getSearchPort());
			Wait.addCamera("Camera " + arg[0], arg[0], arg[1]);
		}
		// -Dweb="acct=MAIL:PASSWORD bind=UID:MAIL[:N] ...": the account, Drive and push stand-ins (StandInWebServices);
		// its camera=... joins the -Dcamera one in pppp.devices (both answer the one LAN search port)
		String web = System.getProperty("web");
		if (web != null)
			for (String setting : StandInWebServices.startAll(web.split(" ")).split(" ")) {
				String name = setting.substring(2, setting.indexOf('=')), value = setting.substring(setting.indexOf('=') + 1);
				System.setProperty(name, camera != null && name.equals("pppp.devices") ? System.getProperty(name) + ";" + value : value);
			}
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		for (int i = 0; intent != null && i < Integer.getInteger("screens", 6); i++) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			for (long end = System.currentTimeMillis() + Long.getLong("wait", 4000); System.currentTimeMillis() < end; ) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			}
			show(activity);
			intent = shadowOf(app).getNextStartedActivity();
		}
	}

	private void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== screen " + (++shown) + ": " + activity.getClass().getSimpleName());
		printTexts(root, "  ");
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target/screens", String.format("%02d-%s.png", shown, activity.getClass().getSimpleName()));
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  (picture: " + file + ")");
		}
	}

	private static void printTexts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
