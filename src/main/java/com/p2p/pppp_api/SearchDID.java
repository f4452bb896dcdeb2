/*
 * Finds devices on the local network over UDP. It binds port 7200, sends one fixed probe to the
 * broadcast address or to the host and port in the searchdid.target property, then collects
 * replies. Each reply is cut to 124 bytes and parsed at fixed offsets, and only replies starting
 * with "WAI1" are kept, one per device ID. A socket error or a receive timeout ends the search and
 * returns what was found so far. If the port could not be bound, the list is empty.
 */
package com.p2p.pppp_api;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.LinkedList;

public class SearchDID
{
    public static final int MAX_RECEIVE_DATA_LENGTH = 124;
    private static String TAG = "SearchDID";
    private static boolean DEBUG = false;
    
    public static LinkedList<SearchLAN_Result> searchLAN(int maxCount, int recv_timeout_ms)
    {
        if (DEBUG) Log.d(TAG, "searchLAN(): ");

        // Fixed 32-byte probe, sent unchanged on every search.
        byte[] sendData = new byte[] { 0x57, 0x41, 0x49, 0x30, 0x00, 0x20, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                (byte) 0xA8, (byte) 0x9E, (byte) 0xB6, (byte) 0xCF, 0x00, 0x00, 0x00, 0x00
        };

        LinkedList<SearchLAN_Result> deviceInfoList = new LinkedList<SearchLAN_Result>();

        // connect UDP
        if (DEBUG) Log.d(TAG, "Open socket UDP 7200");
        DatagramSocket ds = null;
        try {
            ds = new DatagramSocket(7200);
            // Each receive waits at most 500 ms; a timeout throws an IOException that is caught
            // below and ends the loop.
            ds.setSoTimeout(500);
        } catch (SocketException e) {
            Log.w(TAG, "Open socket UDP 7200 fail! " + e.getMessage());
            if (DEBUG)
                e.printStackTrace();
        }
        if (ds == null)
            return deviceInfoList;

        try {
            // send data
            if (DEBUG) Log.d(TAG, "Send search DID command!");
            // setting searchdid.target ("127.0.0.1:port") points the search at a camera on this machine
            String[] target = System.getProperty("searchdid.target", "255.255.255.255:7200").split(":");
            InetAddress loopbackAddr = InetAddress.getByName(target[0]);
            DatagramPacket dp = new DatagramPacket(sendData, sendData.length, loopbackAddr, Integer.parseInt(target[1]));
            ds.setBroadcast(true);
            ds.send(dp);
            
            long timeout = recv_timeout_ms;
            try {
                // Replies queue in the socket while this thread sleeps. The loop sleeps again
                // after each receive, so maxCount 3 with 200 ms takes at least 800 ms when all
                // replies arrive.
                Thread.sleep(timeout);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            
            for (int i=0; i<maxCount; i++)
            {
                byte[] recvByte = new byte[MAX_RECEIVE_DATA_LENGTH];

                DatagramPacket dpReceive = new DatagramPacket(recvByte, recvByte.length);
                dpReceive.setLength(recvByte.length);

                ds.receive(dpReceive);

                String mIP = dpReceive.getAddress().toString();
                // Drops the first character, the slash that leads the address string when no host
                // name is set.
                mIP = mIP.substring(1, mIP.length());
                int mPort = dpReceive.getPort();

                if (DEBUG) Log.d(TAG, "IPAddress: " + mIP + ":" + mPort);
                // Fields sit at fixed offsets: a 4-byte tag at 0, a 17-byte device ID at 16 and a
                // 16-byte model name at 48. Zero bytes are stripped from each.
                String mHead = (new String(dpReceive.getData(), 0, 4, "UTF-8")).replaceAll("\0", "");
                String mDID = (new String(dpReceive.getData(), 16, 17, "UTF-8")).replaceAll("\0", "");
                String mModelName = (new String(dpReceive.getData(), 48, 16, "UTF-8")).replaceAll("\0", "");

                if (DEBUG) {
                	Log.d(TAG, "mHead: " + mHead);
                	Log.d(TAG, "mDID: " + mDID);
                	Log.d(TAG, "mModelName: " + mModelName);
                }

                if (mHead.equals("WAI1")) {
                	SearchLAN_Result device = new SearchLAN_Result(mDID.getBytes(), mModelName, mIP);

                	// The first reply per device ID is kept; later duplicates are dropped but
                	// still use up one of the maxCount receives.
                	if (deviceInfoList.size() == 0) {
                		deviceInfoList.add(device);
                	} else {
                		boolean found = false;
                		for (SearchLAN_Result result: deviceInfoList) {
                			if (mDID.equals(result.getDevId())) {
                				found = true;
                				break;
                			}
                		}
                		if (found == false)
                			deviceInfoList.add(device);
                	}
                	if (DEBUG) Log.d(TAG, "Saved!");
                }
                
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "SocketException: Broadcast fail! " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: Receive packet fail! " + e.getMessage());
        }
        // Closed after both normal completion and the caught socket and I/O errors.
        ds.close();

        if (DEBUG) Log.d(TAG, "searchLAN(): done!");
        
        return deviceInfoList;
    }
}
