package com.evrilix.ise.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * client class의 메인 class.
 */
public class ISEClient
{
	/**
	 * 서버로 전송시  socket receive timeout.
	 * 	받는쪽에서 connection이 abnormal close되는 것을 방지하기 위해서이다.
	 */
	public static final String OPTION_TIMEOUT_RECEIVE = "TIMEOUT_RECEIVE";
	/**
	 * disconnect시 socket close후 linger timeout.
	 */
	public static final String OPTION_TIMEOUT_LINGER = "TIMEOUT_LINGER";
	/**
	 * REUSE_ADDRESS option 옵션에 사용되는 이름.
	 */
	public static final String OPTION_REUSE_ADDRESS = "REUSE_ADDRESS";
	/**
	 * TCP_NODELAY option 옵션에 사용되는 이름.
	 */
	public static final String OPTION_TCP_NODELAY = "TCP_NODELAY";

	/**
	 * protocol 명 string.
	 */
	private final static String PROTOCOL = "UPE/XML";
	/**
	 * send시 header의 length에 적용하는 xor key.
	 */
	private final static int XOR_KEY = 0x718A3CB2;

	/**
	 * packet encoding key
	 */
	private final static byte[] PACKET_ENCODING_KEY = {	0x00, 0x00, 0x00, 0x00,
 		0x00, 0x00, 0x00, 0x00,
 		0x00, 0x00, 0x00, 0x00,
 		0x00, 0x00, 0x00, 0x00};

	/**
	 * send시 header size, protocol define.
	 */
	private final static int SEND_PACKET_HEADER_SIZE = 72;
	/**
	 * receive시 header size, protocol define.
	 */
	private final static int RECEIVE_PACKET_HEADER_SIZE = 32;

	/**
	 * ISE server host ip address string.
	 */
	private String host;
	/**
	 * ISE server port number.
	 */
	private int port;
	/**
	 * destination function 처리를 위해 얻은 access code.
	 */
	private String accessCode;

	/**
	 * socket object.
	 */
	private ISESocket socket;
	/**
	 * submit 시작 시간.
	 */
	private long clientStart;
	/**
	 * receive 종료 시간.
	 */
	private long clientEnd;
	/**
	 * 서버에서 function파싱 및 수행에 걸린시간.
	 */
	private int serverElapse;
	/**
	 * 서버에서 처리 완료 후 반환된 result code.
	 */
	private int serverResultCode;

	/**
	 * base constructor.
	 */
	public ISEClient()
	{
		socket = new ISESocket();
	}

	/**
	 * 주소 및 함수 access를 위해 발급받은 access code를 설정한다.
	 *
	 * @param address 서버 ip address, "10.1.1.1:7160" 형태.
	 * @param accessCode 처리를 요청할 함수 group의 access code.
	 * @throws ISEClientException
	 */
	public ISEClient(String address, String accessCode)
			throws ISEClientException
	{
		setHostAndPort(address);
		this.accessCode = accessCode;
		socket = new ISESocket();
	}

	/**
	 * set server address.
	 *
	 * @param address
	 * @throws ISEClientException
	 */
	public void setAddress(String address) throws ISEClientException
	{
		setHostAndPort(address);
	}

	/**
	 * access code.
	 *
	 * @param accessCode
	 */
	public void setAccessCode(String accessCode)
	{
		this.accessCode = accessCode;
	}

	/**
	 * set host ip address and port number
	 *
	 * @param address
	 * @throws ISEClientException
	 */
	private void setHostAndPort(String address) throws ISEClientException
	{
		String[] token = address.split(":");
		if (token.length != 2)
			throw new ISEClientException(
					"wrong address format. host:port");

		try
		{
			host = token[0];

			this.port = Integer.parseInt(token[1]);
			return;
		}
		catch (NumberFormatException e)
		{
			throw new ISEClientException(
					"unexpected port value: " + token[1]);
		}

	}

	/**
	 * 소켓 옵션을 다룸.
	 *
	 * @param name
	 * @param value
	 * @throws ISEClientException
	 */
	public void setOption(String name, String value)
			throws ISEClientException
	{
		ISESocketOption option = ISESocketOption.parse(name);
		if (option == null)
			throw new ISEClientException("unknown option name: " + name);

		switch (option)
		{
		case REUSE_ADDRESS:
			socket.setReuseAddress("1".equals(value));
			break;
		case TCP_NODELAY:
			socket.setTcpNodelay("1".equals(value));
			break;
		case TIMEOUT_LINGER:
			socket.setLingerTimeOut(Integer.parseInt(value));
			break;
		case TIMEOUT_RECEIVE:
			socket.setRequestTimeOut(Integer.parseInt(value));
			break;
		default:
			break;
		}
	}

	/**
	 * client에 대해 trasmition elapse time millisec을 반환한다.
	 *
	 * @return
	 */
	public int getClientElapseTimeMillis()
	{
		return (int) (clientEnd - clientStart);
	}

	/**
	 * server elapse time seconds.
	 *
	 * @return
	 */
	public int getServerElapseTimeSeconds()
	{
		return serverElapse;
	}

	/**
	 * xml형태로 commit.
	 *
	 * @param body
	 * @throws ISEClientException
	 * @throws IOException
	 */
	private void submit(byte[] body) throws ISEClientException,
			IOException
	{
		int bytesSize = SEND_PACKET_HEADER_SIZE + body.length;// get packet size
		// bytes..
		ByteArrayOutputStream headerout = new ByteArrayOutputStream(
				bytesSize);
		byte[] header = null;

		int encHeaderSize = bytesSize ^ XOR_KEY;

		clientStart = System.currentTimeMillis();
		socket.connect(host, port);

		ISEByteStream.write(headerout, bytesSize);
		ISEByteStream.write(headerout, encHeaderSize);
		ISEByteStream.write(headerout, socket.getClientIP(), 16);
		ISEByteStream.write(headerout, accessCode, 16);
		ISEByteStream.write(headerout, PROTOCOL, 16);
		ISEByteStream.padding(headerout, 16);

		header = headerout.toByteArray();

		encodePacket(header, 8); 
		encodePacket(body, 0);

		socket.send(header);
		socket.send(body);
	}

	/**
	 * submit xml formated utf-8 string.
	 *
	 * @param xml
	 * @throws ISEClientException
	 * @throws IOException
	 */
	public void submit(String xml) throws ISEClientException, IOException
	{
		submit(xml.getBytes("utf-8"));
	}

	/**
	 * submit xml formated text file.
	 *
	 * @param filePath
	 * @throws IOException
	 * @throws ISEClientException
	 */
	public void submitFile(String filePath) throws IOException,
			ISEClientException
	{
		RandomAccessFile in = new RandomAccessFile(filePath, "r");
		int size = (int) in.length();
		byte[] body = new byte[size];
		in.read(body, 0, size);
		in.close();
		submit(body);
	}

	/**
	 * 함수 처리 결과를 수신하여 return data가 있다면 반환한다.
	 *
	 * @return
	 * @throws ISEClientException
	 * @throws ISEServerException
	 * @throws IOException
	 */
	public String receive() throws ISEClientException, ISEServerException,
			IOException
	{
		try
		{
			byte[] header = new byte[RECEIVE_PACKET_HEADER_SIZE];
			byte[] body = null;
			ByteBuffer buff = ByteBuffer.wrap(header);

			int size = 0;
			int encHeaderSize = 0;
			socket.receive(header,RECEIVE_PACKET_HEADER_SIZE);

			size = buff.getInt(0);
			encHeaderSize = buff.getInt(4);
			encHeaderSize ^= XOR_KEY;

			if (size != encHeaderSize) // uncompatible xml engine response
				throw new ISEClientException(
						"incompatible engine response (" + size + "," + encHeaderSize
						+ "," + XOR_KEY + ")");

			if (size < RECEIVE_PACKET_HEADER_SIZE)
				throw new ISEClientException(
						"incompatible engine response size (" + size + ")");

			size -= RECEIVE_PACKET_HEADER_SIZE;
			body = receiveBody(size);

			decodePacket(header, 8);
			decodePacket(body, 0);
			clientEnd = System.currentTimeMillis();

			serverElapse = buff.getInt(24);
			serverResultCode = buff.getInt(28);

			if (serverResultCode < 0)
				throw new ISEServerException(new String(body, "utf-8"));

			return new String(body, "utf-8");
		}
		finally
		{
			socket.disconnect();
		}
	}

	/**
	 * 지정한 크기의 response body를 수신 데이터에 맞춰 나누어 읽는다.
	 *
	 * @param size
	 * @return
	 * @throws ISEClientException
	 * @throws ISEServerException
	 * @throws IOException
	 */
	private byte[] receiveBody(int size) throws ISEClientException,
			ISEServerException, IOException
	{
		int chunkSize = Math.min(size, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = size;
		while (remaining > 0)
		{
			int n = Math.min(remaining, chunk.length);
			socket.receive(chunk, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * request packet encoding.
	 *
	 * @param buff
	 * @param offset
	 */
	private void encodePacket(byte[] buff, int offset)
	{
		int i, j;

		for(i=offset, j=0; i<buff.length; i++, j++) {
			if (j >= PACKET_ENCODING_KEY.length)
				j = 0;
			buff[i] ^= PACKET_ENCODING_KEY[j];
		}
	}

	/**
	 * response packet decoder.
	 *
	 * @param buff
	 * @param offset
	 */
	private void decodePacket(byte[] buff, int offset)
	{
		// 동일함.
		encodePacket(buff, offset);
	}
}
