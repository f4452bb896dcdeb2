// Stand-in for the camera maker's firmware download server (can't be reached from here). Listens on 127.0.0.1 only.
// GET <base>/<uid prefix>/<model>/version.xml  -> <version>, <image_file>, <image_md5> of the newest firmware for that
// model; GET <base>/<uid prefix>/<model>/<image_file> -> the firmware: "OV788FW" + 4-digit version + bytes following
// from the model. The version served is set at start (and can be changed).
//   java -cp <classes> com.p2p.standin.StandInFirmwareServer [VERSION [PORT]]
// and start the app with -Dfirmware.url=http://127.0.0.1:PORT/download/OV788/ (printed).
package com.p2p.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;

public class StandInFirmwareServer
{
	public volatile int version;
	private HttpServer server;

	public static StandInFirmwareServer start(int version, int port) throws IOException {
		StandInFirmwareServer s = new StandInFirmwareServer();
		s.version = version;
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.server.createContext("/download/OV788/", s::handle);
		s.server.start();
		return s;
	}

	/** The setting that points the app at this server. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/download/OV788/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The firmware image of a model at the current version. */
	public byte[] image(String model) {
		byte[] head = String.format("OV788FW%04d%s", version % 10000, model).getBytes();
		byte[] fw = new byte[64 * 1024 + model.length()];
		for (int i = 0; i < fw.length; i++)
			fw[i] = i < head.length ? head[i] : (byte) (i * 31 + model.hashCode());
		return fw;
	}

	void handle(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().substring("/download/OV788/".length()).split("/");
		byte[] body = null;
		if (path.length == 3) {
			String model = path[1], file = String.format("fw_%s_%04d.bin", model, version % 10000);
			if (path[2].equals("version.xml"))
				body = String.format("<?xml version=\"1.0\"?>\n<firmware><version>%d</version><image_file>%s</image_file>"
						+ "<image_md5>%s</image_md5></firmware>\n", 10000 + version % 10000, file, md5(image(model))).getBytes();
			else if (path[2].equals(file))
				body = image(model);
		}
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (body != null)
				out.write(body);
		}
	}

	static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		StandInFirmwareServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 641, args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("-Dfirmware.url=" + s.url());
		Thread.currentThread().join(); // serve until killed
	}
}
