// Stand-in for the vendor's native P2P library (PPPP_APIs): a device UID is looked up in the system property
// "pppp.devices" ("UID=127.0.0.1:port;UID2=127.0.0.1:port2"), the session is one TCP connection to that address,
// and each write travels as a frame [channel:1][length:4 LE][bytes]. Return codes as the real library's:
// 0 ok, -1 not initialized, -3 timeout, -4 invalid UID, -6 device not online, -11 invalid handle,
// -12 closed by remote, -14 closed locally, -19 connect broken by PPPP_Connect_Break.
package com.p2p.pppp_api;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PPPP_APIs
{
	public static int ms_verAPI = 0x03050001;

	private static volatile boolean initialized;
	private static final AtomicInteger nextHandle = new AtomicInteger();
	private static final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
	private static final Set<Socket> connecting = ConcurrentHashMap.newKeySet();

	static class Session
	{
		final Socket socket;
		final byte[][] queue = new byte[8][];
		final int[] queued = new int[8];
		boolean remoteClosed, localClosed;

		Session(Socket socket) {
			this.socket = socket;
			for (int i = 0; i < 8; i++)
				queue[i] = new byte[64 * 1024];
		}

		void receive() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					int ch = in.readUnsignedByte() & 7;
					int len = Integer.reverseBytes(in.readInt());
					byte[] data = new byte[len];
					in.readFully(data);
					synchronized (this) {
						if (queued[ch] + len > queue[ch].length) {
							byte[] bigger = new byte[Math.max(queue[ch].length * 2, queued[ch] + len)];
							System.arraycopy(queue[ch], 0, bigger, 0, queued[ch]);
							queue[ch] = bigger;
						}
						System.arraycopy(data, 0, queue[ch], queued[ch], len);
						queued[ch] += len;
						notifyAll();
					}
				}
			} catch (IOException e) {
				synchronized (this) {
					remoteClosed = true;
					notifyAll();
				}
			}
		}
	}

	public static int PPPP_Initialize(byte[] initString) {
		initialized = true;
		return 0;
	}

	public static int PPPP_DeInitialize() {
		initialized = false;
		for (Integer handle : sessions.keySet())
			PPPP_Close(handle);
		return 0;
	}

	/**
	 * This stub fills in fixed values and ignores udpPort: both addresses are always loopback and
	 * the NAT type is always 0, whatever network the machine is on. The vendor library's network
	 * detect probes the network and reports the addresses and NAT type it finds.
	 */
	public static int PPPP_NetworkDetect(st_PPPP_NetInfo info, int udpPort) {
		info.myLanIP = "127.0.0.1";
		info.myWanIP = "127.0.0.1";
		info.natType = 0;
		return 0;
	}

	public static int PPPP_Connect(String did, byte enableLanSearch, int udpPort) {
		if (!initialized)
			return -1;
		String address = null;
		for (String entry : System.getProperty("pppp.devices", "").split(";")) {
			String[] kv = entry.split("=", 2);
			if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(did.trim()))
				address = kv[1].trim();
		}
		if (address == null)
			return -4;
		int colon = address.lastIndexOf(':');
		Socket socket = new Socket();
		connecting.add(socket);
		try {
			socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 3000);
			socket.setTcpNoDelay(true);
		} catch (IOException e) {
			return socket.isClosed() ? -19 : -6;
		} finally {
			connecting.remove(socket);
		}
		final Session session = new Session(socket);
		int handle = nextHandle.getAndIncrement();
		sessions.put(handle, session);
		Thread reader = new Thread(new Runnable() {
			public void run() {
				session.receive();
			}
		}, "PPPP-" + did);
		reader.setDaemon(true);
		reader.start();
		return handle;
	}

	public static int PPPP_Connect_Break() {
		for (Socket socket : connecting) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		return 0;
	}

	// 0 while the session is open, -14 closed here, -12 closed by the camera
	private static int state(Session session) {
		synchronized (session) {
			return session.localClosed ? -14 : session.remoteClosed ? -12 : 0;
		}
	}

	public static int PPPP_Check(int handle, st_PPPP_Session info) {
		Session session = sessions.get(handle);
		if (session == null)
			return -11;
		info.mode = 0;
		return state(session);
	}

	public static int PPPP_Check_Buffer(int handle, byte channel, int[] writeSize, int[] readSize) {
		Session session = sessions.get(handle);
		if (session == null)
			return -11;
		synchronized (session) {
			if (writeSize != null)
				writeSize[0] = 0;
			if (readSize != null)
				readSize[0] = session.queued[channel & 7];
			return state(session);
		}
	}

	public static int PPPP_Write(int handle, byte channel, byte[] buf, int size) {
		Session session = sessions.get(handle);
		if (session == null)
			return -11;
		int rc = state(session);
		if (rc != 0)
			return rc;
		byte[] frame = new byte[size + 5];
		frame[0] = channel;
		for (int i = 0; i < 4; i++)
			frame[1 + i] = (byte) (size >>> (8 * i));
		System.arraycopy(buf, 0, frame, 5, size);
		try {
			OutputStream out = session.socket.getOutputStream();
			synchronized (out) {
				out.write(frame);
				out.flush();
			}
		} catch (IOException e) {
			return -12;
		}
		return size;
	}

	// size[0] in: bytes wanted, out: bytes copied (also on timeout); returns 0 when all arrived in time.
	public static int PPPP_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
		Session session = sessions.get(handle);
		int wanted = size[0];
		size[0] = 0;
		if (session == null)
			return -11;
		int ch = channel & 7;
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (session) {
			long left;
			while (session.queued[ch] < wanted && !session.localClosed && !session.remoteClosed
					&& (left = end - System.currentTimeMillis()) > 0) {
				try {
					session.wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
			if (session.localClosed)
				return -14;
			int n = Math.min(wanted, session.queued[ch]);
			System.arraycopy(session.queue[ch], 0, buf, 0, n);
			System.arraycopy(session.queue[ch], n, session.queue[ch], 0, session.queued[ch] - n);
			session.queued[ch] -= n;
			size[0] = n;
			if (n == wanted)
				return 0;
			return session.remoteClosed ? -12 : -3;
		}
	}

	public static int PPPP_Close(int handle) {
		Session session = sessions.remove(handle);
		if (session == null)
			return -11;
		synchronized (session) {
			session.localClosed = true;
			session.notifyAll();
		}
		try {
			session.socket.close();
		} catch (IOException e) {
		}
		return 0;
	}

	public static int PPPP_ForceClose(int handle) {
		return PPPP_Close(handle);
	}
}
