/*
 * A stand-in for the ISE server, for running the library and its tests here; the real server
 * cannot be had. It speaks the client's wire format from the other side and knows one
 * function, echo. Start: java stubs/com/evrilix/ise/stub/ISEServerStub.java [port]
 */
package com.evrilix.ise.stub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ISEServerStub {

	private static final int XOR_KEY = 0x718A3CB2;
	private static final int REQUEST_HEADER_SIZE = 72;
	private static final int REPLY_HEADER_SIZE = 32;

	private final ServerSocket server;

	/**
	 * listens on 127.0.0.1; port 0 takes a free port.
	 */
	public ISEServerStub(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * serves in a background thread until close.
	 */
	public void start() {
		Thread thread = new Thread(this::serve, "ise-server-stub");
		thread.setDaemon(true);
		thread.start();
	}

	public void close() throws IOException {
		server.close();
	}

	/**
	 * serves connections one after another, one request and one reply each.
	 */
	public void serve() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				handle(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
			} catch (IOException | RuntimeException e) {
				// a broken connection ends only itself
			}
		}
	}

	private void handle(DataInputStream in, DataOutputStream out) throws IOException {
		int size = in.readInt();
		if ((in.readInt() ^ XOR_KEY) != size || size < REQUEST_HEADER_SIZE) return;
		long start = System.currentTimeMillis();

		byte[] fields = new byte[REQUEST_HEADER_SIZE - 8];
		in.readFully(fields);
		String protocol = readString(fields, 32);	// client ip, access code, protocol, agent
		byte[] body = new byte[size - REQUEST_HEADER_SIZE];
		in.readFully(body);

		int code = 0;
		byte[] reply = body;
		if ("UPE/XML".equals(protocol)) {
			if (body.length == 0) {
				code = -1;
				reply = "empty request".getBytes(StandardCharsets.UTF_8);
			}
		} else {
			// family, name, version, [8 byte align], param count, [8 byte align], params
			String family = readString(body, 0);
			int offset = family.getBytes(StandardCharsets.UTF_8).length + 1;
			String name = readString(body, offset);
			offset += name.getBytes(StandardCharsets.UTF_8).length + 1;
			String version = readString(body, offset);
			offset += version.getBytes(StandardCharsets.UTF_8).length + 1;
			int count = ByteBuffer.wrap(body).getInt((offset + 7) / 8 * 8);

			if (!"echo".equals(name)) {
				code = -1;
				reply = ("unknown function: " + name).getBytes(StandardCharsets.UTF_8);
			} else if ("UPE/BIN/XML".equals(protocol)) {
				reply = ("<result family=\"" + family + "\" name=\"" + name + "\" version=\"" + version
						+ "\" params=\"" + count + "\"/>").getBytes(StandardCharsets.UTF_8);
			}
		}

		out.writeInt(REPLY_HEADER_SIZE + reply.length);
		out.writeInt((REPLY_HEADER_SIZE + reply.length) ^ XOR_KEY);
		out.write(new byte[16]);
		out.writeInt((int) (System.currentTimeMillis() - start));
		out.writeInt(code);
		out.write(reply);
		out.flush();
	}

	/**
	 * the NUL-terminated UTF-8 string at offset.
	 */
	private static String readString(byte[] buff, int offset) {
		int end = offset;
		while (end < buff.length && buff[end] != 0) end++;
		return new String(buff, offset, end - offset, StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		ISEServerStub stub = new ISEServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 7160);
		System.out.println("ISE server stub listening on 127.0.0.1:" + stub.getPort());
		stub.serve();
	}
}
