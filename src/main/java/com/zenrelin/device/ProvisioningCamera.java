/*
 * Camera used during setup. It can push Wi-Fi credentials to the device over HTTP, sends an extra
 * request after the base connect, and can set the device clock. configureWifi is static and needs
 * no session; the other methods use the inherited session and key.
 */
package com.zenrelin.device;

import android.util.Log;

import com.p2p.device.DateTimeRecord;
import com.p2p.pppp_api.VelvaLiaSteamIOTypeEnum;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ProvisioningCamera extends IpCamera {

    private final int bufferSize = 16000;


    public ProvisioningCamera(String address, String deviceId, String uid) {
        super(address, deviceId, uid);
    }

    /**
     * Sends the ssid and password in one POST and reads the reply, with 2-second connect and read
     * timeouts. The target URL comes from the system property setsta.url, with a built-in
     * fallback.
     */
    public static boolean configureWifi(String ssid, String password) {

        final HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
        HttpConnectionParams.setSoTimeout(httpParams, 2000);

        HttpClient httpclient = new DefaultHttpClient(httpParams);
        String crlf = "\r\n";
        String data = "name=\"ssid_name\"\r\n\r\n" + ssid + crlf
                + " name=\"password\"\r\n\r\n" + password + crlf;

        HttpPost post = new HttpPost(System.getProperty("setsta.url", "http://192.168.2.101/setsta"));
        try {
            StringEntity sttringEntity = new StringEntity(data);
            post.setEntity(sttringEntity);
            HttpResponse resp = httpclient.execute(post);
            HttpEntity entity = resp.getEntity();

            // Decodes the reply with the entity's declared charset, or UTF-8 when none is given.
            String charset = EntityUtils.getContentCharSet(entity);
            if (charset == null) {
                charset = "UTF-8";
            }
            InputStream is = entity.getContent();
            String content = EntityUtils.toString(new InputStreamEntity(is, -1), charset);
            Log.d("JswP2PSensorCam", "Responese=" + content);
            // A reply with neither SUCCESS nor PASSWORD ERROR returns false, as does any protocol
            // or I/O failure.
            if (content.contains("SUCCESS")) {
                return true;
            }
            else if (content.contains("PASSWORD ERROR")) {
                return true;
            }
            return false;
        } catch (ClientProtocolException e) {
            Log.d("JswP2PSensorCam", "SendHtt= " + e.toString());
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Log.d("JswP2PSensorCam", "SendHtt= " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * After the base connect, sends a type 6 message with command 0, no payload and authenticated
     * false. It is sent even when the base connect failed, and a send error is only logged.
     */
    @Override
    protected void doConnect(int mode) {
        super.doConnect(mode);
        try {
            p2pCmd.sendIOCtrl(this.sessionId, sessionKey, 6, 0, null, 0, false);
            Log.d("JswP2PSensorCam", "Send AUTH REQ");
        } catch (DeviceException e) {
            Log.d("JswP2PSensorCam", "Send AUTH REQ FAIL " + e.getMessage());
        }
    }

    /**
     * Sends the local clock time as control command 53, using the current key and authenticated
     * flag; failures are only printed.
     */
    public void sendDateTimeCmd() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // Calendar months start at 0, so one is added; March, for example, gives 3.
        int month = now.get(Calendar.MONTH) + 1;
        int date = now.get(Calendar.DATE);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        Log.d("JswTest", "Date=" + year + " " + month + " " + date + "  " + hour + " " + minute + " " + second);
        byte[] dataBuf = DateTimeRecord.encodeCompact(year, month, date, hour, minute, second);
        try {
            p2pCmd.sendIOCtrl(sessionId, sessionKey, VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType(), 53, dataBuf, dataBuf.length, authenticated);
        } catch (DeviceException e) {
            e.printStackTrace();
        }
    }
}
