/*
 * Wraps one TCP socket per exchange. Options are kept as fields and applied to a fresh Socket on
 * each connect; send then writes whole arrays, and receive fills a buffer to an exact length.
 * disconnect closes the socket and drops it, so connect must run again before the next send.
 */
package com.evrilix.ise.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

final class ISESocket {

	private Socket	socket;
	
	private int 	requestTimeoutSec;
	private int 	lingerTimeOutSec;
	private boolean tcpNodelay;
	private boolean	reuseAddress;
	
	ISESocket() {
		socket = new Socket();
		clearOption();
	}
	
	int getRequestTimeout() { return this.requestTimeoutSec; }
	int getLingerTimeout() { return this.lingerTimeOutSec; }
	String getTcpNodelay() { return (this.tcpNodelay ? "1" : "0"); }
	String getReuseAddress() { return (this.reuseAddress ? "1" : "0"); }
	/**
	 * Meant to be called after connect, when it reports the local address chosen for that
	 * connection.
	 */
	String getClientIP() { return socket.getLocalAddress().getHostAddress(); }
	
	void setRequestTimeOut(int seconds) { this.requestTimeoutSec = seconds; }
	void setLingerTimeOut(int seconds) { this.lingerTimeOutSec = seconds; }
	void setTcpNodelay(boolean value) { this.tcpNodelay = value; }
	void setReuseAddress(boolean value) { this.reuseAddress = value; }
	
	void clearOption() {
		requestTimeoutSec	= 300;
		lingerTimeOutSec	= 0;
		tcpNodelay			= false;
		reuseAddress		= true;
	}
	
	/**
	 * A new Socket is made each time, because a closed Socket cannot reconnect. Options are set
	 * before connecting, since reuse-address only has effect before binding. The receive timeout
	 * is seconds times 1000 because SO_TIMEOUT is in milliseconds.
	 */
	void connect(String host, int port) throws IOException {
		SocketAddress address = new InetSocketAddress(host, port);
		
		if (socket != null && socket.isConnected()) {
			socket.close();
		}
		
		socket	= new Socket();
		socket.setReuseAddress(reuseAddress);
		socket.setTcpNoDelay(tcpNodelay);
		socket.setSoLinger(true, lingerTimeOutSec * 1000);
		socket.setSoTimeout(requestTimeoutSec * 1000);
		socket.connect(address);
	}

	/**
	 * Close errors are swallowed so that cleanup in finally blocks never throws.
	 */
	void disconnect() {
		try {
			if (socket != null) socket.close();
			socket = null;
		} catch (Exception e) {}
	}

	void send(byte data[]) throws IOException {
		socket.getOutputStream().write(data);
		socket.getOutputStream().flush();
	}

	/**
	 * Loops because read may return fewer bytes than asked. End of stream stops the loop and the
	 * shortfall is reported: getting 20 of 32 bytes reports 12. A read that waits past SO_TIMEOUT
	 * throws SocketTimeoutException.
	 */
	void receive(byte buff[], int size) throws IOException, ISEClientException {
		InputStream input 	= socket.getInputStream();
		int			offset	= 0;
		int			count	= 0;
		int			remain	= size;
		
		while (remain > 0) {
			count = input.read(buff, offset, remain);
			if (count == -1) break;
			remain -= count;
			offset += count;
		}
		
		if (remain > 0) throw new ISEClientException("fail to receive all packet bytes(" + remain + ")");
	}
}
