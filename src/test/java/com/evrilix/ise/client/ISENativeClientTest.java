package com.evrilix.ise.client;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evrilix.ise.stub.ISEServerStub;

public class ISENativeClientTest {

	private ISEServerStub stub;
	private String address;

	@Before
	public void startStub() throws Exception {
		stub = new ISEServerStub(0);
		stub.start();
		address = "127.0.0.1:" + stub.getPort();
	}

	@After
	public void stopStub() throws Exception {
		stub.close();
	}

	private ISENativeClient echoClient() throws Exception {
		return echoClient(address);
	}

	private static ISENativeClient echoClient(String address) throws Exception {
		ISENativeClient client = new ISENativeClient(address, "TEST");
		client.setFamily("fam");
		client.setName("echo");
		client.setVersion("2");
		return client;
	}

	@Test
	public void echoRoundTripOfEveryTypeAndDimension() throws Exception {
		ISENativeClient client = echoClient();
		client.putParam("s", "h\u00e9llo");
		client.putParam("c", 'x');
		client.putParam("s1", new String[] {"a", "bc"});
		client.putParam("s2", new String[][] {{"a"}, {"bb", "ccc"}});
		client.putParam("b", (byte) -1);
		client.putParam("b1", new byte[] {1, 2, 3});
		client.putParam("b2", new byte[][] {{1}, {2, 3}});
		client.putParam("b3", new byte[][][] {{{1, 2}}, {{3}, {}}});
		client.putParam("h", (short) -300);
		client.putParam("h1", new short[] {1, 2});
		client.putParam("h2", new short[][] {{1}, {2, 3}});
		client.putParam("h3", new short[][][] {{{1, 2}}, {{3}, {}}});
		client.putParam("i", 70000);
		client.putParam("i1", new int[] {1, 2});
		client.putParam("i2", new int[][] {{1}, {2, 3}});
		client.putParam("i3", new int[][][] {{{1, 2}}, {{3}, {}}});
		client.putParam("l", 1L << 40);
		client.putParam("l1", new long[] {1, 2});
		client.putParam("l2", new long[][] {{1}, {2, 3}});
		client.putParam("l3", new long[][][] {{{1, 2}}, {{3}, {}}});
		client.submit();
		client.receive();

		assertEquals(20, client.getParamCount());
		assertEquals("h\u00e9llo", client.getStringParam(0));
		assertEquals(6, client.getParamElementCount("s"));
		assertEquals('x', client.getCharParam(1));
		assertArrayEquals(new String[] {"a", "bc"}, client.getStringParam1D(2));
		assertArrayEquals(new int[] {1, 2}, client.getParam2DElementCount("s1"));
		assertArrayEquals(new String[][] {{"a"}, {"bb", "ccc"}}, client.getStringParam2D(3));
		assertArrayEquals(new int[][] {{1}, {2, 3}}, client.getParam3DElementCount("s2"));
		assertEquals(3, client.getParamDimension(3));

		assertEquals(-1, client.getByteParam(client.getParamNo("b")));
		assertArrayEquals(new byte[] {1, 2, 3}, client.getByteParam1D(5));
		assertArrayEquals(new byte[][] {{1}, {2, 3}}, client.getByteParam2D(6));
		assertArrayEquals(new byte[][][] {{{1, 2}}, {{3}, {}}}, client.getByteParam3D(7));
		assertEquals(-300, client.getShortParam(8));
		assertArrayEquals(new short[] {1, 2}, client.getShortParam1D(9));
		assertArrayEquals(new short[][] {{1}, {2, 3}}, client.getShortParam2D(10));
		assertArrayEquals(new short[][][] {{{1, 2}}, {{3}, {}}}, client.getShortParam3D(11));
		assertEquals(70000, client.getIntParam(12));
		assertArrayEquals(new int[] {1, 2}, client.getIntParam1D(13));
		assertArrayEquals(new int[][] {{1}, {2, 3}}, client.getIntParam2D(14));
		assertArrayEquals(new int[][][] {{{1, 2}}, {{3}, {}}}, client.getIntParam3D(15));
		assertEquals(1L << 40, client.getLongParam(16));
		assertArrayEquals(new long[] {1, 2}, client.getLongParam1D(17));
		assertArrayEquals(new long[][] {{1}, {2, 3}}, client.getLongParam2D(18));
		assertArrayEquals(new long[][][] {{{1, 2}}, {{3}, {}}}, client.getLongParam3D(19));

		assertEquals("INT64", client.getParamType("l3"));
		assertEquals("BYTE", client.getParamType(4));
		assertEquals("i2", client.getParamName(14));
		assertEquals(2, client.getParamElementCount(19));
		assertArrayEquals(new int[] {1, 2}, client.getParam2DElementCount(19));
		assertArrayEquals(new int[][] {{2}, {1, 0}}, client.getParam3DElementCount(19));
	}

	@Test
	public void xmlResponseDescribesTheCall() throws Exception {
		ISENativeClient client = echoClient();
		client.setOption(ISENativeClient.OPTION_UPE_TYPE, ISENativeClient.OPTION_VAL_UPE_BIN_XML);
		client.putParam("a", 1);
		client.putParam("b", "x");
		client.submit();
		client.receive();
		String xml = "<result family=\"fam\" name=\"echo\" version=\"2\" params=\"2\"/>";
		assertEquals(xml, client.getXmlResponse());
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		client.printFunctionResult(new PrintStream(printed, true));
		assertTrue(printed.toString(), printed.toString().contains("=\n" + xml + "\n-"));

		// a binary reply after it leaves no XML of the earlier call behind
		client.setOption(ISENativeClient.OPTION_UPE_TYPE, ISENativeClient.OPTION_VAL_UPE_BIN);
		client.submit();
		client.receive();
		assertNull(client.getXmlResponse());
		printed.reset();
		client.printFunctionResult(new PrintStream(printed, true));
		assertTrue(printed.toString(), printed.toString().contains("PARAM COUNT 2\n"));

		// nor does an XML reply leave the parameters of that binary call
		client.setOption(ISENativeClient.OPTION_UPE_TYPE, ISENativeClient.OPTION_VAL_UPE_BIN_XML);
		client.submit();
		client.receive();
		assertEquals(0, client.getParamCount());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void deprecatedConstructorCallsWithTheEmptyProtocol() throws Exception {
		ISENativeClient client = new ISENativeClient(address, "user", "password");
		client.setName("echo");
		client.putParam("i", 5);
		client.submit();
		client.receive();
		assertEquals(5, client.getIntParam(0));

		// the user id goes out as the access code; an empty result body is 16 zero bytes
		client = new ISENativeClient(brokenServer(reply(48, 48, new byte[16])), "user", "password");
		client.setName("echo");
		client.submit();
		client.receive();
		assertEquals("user\0", new String(request, 20, 5, "utf-8"));
	}

	@Test
	public void unknownFunctionIsAServerError() throws Exception {
		ISENativeClient client = echoClient();
		client.setName("nope");
		client.submit();
		try {
			client.receive();
			fail();
		} catch (ISEServerException e) {
			assertEquals("unknown function: nope", e.getMessage());
		}
	}

	@Test
	public void jsonOfAllAndOfNamedParameters() throws Exception {
		ISENativeClient client = echoClient();
		client.putParam("s", "a\"b\\c\nd\u0001");
		client.putParam("one", new int[] {7});
		client.putParam("none", new long[0]);
		client.putParam("m", new short[][] {{1, 2}, {}});
		client.putParam("t", new String[][] {{"x"}, {}});
		client.submit();
		client.receive();

		assertEquals("{\"s\":\"a\\\"b\\\\c\\nd\\u0001\",\n\"one\":7,\n\"none\":[],\n\"m\":[[1,2],[]],\n\"t\":[[\"x\"],[]]\n}",
				client.getJSON());
		assertEquals("{\"m\":[[1,2],[]],\"one\":7}", client.getJSON(new String[] {"m", "one"}));
		String error = client.getJSON(new String[] {"one", "missing"});
		assertTrue(error, error.startsWith("{\"ERROR\":\"") && error.contains("no parameter named missing"));

		// a scalar set by a single-value setValue is stored boxed, and is written as a bare number too
		ISEParameter scalar = new ISEParameter();
		scalar.setValue("h", (short) -5);
		StringBuffer json = new StringBuffer();
		scalar.writeJson(json);
		assertEquals("\"h\":-5", json.toString());
	}

	@Test
	public void printedCallAndResult() throws Exception {
		ISENativeClient client = echoClient();
		client.putParam("s", "hi");
		client.putParam("i", new int[][] {{1, 2}, {3}});

		client.setOption(ISENativeClient.OPTION_TIMEOUT_RECEIVE, "5");
		client.setOption(ISENativeClient.OPTION_TIMEOUT_LINGER, "1");
		client.setOption(ISENativeClient.OPTION_TCP_NODELAY, "1");
		client.setOption(ISENativeClient.OPTION_REUSE_ADDRESS, "0");
		ByteArrayOutputStream before = new ByteArrayOutputStream();
		client.printFunction(new PrintStream(before, true));
		assertTrue(before.toString(), before.toString().contains("TIMEOUT_RECEIVE : 5 (sec)\nTIMEOUT_LINGER  : 1 (sec)\n"
				+ "TCP_NODELAY     : 1\nREUSE_ADDRESS   : 0\nSERVER  ADDR    : " + address + "\n"));
		assertTrue(before.toString(), before.toString().contains("ELAPSE(SERVER)  : 00:00:00.000 (0 ms)\n"
				+ "ELAPSE(CLIENT)  : - (-1 ms)\n"));
		assertFalse(before.toString().contains("ISE Function Result"));

		client.submit();
		client.receive();
		ByteArrayOutputStream call = new ByteArrayOutputStream();
		client.printFunctionCall(new PrintStream(call, true));
		String line = "-------------------------------------------------------------------------------\n";
		String params = "PARAM [0]\nNAME : s (type=CHAR, dim=1, count=2)\nVALUE: hi\n" + line
				+ "PARAM [1]\nNAME : i (type=INT32, dim=2, count=2)\nVALUE: \n  [0] 1,2\n  [1] 3\n" + line;
		assertEquals("==[ Function Call ]============================================================\n"
				+ "FAMILY      : fam\nNAME        : echo\nVERSION     : 2\nPARAM COUNT : 2\n" + line + params,
				call.toString());

		ByteArrayOutputStream result = new ByteArrayOutputStream();
		client.printFunctionResult(new PrintStream(result, true));
		assertEquals("==[ ISE Function Result ]=======================================================\n"
				+ "FAMILY      fam\nNAME        echo\nPARAM COUNT 2\n" + line + params, result.toString());
	}

	@Test
	public void resultAccessErrors() throws Exception {
		ISENativeClient client = echoClient();
		client.putParam("s", "ab");
		client.putParam("i", new int[] {1, 2});
		client.submit();
		client.receive();

		String[] expected = {"value length is not 1", "wrong param type INT32", "wrong param dimension 1",
				"wrong element count 2", "current dimension is 1", "no parameter named x", "exceed parameter size"};
		for (int i = 0; i < expected.length; i++) {
			try {
				switch (i) {
				case 0: client.getCharParam(0); break;
				case 1: client.getLongParam1D(1); break;
				case 2: client.getIntParam2D(1); break;
				case 3: client.getIntParam(1); break;
				case 4: client.getParam2DElementCount("i"); break;
				case 5: client.getParamNo("x"); break;
				default: client.getParamType(2); break;
				}
				fail(expected[i]);
			} catch (ISEClientException e) {
				assertEquals(expected[i], e.getMessage());
			}
		}

		ISENativeClient unnamed = new ISENativeClient(address, "TEST");
		try {
			unnamed.submit();
			fail();
		} catch (ISEClientException e) {
			assertEquals("function name not specified", e.getMessage());
		}
	}

	@Test
	public void optionsAndAddressAreChecked() throws Exception {
		ISENativeClient client = echoClient();
		String[][] options = {{"NO_SUCH_OPTION", "1", "unknown option name: NO_SUCH_OPTION"},
				{ISENativeClient.OPTION_TCP_NODELAY, null, "empty option value"}};
		for (String[] option : options) {
			try {
				client.setOption(option[0], option[1]);
				fail(option[2]);
			} catch (ISEClientException e) {
				assertEquals(option[2], e.getMessage());
			}
		}
		try {
			new ISENativeClient("127.0.0.1", "TEST");
			fail();
		} catch (ISEClientException e) {
			assertEquals("wrong address format: 127.0.0.1", e.getMessage());
		}
		try {
			new ISENativeClient(address, "0123456789abcdef");
			fail();
		} catch (ISEClientException e) {
			assertEquals("access code is too long", e.getMessage());
		}
	}

	/**
	 * the request that brokenServer read last, less its first 4 bytes (the packet size).
	 */
	static volatile byte[] request;

	/**
	 * serves one connection: reads the request, then writes reply as it is.
	 */
	static String brokenServer(final byte[] reply) throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					byte[] read = new byte[in.readInt() - 4];
					in.readFully(read);
					request = read;
					socket.getOutputStream().write(reply);
					socket.shutdownOutput();
					in.read();
					server.close();
				} catch (Exception e) {
				}
			}
		}.start();
		return "127.0.0.1:" + server.getLocalPort();
	}

	/**
	 * a reply of the given size fields and result code 0, followed by body.
	 */
	static byte[] reply(int size, int xorSize, byte[] body) {
		ByteBuffer buff = ByteBuffer.allocate(32 + body.length).putInt(size).putInt(xorSize ^ 0x718A3CB2);
		buff.position(32);
		return buff.put(body).array();
	}

	@Test
	public void brokenRepliesAreClientErrors() throws Exception {
		// family "f", name "echo", no version, 1 parameter: "p" INT32 of dimension 1 with count -1
		ByteBuffer negative = ByteBuffer.allocate(40).put("f\0echo\0\0".getBytes("utf-8"));
		negative.putInt(8, 1).position(16);
		negative.put("p\0INT32\0".getBytes("utf-8")).putInt(1).putInt(1).putInt(-1);
		byte[][] replies = {reply(40, 41, new byte[8]), reply(132, 132, new byte[10]), reply(72, 72, negative.array())};
		String[] messages = {"incompatible server response (40,41,", "fail to receive all packet bytes(90)",
				"invalid element count -1"};
		for (int i = 0; i < replies.length; i++) {
			ISENativeClient client = echoClient(brokenServer(replies[i]));
			client.submit();
			try {
				client.receive();
				fail(messages[i]);
			} catch (ISEClientException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith(messages[i]));
			}
		}
	}
}
