/*
 * Exercises the web-account screens and the singleton controller from WebAccountHelper against
 * StandInWebServices, seeded with three accounts, one added with true, whose correct sign-in still
 * fails. Sign-in tests type into the login form and wait for either the failure dialog or the next
 * activity. Web-page tests fetch the page URL over HTTP with Wait.http, post its form, then hand
 * the reply's first link to the WebView client to see where the app goes. Because the controller
 * outlives a test, startServices logs out and empties the device id first.
 */
package com.zenrelin;

import static com.zenrelin.standin.Wait.until;
import static com.zenrelin.standin.Wait.http;
import static com.zenrelin.standin.Wait.link;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.lorsatec.utility.AesCipher;
import com.vallenor.security.gcm.ActivityMain;
import com.vallenor.security.gcm.ActivityScSettingAdvanced;
import com.vallenor.security.gcm.CameraClient;
import com.vallenor.security.gcm.R;
import com.zenrelin.standin.StandInWebServices;
import com.zenrelin.standin.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

// Sign in/out, create account and reset password, bind a camera and list the account's devices,
// edit account data against the stand-in account service, and the rules they rest on.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebAccountTest {
	static final String DID = "ABCD-123456-EFGHI";
	StandInWebServices web;
	/**
	 * Shared by every screen; its login state and device fields carry over between tests unless
	 * reset.
	 */
	OmguardWebController ctrl;

	@Before
	public void startServices() throws Exception {
		web = StandInWebServices.start(0);
		web.addAccount("ann@example.com", "pw1", false);
		web.addAccount("old@example.com", "pw2", true);
		web.addAccount("bob@example.com", "pw3", false);
		// Portal and cloud service both point at the same local server base URL.
		System.setProperty("portal.url", web.base);
		System.setProperty("cloudservice.url", web.base);
		ctrl = WebAccountHelper.getInstance(RuntimeEnvironment.getApplication());
		// Reset because the singleton keeps the previous test's login and device id.
		ctrl.logout();
		ctrl.setDeviceId("");
	}

	@After
	public void stopServices() {
		web.stop();
	}

	static boolean failDialogShown() {
		// ProgressDialog extends AlertDialog, so it is excluded to tell a failure message from the
		// busy dialog; the dialog must also still be showing.
		return ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing();
	}

	/**
	 * Class name of the next activity a starts, waiting until one is started.
	 */
	static String started(Activity a) throws Exception {
		return Wait.started(a).getComponent().getClassName();
	}

	static void signIn(Activity a, String mail, String password) {
		((EditText) a.findViewById(R.id.editMail)).setText(mail);
		((EditText) a.findViewById(R.id.editPassword)).setText(password);
		a.findViewById(R.id.btnSignin).performClick();
	}

	@Test
	public void signInWrongExpiredRightThenSignOut() throws Exception {
		final WebManageActivity a = Robolectric.buildActivity(WebManageActivity.class).setup().get();
		// A wrong password ends on the failure dialog; it is dismissed so the next wait needs a
		// new dialog to show.
		signIn(a, "ann@example.com", "wrong");
		until(WebAccountTest::failDialogShown);
		ShadowDialog.getLatestDialog().dismiss();
		// Right password for the account added with true, yet sign-in still fails and the
		// controller stays logged out.
		signIn(a, "old@example.com", "pw2");
		until(WebAccountTest::failDialogShown);
		assertFalse(ctrl.isLoggedIn());

		signIn(a, "ann@example.com", "pw1");
		assertEquals(WebDevListActivity.class.getName(), started(a));
		assertTrue(ctrl.isLoggedIn());
		// A successful sign-in saves the account; sign-out below empties the saved account to "".
		assertEquals("ann@example.com", WebAccountHelper.getSavedAccount(a));

		a.findViewById(R.id.btnSignout).performClick();
		// Idles so the work the click posted has run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ctrl.isLoggedIn());
		assertEquals("", WebAccountHelper.getSavedAccount(a));
		assertTrue(a.findViewById(R.id.btnSignin).isShown());
	}

	@Test
	public void createAccountAndResetPassword() throws Exception {
		WebCreateActivity c = Robolectric.buildActivity(WebCreateActivity.class).setup().get();
		WebView view = (WebView) c.findViewById(R.id.webview);
		String url = shadowOf(view).getLastLoadedUrl();
		// The create screen loads the registration page under the configured portal.url.
		assertEquals(web.base + "/Portal/PortalRegister.aspx", url);
		// Posts the registration form as the WebView would; the server creates the account and
		// answers with a page whose first link carries on the flow.
		String done = http(url, "mail=new@example.com&password=pw9");
		assertEquals("pw9", web.accounts.get("new@example.com").password);
		// Giving that link to the WebView client is what moves the app to the login screen.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link(done));
		assertEquals(WebLoginActivity.class.getName(), started(c));

		WebForgetActivity f = Robolectric.buildActivity(WebForgetActivity.class).setup().get();
		view = (WebView) f.findViewById(R.id.webview);
		done = http(shadowOf(view).getLastLoadedUrl(), "mail=new@example.com");
		// A reset replaces the password, so it no longer equals pw9.
		assertFalse("pw9".equals(web.accounts.get("new@example.com").password));
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link(done));
		assertEquals(WebLoginActivity.class.getName(), started(f));
	}

	/** Signs in as account on the login screen, camera Door (DID, 123456) being set up; the account's devices open. */
	private WebLoginActivity signInWithCamera(String account) throws Exception {
		// Name, id and code set on the controller before sign-in are what the server binds to the
		// account once sign-in succeeds.
		ctrl.setDeviceName("Door");
		ctrl.setDeviceId(DID);
		ctrl.setDeviceCode("123456");
		WebLoginActivity a = Robolectric.buildActivity(WebLoginActivity.class).setup().get();
		signIn(a, account, "pw1");
		assertEquals(WebDevListActivity.class.getName(), started(a));
		return a;
	}

	@Test
	public void bindCameraListDevicesAndRefuseOthers() throws Exception {
		WebLoginActivity a = signInWithCamera("ann@example.com");
		// Signing in with a device set binds DID to that account on the server.
		assertEquals("ann@example.com", web.bindings.get(DID).account);

		WebDevListActivity list = Robolectric.buildActivity(WebDevListActivity.class).setup().get();
		final WebView view = (WebView) list.findViewById(R.id.webview);
		// Waits until the WebView has loaded a device-list URL carrying did=DID.
		until(() -> shadowOf(view).getLastLoadedUrl() != null && shadowOf(view).getLastLoadedUrl().contains("did=" + DID));
		assertTrue(http(shadowOf(view).getLastLoadedUrl(), null).contains("<li>" + DID));

		// Logs out but keeps the device set; a second account's sign-in is refused with the
		// failure dialog, and the binding stays with ann.
		ctrl.logout();
		WebLoginActivity b = Robolectric.buildActivity(WebLoginActivity.class).setup().get();
		signIn(b, "bob@example.com", "pw3");
		until(WebAccountTest::failDialogShown);
		assertEquals("ann@example.com", web.bindings.get(DID).account);
	}

	@Test
	public void editAccountData() throws Exception {
		// With no listener, login is started directly and polled through isLoggedIn.
		ctrl.setListener(null);
		ctrl.login("ann@example.com", "pw1");
		until(ctrl::isLoggedIn);
		WebAccountActivity a = Robolectric.buildActivity(WebAccountActivity.class).setup().get();
		WebView view = (WebView) a.findViewById(R.id.webview);
		String url = shadowOf(view).getLastLoadedUrl();
		assertTrue(http(url, null).contains("ann@example.com"));
		// Posting password=pw7 changes the password on the server; the reply's link leads back to
		// WebManageActivity.
		String done = http(url, "password=pw7");
		assertEquals("pw7", web.accounts.get("ann@example.com").password);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link(done));
		assertEquals(WebManageActivity.class.getName(), started(a));
	}

	@Test
	public void cloudSettingsPagesAndSignOut() throws Exception {
		ctrl.setListener(null);
		ctrl.login("ann@example.com", "pw1");
		until(ctrl::isLoggedIn);
		CameraClient camera = new CameraClient(RuntimeEnvironment.getApplication());
		camera.setDeviceName("Door");
		camera.setDeviceUid(DID);
		camera.setAuthPassword("123456");
		ActivityMain.cameras.add(camera);
		// the sensor camera's advanced settings: "Cloud storage"
		Activity hub = Robolectric.buildActivity(ActivityScSettingAdvanced.class,
				new Intent().putExtra("P2PDev_index", ActivityMain.cameras.size() - 1)).setup().get();
		// Position 2 of the advanced list opens AdvGuideStorageActivity, captured as toAdv.
		shadowOf((ListView) hub.findViewById(R.id.lvContent)).performItemClick(2);
		Intent toAdv = Wait.started(hub);
		// Emptied once the intent is captured, so this camera does not reach later tests through
		// the static list.
		ActivityMain.cameras.clear();
		com.zenrelin.wizard.AdvGuideStorageActivity adv = Robolectric.buildActivity(com.zenrelin.wizard.AdvGuideStorageActivity.class, toAdv).setup().get();
		// Yes starts the member-data page and No the device list; both pass the page address as
		// loadUrl.
		adv.findViewById(R.id.btnYes).performClick();
		assertTrue(shadowOf(adv).getNextStartedActivity().getStringExtra("loadUrl").startsWith(web.base + "/Portal/PortalUpdateMemberData.aspx?uid="));
		adv.findViewById(R.id.btnNo).performClick();
		Intent next = shadowOf(adv).getNextStartedActivity();
		String url = next.getStringExtra("loadUrl");
		assertTrue(http(url, null).contains("Cameras of ann@example.com"));
		com.zenrelin.wizard.CloudSettingWeb page = Robolectric.buildActivity(com.zenrelin.wizard.CloudSettingWeb.class, next).setup().get();
		WebView view = (WebView) page.findViewById(R.id.webview);
		// The close URL makes the page activity finish.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, web.base + "/CloseWebView.aspx");
		assertTrue(page.isFinishing());

		// Sign-out from this guide clears the login and the saved account, as on the manage
		// screen.
		adv.findViewById(R.id.btnSignout).performClick();
		assertFalse(ctrl.isLoggedIn());
		assertEquals("", WebAccountHelper.getSavedAccount(adv));
	}

	@Test
	public void spacedAccountSignInThenPageLinkSignsInAgain() throws Exception {
		// An account typed with a space still signs in and opens the device list.
		WebLoginActivity a = signInWithCamera("ann@ example.com");

		// the cloud pages' device-list link: without uid/otp it is only followed; with them it signs in again
		String list = web.base + "/Portal/PortalUserDIDList.aspx";
		// The same loadUrl and exitString extras go to both page activities.
		Intent toPage = new Intent().putExtra("loadUrl", list).putExtra("exitString", "x");
		WebView view = (WebView) Robolectric.buildActivity(com.zenrelin.wizard.CloudSettingWeb.class, toPage).setup().get().findViewById(R.id.webview);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, list);
		view = (WebView) Robolectric.buildActivity(com.zenrelin.wizard.CloudStorageWeb.class, toPage).setup().get().findViewById(R.id.webview);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, list);
		// uid is the account encrypted with the pages' cipher settings; sent with otp and did, the
		// link signs in again and starts the device list from a.
		String pageUid = new AesCipher("YOUR_CIPHER_KEY", 256, "YOUR_CIPHER_SALT").encrypt("ann@example.com");
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, list + "?uid=" + pageUid + "&otp=pw1&did=" + DID);
		assertEquals(WebDevListActivity.class.getName(), started(a));
	}

	@Test
	public void aesUidRoundTripAndPageCredentials() throws Exception {
		AesCipher cipher = new AesCipher("KEY_PLACEHOLDER", 256, "SALT_PLACEHOLDER");
		String uid = cipher.encrypt("ann@example.com");
		// The cipher text holds no '=', so it fits in a query parameter as is, and decrypt must
		// still give back the address.
		assertFalse(uid.contains("="));
		assertEquals("ann@example.com", cipher.decrypt(uid));

		// a page link back to the app carries uid (page cipher) and otp: they become the saved account and password
		android.os.Bundle extras = new android.os.Bundle();
		extras.putString("loadUrl", web.base + "/Portal/PortalUserDIDList.aspx");
		extras.putString("exitString", "x");
		com.zenrelin.wizard.CloudStorageWeb page = Robolectric.buildActivity(com.zenrelin.wizard.CloudStorageWeb.class,
				new Intent().putExtras(extras)).setup().get();
		WebView view = (WebView) page.findViewById(R.id.webview);
		String pageUid = new AesCipher("YOUR_CIPHER_KEY", 256, "YOUR_CIPHER_SALT").encrypt("ann@example.com");
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, web.base + "/Portal/PortalUserDIDList.aspx?uid=" + pageUid + "&otp=T0K3N&did=" + DID);
		assertEquals("ann@example.com", WebAccountHelper.getSavedAccount(page));
		assertEquals("T0K3N", WebAccountHelper.getSavedPassword(page));
	}
}
