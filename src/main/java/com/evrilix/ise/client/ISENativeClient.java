/*
 * Builds and runs one remote function call over TCP. The setters and putParam overloads fill an
 * ISEFunctionCall. submit() puts a 72-byte header in front of it and sends it, and receive() reads
 * the 32-byte reply header and body into an ISEResult, which the getters then read. In both
 * directions, header bytes from offset 8 onward and the whole body are XORed with a cycling
 * 16-byte key. submit() must run before receive(), because submit leaves the socket open and
 * receive always closes it. Call, result and socket are single fields reused for every request.
 */
package com.evrilix.ise.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

final public class ISENativeClient {

	static public final String OPTION_TIMEOUT_RECEIVE	= "TIMEOUT_RECEIVE";
	static public final String OPTION_TIMEOUT_LINGER	= "TIMEOUT_LINGER";
	static public final String OPTION_REUSE_ADDRESS		= "REUSE_ADDRESS";
	static public final String OPTION_TCP_NODELAY		= "TCP_NODELAY";
	static public final String OPTION_UPE_TYPE			= "UPE_TYPE";
	static public final String OPTION_VAL_UPE_BIN		= "UPE/BIN";
	static public final String OPTION_VAL_UPE_BIN_XML	= "UPE/BIN/XML";
	
	/**
	 * Mixed into the second header int in both directions, so the receiver can check that the
	 * first int, the packet size, is consistent.
	 */
	final private static int XOR_KEY = 0x718A3CB2;
	
	// encoding key (placeholder)
	final private static byte PACKET_ENCODING_KEY[] = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	// send packet header size
	final private static int SEND_PACKET_HEADER_SIZE = 72;
	// receive packet header size
	final private static int RECEIVE_PACKET_HEADER_SIZE = 32;

	/**
	 * startTime is set at each submit, but endTime only when a receive finishes without error;
	 * getElapseTimeOnClient compares the two.
	 */
	private long			startTime;
	private long			endTime;
	
	private String		 	host;
	private int			 	port;
	private String			accessCode;
	/**
	 * Written into the header; when it equals OPTION_VAL_UPE_BIN_XML, receive keeps the body as
	 * XML text instead of parsing parameters.
	 */
	private String			protocol;
	private String			agent;

	private ISESocket		socket;
	private ISEFunctionCall	call;
	private ISEResult		result;
	
	/**
	 * Unlike the other constructor, this one leaves protocol unset, so submit sends an empty
	 * protocol field and receive parses a binary body unless UPE_TYPE is set.
	 */
	@Deprecated
	public ISENativeClient(String address, String id, String pw) throws ISEClientException {
		String token[] = address.split(":");
		if (token.length != 2) throw new ISEClientException("wrong address format: " + address);
		
		host = token[0].trim();
		port = Integer.parseInt(token[1].trim());
		
		// Both limits count characters, not encoded bytes, like the access-code limit in the other
		// constructor.
		if (id != null && id.length() > 15) throw new ISEClientException("user id is too long");
		if (pw != null && pw.length() > 15) throw new ISEClientException("user password is too long");
		// the header has one credential field, the access code, and the user id goes out in it
		this.accessCode = (id == null ? "" : id);
		
		socket = new ISESocket();
		call = new ISEFunctionCall();
		result = new ISEResult();
		
		clearOption();
	}

	public ISENativeClient(String address, String accessCode) throws ISEClientException {
		// The address must contain exactly one colon: "localhost:9000" gives host "localhost" and
		// port 9000. A bare IPv6 literal splits into too many tokens and is rejected, and a
		// non-numeric port throws NumberFormatException.
		String token[] = address.split(":");
		if (token.length != 2) throw new ISEClientException("wrong address format: " + address);
		
		host 				= token[0].trim();
		port 				= Integer.parseInt(token[1].trim());
		
		if (accessCode != null && accessCode.length() > 15) throw new ISEClientException("access code is too long");
		// A null access code becomes an empty string, so submit always has a value for the header
		// field.
		this.accessCode		= (accessCode == null? "" : accessCode);
		this.protocol		= OPTION_VAL_UPE_BIN;
		
		socket				= new ISESocket();
		call				= new ISEFunctionCall();
		result				= new ISEResult();
		
		clearOption();
	}
	
	/**
	 * Resets the ISESocket defaults (300 s receive timeout, linger 0, TCP_NODELAY off, reuse
	 * address on), sets the result charset to UTF-8, and applies whatever ISEFunctionCall resets;
	 * protocol and agent are left as they are.
	 */
	public void clearOption() {
		socket.clearOption();
		call.clearOption();
		result.clearOption();
	}

	public void setOption(String name, String value) throws ISEClientException {
		
		if (name == null) throw new ISEClientException("empty option name");
		if (value == null) throw new ISEClientException("empty option value");
		
		// Timeouts are whole seconds read with Integer.parseInt, so a value like "5s" throws
		// NumberFormatException. The flags are true only for exactly "1", so "true" switches them
		// off. Socket values take effect at the next connect, because ISESocket applies them only
		// there.
		if (name.equals(OPTION_TIMEOUT_RECEIVE)) {
			socket.setRequestTimeOut(Integer.parseInt(value));
		} else if (name.equals(OPTION_TIMEOUT_LINGER)) {
			socket.setLingerTimeOut(Integer.parseInt(value));
		} else if (name.equals(OPTION_TCP_NODELAY)) {
			socket.setTcpNodelay("1".equals(value));
		} else if (name.equals(OPTION_REUSE_ADDRESS)) {
			socket.setReuseAddress("1".equals(value));
		} else if (name.equals(OPTION_UPE_TYPE)) {
			// Any string is accepted; only OPTION_VAL_UPE_BIN_XML changes how receive handles the
			// body.
			protocol = value;
		} else {
			throw new ISEClientException("unknown option name: " + name);
		}
	}
	
	public void setAgent(String agent) {
		this.agent = agent;
	}
	
	public void setFamily(String family) {
		this.call.setFamily(family);
	}
	
	public void setName(String name) {
		this.call.setName(name);
	}
	
	public void setVersion(String version) {
		this.call.setVersion(version);
	}
	
	/**
	 * Clears both the outgoing parameters and the previous result's parameters, so the same client
	 * can build a fresh call.
	 */
	public void clearParameters() {
		this.call.clearParameters();
		this.result.clearParameters();
	}
	
	public ISEResult getResult() {
		return this.result;
	}
	
	public ISEFunctionCall getCall() {
		return this.call;
	}
	
	public void putParam(String name, char value) throws UnsupportedEncodingException {
		this.call.putParam(name, ""+value);
	}
	
	public void putParam(String name, String value) throws UnsupportedEncodingException {
		this.call.putParam(name, value);
	}
	
	public void putParam(String name, String value[]) throws UnsupportedEncodingException {
		this.call.putParam(name, value);
	}
	
	public void putParam(String name, String value[][]) throws UnsupportedEncodingException {
		this.call.putParam(name, value);
	}
	
	public void putParam(String name, byte value) {
		this.call.putParam(name, value);
	}
	
	public void putParam(String name, byte value[]) {
		this.call.putParam(name, value);
	}
	
	public void putParam(String name, byte value[][]) {
		this.call.putParam(name, value);
	}
	
	public void putParam(String name, byte value[][][]) {
		this.call.putParam(name, value);
	}
	
	public void putParam(String name, int value) {
		this.call.putParam(name, value);
	}
	
	public void putParam(String name, int value[]) {
		this.call.putParam(name, value);
	}
	
	public void putParam(String name, int value[][]) {
		this.call.putParam(name, value);
	}
	
	public void putParam(String name, int value[][][]) {
		this.call.putParam(name, value);
	}
	
	public void putParam(String name, short value) {
		this.call.putParam(name, value);
	}
	
	public void putParam(String name, short value[]) {
		this.call.putParam(name, value);
	}
	
	public void putParam(String name, short value[][]) {
		this.call.putParam(name, value);
	}
	
	public void putParam(String name, short value[][][]) {
		this.call.putParam(name, value);
	}
	
	public void putParam(String name, long value) {
		this.call.putParam(name, value);
	}
	
	public void putParam(String name, long value[]) {
		this.call.putParam(name, value);
	}
	
	public void putParam(String name, long value[][]) {
		this.call.putParam(name, value);
	}
	
	public void putParam(String name, long value[][][]) {
		this.call.putParam(name, value);
	}
	
	public String getServerAddress() {
		return host + ":" + port;
	}

	public int getElapseTimeOnServer() {
		return result.getElapseTime();
	}
	
	/**
	 * Returns -1 until a receive completes after the latest submit, and also when both happen in
	 * the same millisecond, since the end must be strictly later; start 1000 and end 1250 give
	 * 250.
	 */
	public int getElapseTimeOnClient() {
		return (startTime < endTime ? (int)(endTime - startTime) : -1);
	}

	public int getParamCount() {
		return result.getParamCount();
	}
	
	/**
	 * Index lookups go through ISEResult.getParameter, which throws ISEClientException for an
	 * index at or past the parameter count.
	 */
	public String getParamName(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getName();
	}
	
	public int getParamNo(String paramName) throws ISEClientException {
		return result.getParameterNo(paramName);
	}
	
	public String getParamType(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getType();
	}
	
	public String getParamType(String name) throws ISEClientException {
		return result.getParameterType(name);
	}
	
	public int getParamDimension(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getDimension();
	}
	
	public int getParamElementCount(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getElementCount();
	}
	
	/**
	 * Name lookups throw ISEClientException when no result parameter has that name.
	 */
	public int getParamElementCount(String name) throws ISEClientException {
		return result.getElementCount1D(name);
	}
	
	public int[] getParam2DElementCount(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getElementCount2D();
	}
	
	public int[] getParam2DElementCount(String name) throws ISEClientException {
		return result.getElementCount2D(name);
	}

	public int[][] getParam3DElementCount(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getElementCount3D();
	}
	
	public int[][] getParam3DElementCount(String name) throws ISEClientException {
		return result.getElementCount3D(name);
	}

	public char getCharParam(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getValueChar();
	}
	
	public String getStringParam(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getValueString();
	}
	
	public String[] getStringParam1D(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getValueString1D();
	}
	
	public String[][] getStringParam2D(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getValueString2D();
	}
	
	public byte getByteParam(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getValueByte();
	}
	
	public byte[] getByteParam1D(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getValueByte1D();
	}
	
	public byte[][] getByteParam2D(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getValueByte2D();
	}
	
	public byte[][][] getByteParam3D(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getValueByte3D();
	}
	
	public short getShortParam(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getValueShort();
	}
	
	public short[] getShortParam1D(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getValueShort1D();
	}
	
	public short[][] getShortParam2D(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getValueShort2D();
	}
	
	public short[][][] getShortParam3D(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getValueShort3D();
	}
	
	public int getIntParam(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getValueInt();
	}
	
	public int[] getIntParam1D(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getValueInt1D();
	}
	
	public int[][] getIntParam2D(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getValueInt2D();
	}
	
	public int[][][] getIntParam3D(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getValueInt3D();
	}
	
	public long getLongParam(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getValueLong();
	}
	
	public long[] getLongParam1D(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getValueLong1D();
	}
	
	public long[][] getLongParam2D(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getValueLong2D();
	}
	
	public long[][][] getLongParam3D(int paramNo) throws ISEClientException {
		return result.getParameter(paramNo).getValueLong3D();
	}
	
	public String getXmlResponse() {
		return result.getXml();
	}
	
	/**
	 * Sends the current call and leaves the socket open for receive. If an ISEClientException or
	 * IOException occurs, the socket is closed and the exception is rethrown.
	 */
	public void submit() throws ISEClientException, IOException {
		/**
		 * HEADER DESC
		 * 1. 4   BYTE - packet size (INT)
		 * 2. 4   BYTE - XOR packet size (INT)
		 * 3. 16  BYTE - client ip (STRING)
		 * 4. 16  BYTE - access code (STRING)
		 * 5. 16  BYTE - protocol (STRING)
		 * 6. 16  BYTE - agent (STRING)
		 */
		
		startTime = System.currentTimeMillis();
		
		byte packet[] = call.getPacketBytes();						// packet bytes
		// The total includes the header, 4 + 4 + 4 x 16 = 72 bytes; a 100-byte body gives 172, and
		// the second field carries 172 ^ XOR_KEY.
		int packetSize = packet.length + SEND_PACKET_HEADER_SIZE;	// total packet size
		ByteArrayOutputStream baos = new ByteArrayOutputStream(packetSize); // packet header buffer
		
		byte header[] = null;
		int encHeaderSize = XOR_KEY ^ packetSize;
		
		// Null fields become empty strings so that none of the header writes below receives null.
		if (agent == null)      agent = "";
		if (accessCode == null) accessCode = "";
		if (protocol == null)   protocol = "";
		
		// Connecting comes first because the client IP field is read from the local address of the
		// connected socket.
		try {
			
			// CONNECT SOCKET
			socket.connect(host, port);
			
			/* 1 */	ISEByteStream.write(baos, packetSize);	// packet size
			/* 2 */	ISEByteStream.write(baos, encHeaderSize);		// XOR packet size
			/* 3 */ ISEByteStream.write(baos, socket.getClientIP(), 16);	// client ip
			/* 4 */	ISEByteStream.write(baos, accessCode, 16);		// access code
			/* 5 */	ISEByteStream.write(baos, protocol, 16);		// protocol
			/* 6 */	ISEByteStream.write(baos, agent, 16);			// agent
			
			// ENCODE HEADER (FROM BYTE 8) + BODY
			header = baos.toByteArray();
			// The two size ints stay unencoded so the server can read the length first. Every byte
			// from 8 on is XORed, and the key index restarts at 0 for both the header and the
			// body.
			encodePacket(header, 8);
			encodePacket(packet, 0);
			
			// SEND PACKET
			socket.send(header);
			// The header goes out before the body as two separate writes, each flushed by
			// ISESocket.send.
			socket.send(packet);
		} catch (ISEClientException ce) {
			socket.disconnect();
			throw ce;
		} catch (IOException ie) {
			socket.disconnect();
			throw ie;
		}
	}
	
	/**
	 * Reads one reply on the socket that submit opened and closes it in the finally block, even on
	 * success, so every request needs a new submit.
	 */
	public void receive() throws IOException, ISEClientException, ISEServerException {
		try {
			byte header[] = new byte[RECEIVE_PACKET_HEADER_SIZE];
			byte body[] = null;
			ByteBuffer buff = ByteBuffer.wrap(header);
			int size = 0;
			int encHeaderSize = 0;
			
			socket.receive(header, RECEIVE_PACKET_HEADER_SIZE);
			
			// The first int must equal the second XORed with XOR_KEY, or the reply is rejected.
			// The size includes the 32-byte header, so 132 leaves a 100-byte body and any value
			// under 32 is rejected.
			size = buff.getInt(0);				// packet size
			encHeaderSize = buff.getInt(4);		// XOR packet size
			encHeaderSize = encHeaderSize ^ XOR_KEY;
			
			if (size != encHeaderSize) throw new ISEClientException("incompatible server response (" + size + "," + encHeaderSize + "," + XOR_KEY + ")");
			if (size < RECEIVE_PACKET_HEADER_SIZE) throw new ISEClientException("invalid server response size (" + size + ")");
			
			// alloc packet bytes memory: packet size - HEADER SIZE (32)
			size = size - RECEIVE_PACKET_HEADER_SIZE;
			body = new byte[size];
			
			// get packet bytes
			socket.receive(body, size);
			
			// decode packet
			decodePacket(header, 8);
			// The header must be decoded before resolveResultHeader reads the elapse time at
			// offset 24 and the return code at 28, since both lie in the XORed range; buff wraps
			// the same array, so it sees the decoded bytes.
			decodePacket(body, 0);
			
			// resolve result header
			result.resolveResultHeader(buff);
			
			// A nonzero return code turns the body into the error text. The text runs to the
			// length ISEByteStream.getStringBytesLength reports from offset 0 and is decoded with
			// the platform default charset.
			if (result.getServerRc() != 0) {
				throw new ISEServerException(new String(body, 0, ISEByteStream.getStringBytesLength(body, 0)));
			} else {
				if (OPTION_VAL_UPE_BIN_XML.equals(protocol)) {
					result.setResultXmlBody(body);
				} else {
					result.resolveResultBody(body);
				}
			}
			
			// endTime is set only on success, so after a failed receive getElapseTimeOnClient
			// returns -1.
			endTime = System.currentTimeMillis();
		} finally {
			socket.disconnect();
		}
	}

	/**
	 * XORs each byte from offset to the end with PACKET_ENCODING_KEY, starting at key index 0 and
	 * wrapping every 16 bytes; with offset 8, header bytes 8 and 24 both use key byte 0. Applying
	 * it twice restores the input, which is why decodePacket simply calls it.
	 */
	private void encodePacket(byte buff[], int offset) {
		for (int i = offset, j = 0; i < buff.length; i++, j++) {
			if (j >= PACKET_ENCODING_KEY.length) j = 0;
			buff[i] = (byte)(buff[i] ^ PACKET_ENCODING_KEY[j]);
		}
	}

	private void decodePacket(byte buff[], int offset) {
		encodePacket(buff, offset);
	}

	/**
	 * Closes the socket, releases call and result, then nulls the fields, so any later method that
	 * uses them throws NullPointerException; create a new client instead.
	 */
	public void disconnect() {
		this.socket.disconnect();
		this.call.disconnect();
		this.result.disconnect();

		this.host = null;
		this.socket = null;
		this.call = null;
		this.result = null;
	}

	public void printFunctionCall(PrintStream out) {
		this.call.printCall(out);
	}
	
	public void printFunctionResult(PrintStream out) {
		this.result.printResult(out);
	}

	public String getJSON() {
		return this.result.getJson();
	}
	
	public String getJSON(String names[]) {
		return this.result.getJson(names);
	}
	
	/**
	 * Prints the settings, both timings and the call, and prints the result only when the client
	 * timing is not -1, that is, after a completed receive.
	 */
	public void printFunction(PrintStream out) {
		out.println("==[ Function Information ]=====================================================");
		out.println("TIMEOUT_RECEIVE : " + this.socket.getRequestTimeout() + " (sec)");
		out.println("TIMEOUT_LINGER  : " + this.socket.getLingerTimeout() + " (sec)");
		out.println("TCP_NODELAY     : " + this.socket.getTcpNodelay());
		out.println("REUSE_ADDRESS   : " + this.socket.getReuseAddress());
		out.println("SERVER  ADDR    : " + this.host + ":" + this.port);
		out.println("AGENT           : " + this.agent);
		out.println("ELAPSE(SERVER)  : " + ISEUtil.convertMillisecondToFormedString(getElapseTimeOnServer()) + " (" + getElapseTimeOnServer() + " ms)");
		out.println("ELAPSE(CLIENT)  : " + ISEUtil.convertMillisecondToFormedString(getElapseTimeOnClient()) + " (" + getElapseTimeOnClient() + " ms)");
		out.println("-------------------------------------------------------------------------------");
		out.println();
		
		this.call.printCall(out);
		
		out.println();
		
		if (getElapseTimeOnClient() >= 0) this.result.printResult(out);
	}
}
