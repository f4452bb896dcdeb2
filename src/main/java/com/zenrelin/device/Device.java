/*
 * Base for P2P devices: connects on a background search thread, then reads control messages on a
 * second thread. connect starts SearchThread, whose doConnect opens and checks a session, reports
 * through DeviceCallback and starts IoctrlThread. IoctrlThread calls the subclass's readIoctrl in
 * a loop. The connected flag and sessionId are shared by these threads and by disconnect, which in
 * READY state ends the loop and waits for the thread.
 */
package com.zenrelin.device;

import android.util.Log;

import com.p2p.pppp_api.JswP2PCmd;

public abstract class Device {
    protected String uid;
    private String deviceId;

    private String address;

    private P2PDeviceCategory type = P2PDeviceCategory.JSW_P2P_DEVICE_UNKNOWN;
    /**
     * Holds -1 until doConnect gets a session that passes its check.
     */
    protected int sessionId = -1;
    private boolean connected = false;
    /**
     * doConnect never sets it, so a subclass must move it to READY for disconnect to act.
     */
    protected ConnectionState state = ConnectionState.NULL;

    protected final int timeoutMs = 500;

    protected final JswP2PCmd p2pCmd = new JswP2PCmd();
    protected ErrorListener errorListener = null;
    DeviceCallback callback = null;
    SearchThread searchThread = null;
    boolean searching = false;
    IoctrlThread ioctrlThread = null;

    public Device(P2PDeviceCategory type, String address, String deviceId, String uid) {
        setType(type);
        setDeviceId(deviceId);
        setAddress(address);
        setUid(uid);
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }



    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }


    public void setType(P2PDeviceCategory type) {
        this.type = type;
    }

    /**
     * Stores the callback on every call, but starts a search only when none is running and the
     * state is NULL. A second call during a search just swaps the callback that doConnect will
     * use.
     */
    public void connect(DeviceCallback callback) {
        Log.d("JswP2PDevice", "Connect");
        this.callback = callback;
        if (searchThread == null) {
            if (ConnectionState.NULL == this.state) {
                Log.d("JswP2PDevice", "Start search device");
                searchThread = new SearchThread(10);
                searching = true;
                searchThread.start();
            }
        }
    }

    /**
     * Acts only in READY; in any other state the session stays open. Clearing connected lets the
     * read loop end after its current readIoctrl call, which stopAndJoin then waits for.
     */
    public void disconnect() {
        if (ConnectionState.READY == state) {
            p2pCmd.disconnect(sessionId);
            state = ConnectionState.NULL;
            connected = false;
            if (ioctrlThread != null) {
                ioctrlThread.stopAndJoin();
            }
        }
    }

    protected void doConnect(final int searchMode) {
        try {
            Log.d("JswP2PDevice", "P2P connect");
            int session = p2pCmd.connect(this.address);
            Log.d("JswP2PDevice", "Check session info");
            // A session that fails the check is closed before the failure is reported.
            if (p2pCmd.check(session) == null) {
                p2pCmd.disconnect(session);
                if (callback != null) {
                    callback.onConnectFailed(this, ErrorCode.SESSION_CHECK_FAIL);
                }
                return;
            }

            Log.d("JswP2PDevice", "Connect session=" + session);
            // onConnected runs before sessionId and connected are set, so code in the callback
            // still sees the previous sessionId.
            if (callback != null) {
                callback.onConnected(this);
            }
            connected = true;
            sessionId = session;
            // Started after connected is true, because the read loop exits at once while connected
            // is false.
            ioctrlThread = new IoctrlThread();
            ioctrlThread.start();

        } catch (DeviceException e) {
            Log.d("JswP2PDevice", "Connect fail = " + e.getMessage());
            if (callback != null) {
                callback.onConnectFailed(this, e.getErrorCode());
            }
        }
    }

    /**
     * Reads and handles one control message; returning false ends the read loop.
     */
    protected abstract boolean readIoctrl();

    class IoctrlThread extends Thread {
        public void run() {
            super.run();
            Log.d("JswP2PDevice", "Enter Ioctrl thread");
            while (connected) {
                if (!readIoctrl()) {
                    break;
                }
            }
            // Clears the shared reference when the loop ends by itself, such as after a read
            // error.
            ioctrlThread = null;
            Log.d("JswP2PDevice", "Leave Ioctrl thread");
        }

        public void stopAndJoin() {
            Log.d("JswP2PDevice", "stopRecvIoctrlThread Entry");
            try {
                if (this.isAlive()) {
                    try {
                        this.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (NullPointerException e) {

            }

            Log.d("JswP2PDevice", "stopThread Exit");
        }
    }

    /**
     * Runs doConnect once, then clears searchThread so a later connect can start a new search.
     */
    class SearchThread extends Thread {
        int searchMode = 2;

        SearchThread(int mode) {
            searchMode = mode;
        }

        public void run() {
            super.run();
            doConnect(searchMode);
            searchThread = null;
        }
    }
}
