/*
 * Signs a user into a web portal and talks to its XML endpoints for one device. Login and device
 * enrollment run on background threads and report through a WebControllerListener, while the DID
 * status lookups block the caller. The login strips spaces from the account, caches its encrypted
 * form as userId and, on success, stores the OTP token that the enroll and DID requests and most
 * built URLs carry. The device ID, code and name must be set through the setters before enrolling
 * or building device URLs. Every request goes through executeRequest, which returns a parsed DOM
 * or null, and most callers read its CodeNo element to choose a result. The portal base comes from
 * the portal.url system property, read again on every call.
 */
package com.zenrelin;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lorsatec.utility.AesCipher;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class OmguardWebController {
  private final Context context;
  private String deviceId;
  private String deviceCode;
  /**
   * Encrypted form of deviceCode, cached by setDeviceCode so the URLs and enroll request need not
   * re-encrypt it; empty until a code is set and after logout.
   */
  private String encryptedCode = "";
  /**
   * Token from a successful login; empty means not logged in. It is cleared when a new login
   * starts and by logout.
   */
  private String otp = "";
  private String webAccount = "";
  private String webPassword = "";
  private String deviceName;
  /**
   * Set by checkDidBinding when this device's DID is found with a cloud authorization.
   */
  private String cloudService = "";
  /**
   * Encrypted, space-stripped account from login, sent as uid by the enroll and DID requests.
   */
  private String userId = "";

  public OmguardWebController(Context context) {
    this.context = context;
  }

  // 判断是否已经登入。
  public boolean isLoggedIn() {
    return otp.length() > 0;
  }

  /**
   * Called from the worker threads with each login or enroll result; while null, results are
   * dropped.
   */
  private WebControllerListener listener = null;

  public void setListener(WebControllerListener listener) {
    this.listener = listener;
  }

  public String getOtp() {
    return otp;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public String getDeviceCode() {
    return deviceCode;
  }

  public void setDeviceCode(String deviceCode) {
    this.deviceCode = deviceCode;
    // Encrypts at once, so buildUserDidListUrl and enrollDevice see the new code without another
    // encryption.
    encryptedCode=encrypt(deviceCode);
  }

  /**
   * Non-null while a login is running; the thread resets it itself when done, which lets the next
   * login start.
   */
  private LoginThread loginThread = null;

  /**
   * Ignored while a login thread is still running. The account has every space removed, so "a b"
   * becomes "ab", and that stripped form is both encrypted into userId and sent by the thread.
   */
  public void login(String account, String password) {
    Log.d("PortalWebController", "Web Account =  " + account);
    if (loginThread == null) {
      otp = "";
      //帐号不可以有空白
      webAccount = account.replace(" ", "");
      //密码可以有空白
      webPassword = password;
      userId=encrypt(webAccount);
      loginThread = new LoginThread(webAccount, password);
      loginThread.start();
    }
  }

  /**
   * stopThread waits for a running login to finish before the fields are cleared, so an OTP
   * written by that thread is still wiped here. The device ID, code and name are kept.
   */
  public void logout() {
    if (loginThread != null) {
      loginThread.stopThread();
      loginThread = null;
    }
    webAccount = "";
    webPassword = "";
    otp = "";
    userId ="";
    encryptedCode = "";
  }



  /**
   * Builds a fresh AesCipher on each call with the same arguments as decrypt and encodeParam.
   */
  private String encrypt(String content) {
    AesCipher cipher;
    cipher = new AesCipher("KEY_PLACEHOLDER", 256, "SALT_PLACEHOLDER");
    return cipher.encrypt(content);
  }

  private String decrypt(String content) {
    AesCipher cipher;
    cipher = new AesCipher("KEY_PLACEHOLDER", 256, "SALT_PLACEHOLDER");
    return cipher.decrypt(content);
  }

  /**
   * Built the same way as encrypt; used where a URL encrypts a value at call time instead of
   * reading a cached field.
   */
  private String encodeParam(String param) {
    AesCipher cipher;
    cipher = new AesCipher("KEY_PLACEHOLDER", 256, "SALT_PLACEHOLDER");
    return cipher.encrypt(param);
  }

  /**
   * On UnsupportedEncodingException the result is an empty string, so the name parameter goes out
   * blank rather than failing. deviceName must be set first, since URLEncoder.encode rejects null.
   */
  private String urlEncodeName(String deviceName) {
    String urlEncodedName = "";
    try {
      urlEncodedName = URLEncoder.encode(deviceName, "utf-8");
    } catch (UnsupportedEncodingException e1) {
      e1.printStackTrace();
      Log.e("PortalWebController", "urlEncode, UnsupportedEncodingException:" + e1.toString());
    }
    return urlEncodedName;
  }


  /**
   * Uses the cached userId and encryptedCode, so login and setDeviceCode must have run first.
   */
  public String buildUserDidListUrl() {
    String urlEncodedName = "";
    try {
      urlEncodedName = URLEncoder.encode(deviceName, "utf-8");
    } catch (UnsupportedEncodingException e1) {
      e1.printStackTrace();
    }
    return System.getProperty("portal.url", "https://portal.example") + "/Portal/PortalUserDIDList.aspx?uid=" + userId + "&otp=" + otp+"&did="+deviceId+"&code="+encryptedCode+"&name="+urlEncodedName+"&dpmode=2";
  }

  /**
   * Encrypts webAccount and deviceCode on each call instead of using the cached fields, and adds
   * the language tag.
   */
  public String buildWappDidListUrl() {
    return System.getProperty("portal.url", "https://portal.example") + "/wapp/wappUserDIDList.aspx?uid=" + encodeParam(webAccount) + "&otp=" + otp+"&did="+deviceId+"&code="+encodeParam(deviceCode)+"&name="+urlEncodeName(deviceName)+"&dpmode=2&lang="+getLanguageTag();
  }

  /**
   * Lists the user's DIDs without naming a device.
   */
  public String buildDidListUrl() {
    return System.getProperty("portal.url", "https://portal.example") + "/Portal/PortalUserDIDList.aspx?uid=" + userId+ "&otp=" + otp+"&dpmode=2";
  }

  public String buildUpdateMemberUrl() {
    return System.getProperty("portal.url", "https://portal.example") + "/Portal/PortalUpdateMemberData.aspx?uid=" + userId + "&otp=" + otp;
  }

  public String buildLoginPageUrl() {
    return System.getProperty("portal.url", "https://portal.example") + "/Portal/PortalLogin.aspx?lang="+getLanguageTag();
  }

  /**
   * Only English and Chinese keep the country: a default locale of en_US gives "en-US", while
   * fr_FR gives "fr".
   */
  private String getLanguageTag() {
    String lang= java.util.Locale.getDefault().getLanguage();
    if(lang.equals("en") || lang.equals("zh")) lang=lang+"-"+java.util.Locale.getDefault().getCountry();
    return lang;
  }
  /**
   * Needs no login: it sends only device data and the language tag.
   */
  public String buildWappLoginUrl() {
    return System.getProperty("portal.url", "https://portal.example") + "/wapp/wappLogin.aspx?did=" + deviceId+"&code="+encodeParam(deviceCode) + "&name="+urlEncodeName(deviceName)+"&dpmode=2&lang="+getLanguageTag();
  }

  /**
   * Runs one login request off the caller's thread and reports the outcome to the listener.
   */
  class LoginThread extends Thread {
    private final String account;
    private final String password;

    LoginThread(String account, String password) {
      this.account = account;
      this.password = password;
    }


    @Override
    public void run() {
      super.run();
      Log.d("PortalWebController", "Enter login thread");
      ApiResult  result = requestLogin(account, password);
      // Callbacks run on this worker thread, so a listener that touches the UI must switch threads
      // itself.
      if (ApiResult.SUCCESS == result) {
        if (listener != null) {
          listener.onLoginSuccess();
        }
      } else {
        if (listener != null) {
          listener.onLoginError(result);
        }
      }
      // Cleared after the callback, so a login started from inside onLoginSuccess or onLoginError
      // is still ignored.
      loginThread = null;
      Log.d("PortalWebController", "Leave login thread");
    }

    /**
     * Does not interrupt the request; it only blocks the caller until run returns, which can take
     * up to the HTTP timeouts.
     */
    public void stopThread() {
      Log.d("PortalWebController", "stoploginWebThread Entry");
      try {
        if (isAlive()) {//检查现在线程是否还活着
          try {
            join();//其他线程加入进来，等待本线程结束后在执行
          } catch (InterruptedException e1) {
            e1.printStackTrace();
          }
        }
      } catch (NullPointerException e) {

      }

      Log.d("PortalWebController", "stopThread Exit");
    }
  }

  public String getWebAccount() {
    return webAccount;
  }

  public String getWebPassword() {
    return webPassword;
  }

  /**
   * Sends the encrypted account and password and maps the reply's CodeNo to an ApiResult, storing
   * the OTP on success.
   */
  private ApiResult requestLogin(String account, String password) {
    // Use NameValuePair to easily maitain the paramaters.
    List<NameValuePair> qparams = new ArrayList<NameValuePair>();
    qparams.add(new BasicNameValuePair("uid", encrypt(account)));
    qparams.add(new BasicNameValuePair("pwd", encrypt(password)));

    URI uri = null;
    try {
      // Remove every (+) from the encoded query string.
      String parameters = URLEncodedUtils.format(qparams, "utf-8").replace("+","");
      uri = new URI(System.getProperty("portal.url", "https://portal.example") + "/AppAPI/APImRefreshOtp.ashx?" + parameters);
    } catch (URISyntaxException e1) {
      e1.printStackTrace();
    }
    Document doc = executeRequest(new HttpGet(uri));
    if (doc != null) {// 正常 server response
      Log.v("PortalWebController", "URL = " + uri);
      Element root = doc.getDocumentElement();
      String codeNoStr = getElementText(root, "CodeNo");
      if (codeNoStr.length() <= 0) {
        return ApiResult.HTTP_FAIL;
      } else {
        Log.d("PortalWebController", "CodeNo=" + codeNoStr);
        // Integer.parseInt throws NumberFormatException for non-numeric text, and this method does
        // not catch it.
        int codeNo = Integer.parseInt(codeNoStr);
        switch (codeNo) {
          case 1:
            // Written straight into the field, so an empty OTP leaves isLoggedIn false even though
            // CodeNo was 1.
            otp = getElementText(root, "OTP");
            if (otp.length() <= 0) {
              return ApiResult.HTTP_FAIL;
            } else {
              Log.d("PortalWebController", "Token length=" + otp.length());
              return ApiResult.SUCCESS;
            }
          // -1, -2 and -4 all map to the same result.
          case -1:
          case -2:
          case -4:
            return ApiResult.WRONG_ID_OR_PASSWORD;
          case -3:
            return ApiResult.EXPIRED_ACCOUNT;
        }
      }
    } else {
      return ApiResult.HTTP_FAIL;
    }
    // Reached for any CodeNo without a case above, such as 2 or -5.
    return ApiResult.HTTP_FAIL;
  }

  // Returns the text of the first element matching the specified tag in the XML.
  private String getElementText(Element parentNode, String tag) {
    // getElementsByTagName searches all descendants in document order, so a tag nested deeper
    // under parentNode is still found, and only the first match is read.
    NodeList nodes = parentNode.getElementsByTagName(tag);
    if (nodes.getLength() <= 0) {
      return "";
    } else {
      Element node = (Element) nodes.item(0);
      return node.getTextContent();
    }
  }

  /**
   * Performs the GET with a new client and returns the whole response body parsed as XML. The HTTP
   * status code is not checked; any body that parses counts as a reply.
   */
  private Document executeRequest(HttpGet httpGet) {
    Document doc = null;
    // Use org.apache.http.client.HttpClient Interface to execute REST call.
    HttpClient client = new DefaultHttpClient();
    HttpParams httpParameters = client.getParams();
    // Both limits are 7000 ms, one for connecting and one for waiting on data.
    HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
    HttpConnectionParams.setSoTimeout(httpParameters, 7000);

    HttpResponse response;
    try {
      response = client.execute(httpGet);
      // Uses the charset named in the response's Content-Type and falls back to UTF-8 when none is
      // given.
      String charset = EntityUtils.getContentCharSet(response.getEntity());
      if (charset == null) charset = "UTF-8";
      InputStream is = response.getEntity().getContent();
      // A length of -1 marks the content length as unknown, so toString reads the stream to its
      // end.
      InputStreamEntity entity = new InputStreamEntity(is, -1);
      String responese = EntityUtils.toString(entity, charset);
      Log.d("PortalWebController", "Responese length=" + responese.length());
      StringReader sr = new StringReader(responese);
      InputSource insrc = new InputSource(sr);
      // Create the DOM Building objects
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setExpandEntityReferences(false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      doc = db.parse(insrc);
      return doc;
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    }

    // Reached after any caught network or parse error; callers turn null into HTTP_FAIL, -1 or -5.
    return null;
  }

  /**
   * Non-null while an enrollment is running; the thread clears it when done.
   */
  private EnrollThread enrollThread = null;

  /**
   * Ignored while an enrollment is still running; login and the device setters must have run
   * first, since the request uses their fields.
   */
  public void startEnroll() {
    if (enrollThread == null) {
      enrollThread = new EnrollThread();
      enrollThread.start();
    }
  }

  /**
   * Runs enrollDevice off the caller's thread and reports to the listener in the same way as
   * LoginThread.
   */
  class EnrollThread extends Thread {
    @Override
    public void run() {
      super.run();
      Log.d("PortalWebController", "Enter enrollThread");
      ApiResult  result = enrollDevice();
      if (ApiResult.SUCCESS == result) {
        if (listener != null) {
          listener.onEnrollSuccess();
        }
      } else {
        if (listener != null) {
          listener.onEnrollError(result);
        }
      }
      // Reset after the callback, so startEnroll from inside a callback is ignored.
      enrollThread = null;
      Log.d("PortalWebController", "Leave enrollThread");
    }
  }

  /**
   * Registers deviceId under the logged-in user, sending the cached encrypted code as pwd.
   */
  private ApiResult enrollDevice() {
    String urlStr = buildEnrollUrl();
    // Use NameValuePair of Apache to easily maitain the paramaters.
    List<NameValuePair> qparams = new ArrayList<NameValuePair>();
    qparams.add(new BasicNameValuePair("uid", userId));
    qparams.add(new BasicNameValuePair("otp", otp));
    qparams.add(new BasicNameValuePair("did", deviceId));
    qparams.add(new BasicNameValuePair("pwd", encryptedCode));
    // The name is sent as entered; unlike requestLogin, the "+" from encoded spaces is kept.
    qparams.add(new BasicNameValuePair("name", deviceName));

    URI uri = null;
    try {
      String parameters = URLEncodedUtils.format(qparams, "utf-8");
      uri = new URI(urlStr + "?" + parameters);
    } catch (URISyntaxException e1) {
      e1.printStackTrace();
    }
    Log.d("PortalWebController", "URL=" + uri);
    Document doc = executeRequest(new HttpGet(uri));
    if (doc != null) {
      Element root = doc.getDocumentElement();
      String codeNoStr = getElementText(root, "CodeNo");
      if (codeNoStr.length() <= 0) {
        return ApiResult.HTTP_FAIL;
      } else {
        Log.d("PortalWebController", "CodeNo=" + codeNoStr);
        int codeNo = Integer.parseInt(codeNoStr);
        // Both 1 and -1 give SUCCESS, and any code without a case, such as 2, gives INVALID_DID;
        // ENROLLER_BY_USER is never returned here.
        switch (codeNo) {
          case 1:
            return ApiResult.SUCCESS;
          case -3:
            return ApiResult.ENROLL_FAIL;
          case -2:
            return ApiResult.ENROLLER_BY_OTHERS;
          case -1:
            return ApiResult.SUCCESS;
          default:
            return ApiResult.INVALID_DID;
        }
      }
    } else {
      return ApiResult.HTTP_FAIL;
    }
  }

  /**
   * Returns 0 when the user's DID list holds this deviceId with Google Drive or Dropbox
   * authorized, -1 when no XML reply arrives, and -2 otherwise.
   */
  public int checkDidBinding() {
    Log.d("PortalWebController", "CheckDIDBInd");
    // Use NameValuePair of Apache to easily maitain the paramaters.
    List<NameValuePair> qparams = new ArrayList<NameValuePair>();
    qparams.add(new BasicNameValuePair("uid", userId));
    qparams.add(new BasicNameValuePair("otp", otp));
    URI uri = null;
    try {
      String parameters = URLEncodedUtils.format(qparams, "utf-8");
      uri = new URI(System.getProperty("portal.url", "https://portal.example") + "/AppAPI/APImGetDIDList.ashx?" + parameters);
    } catch (URISyntaxException e1) {
      e1.printStackTrace();
    }
    Log.d("PortalWebController", "URL=" + uri);
    Document doc = executeRequest(new HttpGet(uri));
    if (doc != null) {
      Element root = doc.getDocumentElement();
      NodeList listDid = root.getElementsByTagName("DID");
      for (int i = 0; i < listDid.getLength(); ++i) {
        Element didNode = (Element) listDid.item(i);
        String didId = getElementText(didNode, "ID");
        String isGDAuth = getElementText(didNode, "IsGoogleAuthorized");
        String isDBAuth = getElementText(didNode, "IsDropboxAuthorized");
        if (didId.length() <= 0) continue;
        // An entry is skipped unless at least one of its two flags is exactly "Yes", so a matching
        // ID with no authorization still ends in -2.
        if (!(isGDAuth.equals("Yes") || isDBAuth.equals("Yes"))) continue;
        Log.d("PortalWebController", "Find DID=" + didId);
        if (didId.equals(deviceId)) {
          Log.d("PortalWebController", "Find the same did");
          // Google Drive wins when both flags are "Yes".
          if (isGDAuth.equals("Yes")) cloudService = "GoogleDrive";
          else if (isDBAuth.equals("Yes")) cloudService = "Dropbox";
          return 0;
        }
      }
    } else {
      return -1;
    }
    return -2;
  }

  /**
   * Returns 1 for Google Drive and 2 for Dropbox and 0 for any other authorization text when
   * CodeNo is 1; -5 when the reply, its CodeNo or IsCloudAuthorized is missing; otherwise the
   * CodeNo itself.
   */
  public int getDidStatus(String did) {
    Log.d("PortalWebController", "GetDIDStatus");
    // Use NameValuePair of Apache to easily maitain the paramaters.
    List<NameValuePair> qparams = new ArrayList<NameValuePair>();
    Log.d("PortalWebController", "webAccount = " + webAccount);
    qparams.add(new BasicNameValuePair("uid", userId));
    qparams.add(new BasicNameValuePair("otp", otp));
    qparams.add(new BasicNameValuePair("did", did));
    URI uri = null;
    try {
      String parameters = URLEncodedUtils.format(qparams, "utf-8");

      uri = new URI(System.getProperty("portal.url", "https://portal.example") + "/AppAPI/APImGetDIDStatus.ashx?" + parameters);
    } catch (URISyntaxException e1) {
      e1.printStackTrace();
    }
    Log.d("PortalWebController", "URL=" + uri);
    Document doc = executeRequest(new HttpGet(uri));
    if (doc != null) {
      Element root = doc.getDocumentElement();
      String codeNoStr = getElementText(root, "CodeNo");
      if (codeNoStr.length() <= 0) {
        return -5;
      } else {
        Log.d("PortalWebController", "CodeNo=" + codeNoStr);
        int codeNo = Integer.parseInt(codeNoStr);
        // Any CodeNo other than 1 is passed back unchanged, so a caller cannot tell a server
        // CodeNo of 2 from the Dropbox result.
        switch (codeNo) {
          case 1:
            String isCloudAuthorized = getElementText(root, "IsCloudAuthorized");
            if (isCloudAuthorized.length() <= 0)
              return -5;
            else {
              Log.d("PortalWebController", "isCloudAuthorized = " + isCloudAuthorized);
              switch (isCloudAuthorized) {
                case "Google Drive":
                  return 1;
                case "Dropbox":
                  return 2;
                default:
                  return 0;
              }
            }
          default:
            return codeNo;
        }
      }
    } else return -5;
  }

  /**
   * Does the same request as getDidStatus but also copies the drive type and tokens into bundle.
   * It returns 0 for CodeNo 1, the CodeNo itself otherwise, or -5 with bundle untouched on a
   * missing reply, CodeNo or authorization.
   */
  public int fetchDidStatus(String did, Bundle bundle) {
    Log.d("PortalWebController", "GetDIDStatus");
    // Use NameValuePair of Apache to easily maitain the paramaters.
    List<NameValuePair> qparams = new ArrayList<NameValuePair>();
    Log.d("PortalWebController", "webAccount = " + webAccount);
    qparams.add(new BasicNameValuePair("uid", userId));
    qparams.add(new BasicNameValuePair("otp", otp));
    qparams.add(new BasicNameValuePair("did", did));
    URI uri = null;
    try {
      String parameters = URLEncodedUtils.format(qparams, "utf-8");

      uri = new URI(System.getProperty("portal.url", "https://portal.example") + "/AppAPI/APImGetDIDStatus.ashx?" + parameters);
    } catch (URISyntaxException e1) {
      e1.printStackTrace();
    }
    Log.d("PortalWebController", "URL=" + uri);
    Document doc = executeRequest(new HttpGet(uri));
    if (doc != null) {
      Element root = doc.getDocumentElement();
      String codeNoStr = getElementText(root, "CodeNo");
      if (codeNoStr.length() <= 0) {
        return -5;
      } else {
        Log.d("PortalWebController", "CodeNo=" + codeNoStr);
        int codeNo = Integer.parseInt(codeNoStr);
        int driveType = 0;
        String accessToken="", refreshToken="", expiredDate="";
        switch (codeNo) {
          case 1:
            // No break: CodeNo 1 becomes 0 and falls into default, so it is read like any other
            // non-negative code. For example, CodeNo 1 with "Dropbox" returns 0 with DriveType 2.
            codeNo = 0;
          default:
            // Negative codes skip the reply fields, so bundle receives DriveType 0 and empty
            // strings, and the code is returned.
            if (codeNo >= 0) {
              String isCloudAuthorized = getElementText(root, "IsCloudAuthorized");
              if (isCloudAuthorized.length() <= 0)
                return -5;
              else {
                Log.d("PortalWebController", "isCloudAuthorized = " + isCloudAuthorized);
                switch (isCloudAuthorized) {
                  case "Google Drive":
                    driveType = 1;
                    break;
                  case "Dropbox":
                    driveType = 2;
                    break;
                  default:
                    driveType = 0;
                    break;
                }
              }
              accessToken = getElementText(root, "AccessToken");
              refreshToken = getElementText(root, "RefreshToken");
              // Only the expiry date arrives encrypted; the two tokens are stored as sent.
              expiredDate = decrypt(getElementText(root, "ExpireDate"));
            }
        }
        // Every path that reaches here writes all four keys, replacing any values bundle already
        // held.
        bundle.putInt("DriveType", driveType);
        bundle.putString("AccessToken", accessToken);
        bundle.putString("RefreshToken", refreshToken);
        bundle.putString("ExpireDate", expiredDate);
        return codeNo;
      }
    } else return -5;
  }

  /**
   * Base endpoint only; enrollDevice appends the query.
   */
  private String buildEnrollUrl() {
    return System.getProperty("portal.url", "https://portal.example") + "/AppAPI/APImEnrollDID.ashx";
  }

  public String getForgotPwdUrl() {
    return System.getProperty("portal.url", "https://portal.example") + "/Portal/PortalForgotPwd.aspx";
  }

  public String getRegisterUrl() {
    return System.getProperty("portal.url", "https://portal.example") + "/Portal/PortalRegister.aspx";
  }

  /**
   * Matches the page name in the DID list URLs built above.
   */
  public String getDidListPageName() {
    return "PortalUserDIDList";
  }
}
