// Stand-in for the servers the web-account, cloud and push parts of the app talk to (none can be reached from here):
// the account web service ("portal": AppAPI calls answered in XML, and its Portal/wapp/cloud-setup pages as plain HTML),
// Google's token service and Drive v2 file listing/download for the camera folders it holds (small photos and mp4
// videos it makes itself), and the push registration server (it records what it is sent). All on 127.0.0.1.
//   java -cp <classes:jars> com.zenrelin.standin.StandInWebServices [port=N] [acct=MAIL:PASS[:expired]]... [bind=DID:MAIL[:N]]...
//        [camera=UID:PASSWORD]
// bind=...:N means the camera records to Google Drive and its folder holds N recordings (N=0: an empty folder).
// camera=... also starts the stand-in camera and the camera's provisioning HTTP (/setsta) that hands the Wi-Fi on to it.
// It prints the settings (-D...) that point the app at it.
package com.zenrelin.standin;

import com.lorsatec.utility.AesCipher;
import com.p2p.standin.StandInCamera;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * Answers the app's account API, web pages, token, Drive and push requests on the loopback address
 * from in-memory maps, so accounts, bindings, OTPs and access tokens last only as long as the
 * process. handle routes each request by path: api and page take the account decrypted from uid
 * and accept it only with an OTP that newOtp stored for that account. token turns a refresh token
 * of the form "rt-" plus a DID into an access token, but only once linkDrive has made that camera
 * a folder. drive then lists and serves that folder's files to the same bearer token.
 */
public class StandInWebServices {
	public static class Account {
		public String password;
		public boolean expired;
		Account(String password, boolean expired) { this.password = password; this.expired = expired; }
	}

	public static class Binding {
		public final String account;
		public boolean drive;
		Binding(String account) { this.account = account; }
	}

	static class DriveItem {
		final String id, title, mime;
		final byte[] data;
		DriveItem(String id, String title, String mime, byte[] data) { this.id = id; this.title = title; this.mime = mime; this.data = data; }
	}

	// the ciphers the app uses: AppAPI uid/pwd/ExpireDate, and the cloud pages' uid
	static final AesCipher API = new AesCipher("KEY_PLACEHOLDER", 256, "SALT_PLACEHOLDER");
	static final AesCipher PAGE = new AesCipher("YOUR_CIPHER_KEY", 256, "YOUR_CIPHER_SALT");

	public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	public final Map<String, Binding> bindings = new ConcurrentHashMap<String, Binding>(); // DID -> binding
	public final Map<String, String> otps = new ConcurrentHashMap<String, String>(); // OTP -> account
	final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>(); // access token -> DID
	final Map<String, List<DriveItem>> folders = new ConcurrentHashMap<String, List<DriveItem>>(); // DID -> files
	public final List<Map<String, String>> pushRequests = new CopyOnWriteArrayList<Map<String, String>>();
	public final Map<String, Map<String, String>> pushClients = new ConcurrentHashMap<String, Map<String, String>>(); // token -> reg_client
	private HttpServer server;
	public String base;

	public static StandInWebServices start(int port) throws IOException {
		StandInWebServices s = new StandInWebServices();
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.server.createContext("/", s::handle);
		s.server.start();
		s.base = "http://127.0.0.1:" + s.server.getAddress().getPort();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	/** The settings that point the app here. */
	public String settings() {
		return "-Dportal.url=" + base + " -Dcloud.url=" + base + " -Dcloudservice.url=" + base + " -Dgoogleapis.url=" + base
				+ " -Dgoogle.accounts.url=" + base + "/accounts" + " -Dpush.url=" + base + "/apns.php";
	}

	public void addAccount(String mail, String password, boolean expired) {
		accounts.put(mail, new Account(password, expired));
	}

	/** Binds a camera to an account; recordings >= 0 also links it to Drive with that many files in its folder. */
	public void bind(String did, String mail, int recordings) throws IOException {
		Binding b = new Binding(mail);
		bindings.put(did, b);
		if (recordings >= 0)
			linkDrive(did, recordings);
	}

	void linkDrive(String did, int recordings) throws IOException {
		bindings.get(did).drive = true;
		List<DriveItem> files = new CopyOnWriteArrayList<DriveItem>();
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		for (int i = 0; i < recordings; i++) {
			String time = f.format(new Date(System.currentTimeMillis() - (i + 1) * 3600000L));
			if (i % 2 == 0)
				files.add(new DriveItem(UUID.randomUUID().toString(), "video_" + time + ".mp4", "video/mp4", video(i)));
			else
				files.add(new DriveItem(UUID.randomUUID().toString(), "photo_" + time + "-1.jpg", "image/jpeg", photo(i)));
		}
		folders.put(did, files);
	}

	static byte[] photo(int n) throws IOException {
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(Color.getHSBColor(n / 7f, 0.8f, 0.9f));
		g.fillRect(0, 0, 64, 48);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	static byte[] video(int n) throws IOException {
		File tmp = File.createTempFile("standin", ".mp4");
		SequenceEncoder enc = SequenceEncoder.createSequenceEncoder(tmp, 5);
		for (int i = 0; i < 10; i++) {
			Picture p = Picture.create(64, 48, ColorSpace.RGB);
			java.util.Arrays.fill(p.getPlaneData(0), (byte) (i * 20 + n * 10 - 128));
			enc.encodeNativeFrame(p);
		}
		enc.finish();
		byte[] data = Files.readAllBytes(tmp.toPath());
		tmp.delete();
		return data;
	}

	public static Map<String, String> query(String q) {
		Map<String, String> m = new HashMap<String, String>();
		if (q == null)
			return m;
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			try {
				if (i > 0)
					m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			} catch (Exception e) {
				m.put(kv.substring(0, i), kv.substring(i + 1));
			}
		}
		return m;
	}

	/** Decrypts a uid as it arrives in a query (a '+' of the Base64 text may have become a space). */
	static String decrypt(AesCipher c, String s) {
		try {
			return s == null ? null : c.decrypt(s.replace(' ', '+'));
		} catch (RuntimeException e) {
			return null;
		}
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = query(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod()))
			p.putAll(query(new String(ex.getRequestBody().readAllBytes(), "UTF-8")));
		String low = path.toLowerCase();
		if (low.startsWith("/appapi/"))
			reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><Result>" + api(low, p) + "</Result>");
		else if (path.equals("/oauth2/v3/token"))
			token(ex, p);
		else if (path.startsWith("/drive/v2/files") || path.startsWith("/download/"))
			drive(ex, path, p);
		else if (path.equals("/apns.php"))
			push(ex, p);
		else
			reply(ex, 200, "text/html", "<html><body>" + page(low, p) + "</body></html>");
	}

	String api(String path, Map<String, String> p) {
		String mail = decrypt(API, p.get("uid"));
		Account acct = mail == null ? null : accounts.get(mail);
		if (path.endsWith("apimrefreshotp.ashx")) {
			if (acct == null)
				return "<CodeNo>-1</CodeNo>";
			String pwd = decrypt(API, p.get("pwd"));
			if (pwd == null || !(pwd.equals(acct.password) || mail.equals(otps.get(pwd))))
				return "<CodeNo>-2</CodeNo>";
			if (acct.expired)
				return "<CodeNo>-3</CodeNo>";
			return "<CodeNo>1</CodeNo><OTP>" + newOtp(mail) + "</OTP>";
		}
		if (acct == null || !mail.equals(otps.get(p.get("otp"))))
			return "<CodeNo>-4</CodeNo>";
		String did = p.get("did");
		Binding b = did == null ? null : bindings.get(did);
		if (path.endsWith("apimenrolldid.ashx")) {
			if (did == null || did.length() == 0)
				return "<CodeNo>-4</CodeNo>";
			if (b != null)
				return b.account.equals(mail) ? "<CodeNo>-1</CodeNo>" : "<CodeNo>-2</CodeNo>";
			bindings.put(did, new Binding(mail));
			return "<CodeNo>1</CodeNo>";
		}
		if (path.endsWith("apimgetdidlist.ashx")) {
			StringBuilder sb = new StringBuilder("<CodeNo>1</CodeNo>");
			for (Map.Entry<String, Binding> e : bindings.entrySet())
				if (e.getValue().account.equals(mail))
					sb.append("<DID><ID>").append(e.getKey()).append("</ID><IsGoogleAuthorized>").append(e.getValue().drive ? "Yes" : "No")
							.append("</IsGoogleAuthorized><IsDropboxAuthorized>No</IsDropboxAuthorized></DID>");
			return sb.toString();
		}
		if (path.endsWith("apimgetdidstatus.ashx")) {
			if (b == null || !b.account.equals(mail))
				return "<CodeNo>-1</CodeNo>";
			String expire = API.encrypt(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600000L)));
			return "<CodeNo>1</CodeNo><IsCloudAuthorized>" + (b.drive ? "Google Drive" : "None") + "</IsCloudAuthorized><AccessToken></AccessToken><RefreshToken>"
					+ (b.drive ? "rt-" + did : "") + "</RefreshToken><ExpireDate>" + expire + "</ExpireDate>";
		}
		return "<CodeNo>-9</CodeNo>";
	}

	String newOtp(String mail) {
		String otp = UUID.randomUUID().toString().replace("-", "");
		otps.put(otp, mail);
		return otp;
	}

	/** Links back to the app's cloud pages carry the account (page cipher) and a fresh OTP. */
	String creds(String mail) {
		return "uid=" + PAGE.encrypt(mail) + "&otp=" + newOtp(mail);
	}

	static String link(String href, String text) {
		return "<p><a href=\"" + href + "\">" + text + "</a></p>";
	}

	static String form(String action, String fields, String button) {
		StringBuilder sb = new StringBuilder("<form method=\"post\" action=\"" + action + "\">");
		for (String f : fields.split(","))
			sb.append("<p>").append(f).append(" <input name=\"").append(f).append("\"></p>");
		return sb.append("<input type=\"submit\" value=\"").append(button).append("\"></form>").toString();
	}

	String page(String path, Map<String, String> p) throws IOException {
		String mail = decrypt(API, p.get("uid"));
		boolean loggedIn = mail != null && mail.equals(otps.get(p.get("otp")));
		String login = link(base + "/Portal/PortalLogin.aspx", "Back to sign in");
		if (path.equals("/portal/portalregister.aspx")) {
			if (p.containsKey("mail") && p.get("mail").length() > 0 && !accounts.containsKey(p.get("mail"))) {
				addAccount(p.get("mail"), p.get("password"), false);
				return "<p>Account " + p.get("mail") + " created.</p>" + login;
			}
			return "<h3>Create an account</h3>" + (p.containsKey("mail") ? "<p>That mail is taken.</p>" : "") + form(path, "mail,password", "Create") + login;
		}
		if (path.equals("/portal/portalforgotpwd.aspx")) {
			Account a = accounts.get(String.valueOf(p.get("mail")));
			if (a != null) {
				a.password = UUID.randomUUID().toString().substring(0, 8);
				System.out.println("stand-in mail to " + p.get("mail") + ": your new password is " + a.password);
				return "<p>A new password was sent to " + p.get("mail") + ".</p>" + login;
			}
			return "<h3>Forgot password</h3>" + form(path, "mail", "Send") + login;
		}
		if (path.equals("/portal/portalupdatememberdata.aspx") && loggedIn) {
			if (p.containsKey("password") && p.get("password").length() > 0) {
				accounts.get(mail).password = p.get("password");
				return "<p>Saved.</p>" + link(base + "/Portal/PortalUpdateMemberData.aspx?done=1", "Back");
			}
			return "<h3>" + mail + "</h3>" + form(path + "?uid=" + p.get("uid") + "&otp=" + p.get("otp"), "password", "Save");
		}
		if ((path.equals("/portal/portaluserdidlist.aspx") || path.equals("/wapp/wappuserdidlist.aspx")) && loggedIn)
			return didList(mail, p);
		if (path.equals("/portal/loginnew.aspx")) { // cloud setup for a new camera: sign in, then link Drive
			String did = p.get("did");
			Account a = accounts.get(String.valueOf(p.get("mail")));
			if (a != null && a.password.equals(p.get("password")) && did != null) {
				Binding b = bindings.get(did);
				if (b != null && !b.account.equals(p.get("mail")))
					return "<p>This camera belongs to another account.</p>" + link(base + "/CloseWebView.aspx", "Close");
				bindings.put(did, b != null ? b : new Binding(p.get("mail")));
				if (p.containsKey("later")) // signed in, the camera on the account, Drive not linked
					return "<p>" + did + " is on your account.</p>" + link(base + "/SetUpLater.aspx?" + creds(p.get("mail")), "Set up later");
				linkDrive(did, 0);
				return "<p>Google Drive linked for " + did + ".</p>" + link(base + "/Portal/PortalCloudSetUpDone.aspx?" + creds(p.get("mail")) + "&did=" + did, "Done");
			}
			return "<h3>Cloud storage for " + did + "</h3>" + form(path + "?did=" + did, "mail,password", "Sign in")
					+ form(path + "?did=" + did + "&later=1", "mail,password", "Set up later") + link(base + "/CloseWebView.aspx", "Close");
		}
		if (path.startsWith("/wapp/wapplogin.aspx") || path.equals("/portal/portallogin.aspx"))
			return "<h3>Sign in</h3>" + form(base + "/portal/LoginNew.aspx?did=" + p.get("did"), "mail,password", "Sign in");
		return "<p>" + path + "</p>";
	}

	String didList(String mail, Map<String, String> p) throws IOException {
		String did = p.get("did");
		if (did != null && p.containsKey("link") && bindings.containsKey(did) && bindings.get(did).account.equals(mail))
			linkDrive(did, 0);
		StringBuilder sb = new StringBuilder("<h3>Cameras of " + mail + "</h3><ul>");
		for (Map.Entry<String, Binding> e : bindings.entrySet())
			if (e.getValue().account.equals(mail))
				sb.append("<li>").append(e.getKey()).append(e.getValue().drive ? " (Google Drive)" : "").append("</li>");
		sb.append("</ul>");
		if (did != null && bindings.containsKey(did) && !bindings.get(did).drive)
			sb.append(form("/Portal/PortalUserDIDList.aspx?uid=" + p.get("uid") + "&otp=" + p.get("otp") + "&did=" + did + "&link=1", "", "Link Google Drive"));
		return sb + link(base + "/Portal/PortalUserDIDList.aspx?" + creds(mail), "Refresh") + link(base + "/CloseWebView.aspx", "Close");
	}

	/**
	 * Unlike Google's token endpoint, which requires the grant type and client credentials, this
	 * one ignores them and looks only at refresh_token: "rt-ABC" gives an access token for camera
	 * ABC if ABC has a folder, and anything else gets 400 invalid_grant.
	 */
	void token(HttpExchange ex, Map<String, String> p) throws IOException {
		String rt = String.valueOf(p.get("refresh_token"));
		String did = rt.startsWith("rt-") ? rt.substring(3) : null;
		if (did == null || !folders.containsKey(did)) {
			reply(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			return;
		}
		String at = "at-" + UUID.randomUUID();
		// The access token is never removed, so it keeps working for the life of the process even
		// though the reply says expires_in 3600; Google rejects an access token once it has
		// expired.
		accessTokens.put(at, did);
		reply(ex, 200, "application/json", "{\"access_token\":\"" + at + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
	}

	void drive(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		String did = accessTokens.get(auth.replace("Bearer ", ""));
		if (did == null) {
			reply(ex, 401, "application/json", "{\"error\":{\"code\":401}}");
			return;
		}
		List<DriveItem> files = folders.get(did);
		if (path.startsWith("/download/")) {
			for (DriveItem f : files)
				if (path.endsWith("/" + f.id)) {
					reply(ex, 200, f.mime, f.data);
					return;
				}
			reply(ex, 404, "application/json", "{\"error\":{\"code\":404}}");
			return;
		}
		// Drive v2 evaluates the whole q expression, but here only two substrings are tested. A
		// query containing "'root' in parents" always lists exactly one folder, titled with the
		// DID and with the id "folder-" plus the DID. A query containing that folder id lists all
		// of its files in one page, with no paging. Any other query, or none (which becomes
		// "null"), gets an empty items list rather than an error.
		String q = String.valueOf(p.get("q"));
		StringBuilder sb = new StringBuilder("{\"kind\":\"drive#fileList\",\"items\":[");
		if (q.contains("'root' in parents"))
			sb.append("{\"title\":\"").append(did).append("\",\"id\":\"folder-").append(did).append("\",\"mimeType\":\"application/vnd.google-apps.folder\"}");
		else if (q.contains("'folder-" + did + "' in parents"))
			for (int i = 0; i < files.size(); i++) {
				DriveItem f = files.get(i);
				sb.append(i > 0 ? "," : "").append("{\"title\":\"").append(f.title).append("\",\"id\":\"").append(f.id).append("\",\"mimeType\":\"").append(f.mime)
						.append("\",\"downloadUrl\":\"").append(base).append("/download/").append(f.id).append("\"}");
			}
		reply(ex, 200, "application/json", sb.append("]}").toString());
	}

	void push(HttpExchange ex, Map<String, String> p) throws IOException {
		pushRequests.add(p);
		String token = p.get("token");
		if ("reg_client".equals(p.get("cmd")) && token != null)
			pushClients.put(token, p);
		else if ("unreg_token".equals(p.get("cmd")) && token != null)
			pushClients.remove(token);
		reply(ex, 200, "text/plain", (pushClients.containsKey(String.valueOf(token)) || "unreg_token".equals(p.get("cmd")) ? "OK " : "UNKNOWN TOKEN ") + p.get("cmd"));
	}

	static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
		reply(ex, code, type + "; charset=utf-8", body.getBytes("UTF-8"));
	}

	static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The camera's provisioning HTTP while it is an access point: POST /setsta hands the home Wi-Fi to the camera; a network it can't see is refused. */
	public static HttpServer startSetsta(final StandInCamera cam, int port) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.createContext("/setsta", ex -> {
			String[] wifi = parseSetsta(new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1"));
			String answer = "FAIL: NO SUCH NETWORK";
			boolean seen = false;
			for (Object[] ap : cam.wifiAps)
				seen |= wifi != null && ap[0].equals(wifi[0]);
			if (seen) {
				answer = wifi[1].length() > 0 && wifi[1].length() < 8 ? "PASSWORD ERROR" : "SUCCESS";
				cam.wifiSsid = wifi[0];
				cam.wifiKey = wifi[1];
			}
			reply(ex, 200, "text/plain", answer);
		});
		s.start();
		return s;
	}

	/** {ssid, password} from the body name="ssid_name"\r\n\r\nSSID\r\n name="password"\r\n\r\nPASSWORD\r\n, or null. */
	public static String[] parseSetsta(String body) {
		String head = "name=\"ssid_name\"\r\n\r\n", mid = "\r\n name=\"password\"\r\n\r\n";
		int b = body.indexOf(mid);
		if (!body.startsWith(head) || b < 0 || !body.endsWith("\r\n"))
			return null;
		return new String[] { body.substring(head.length(), b), body.substring(b + mid.length(), body.length() - 2) };
	}

	public static void main(String[] args) throws IOException {
		System.out.println(startAll(args));
	}

	/** Starts the services (and the camera, if one is named) from main's arguments; returns the settings (-Dname=value ...). */
	public static String startAll(String... args) throws IOException {
		int port = 0;
		StandInCamera cam = null;
		for (String a : args)
			if (a.startsWith("port="))
				port = Integer.parseInt(a.substring(5));
		StandInWebServices s = start(port);
		for (String a : args) {
			String[] v = a.substring(a.indexOf('=') + 1).split(":");
			if (a.startsWith("acct="))
				s.addAccount(v[0], v[1], v.length > 2 && v[2].equals("expired"));
			else if (a.startsWith("bind="))
				s.bind(v[0], v[1], v.length > 2 ? Integer.parseInt(v[2]) : -1);
			else if (a.startsWith("camera="))
				cam = StandInCamera.start(v[0], v[1], "GMAPP3", 0, 0);
		}
		String settings = s.settings();
		if (cam != null)
			settings += " -Dpppp.devices=" + cam.devicesEntry() + " -Dsearchdid.target=127.0.0.1:" + cam.getSearchPort()
					+ " -Dsetsta.url=http://127.0.0.1:" + startSetsta(cam, 0).getAddress().getPort() + "/setsta";
		return settings;
	}
}
