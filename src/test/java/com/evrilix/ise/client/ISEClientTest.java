/*
 * Tests ISEClient against an ISEServerStub that each test starts on a free local port and closes
 * afterwards. The stub echoes XML bodies back, so a correct round trip returns the sent text
 * unchanged. The tests cover strings and files, a server-side error, checks on options and
 * addresses, and malformed replies.
 */
package com.evrilix.ise.client;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evrilix.ise.stub.ISEServerStub;

public class ISEClientTest {

	private ISEServerStub stub;
	private ISEClient client;

	@Before
	public void startStub() throws Exception {
		stub = new ISEServerStub(0);
		stub.start();
		client = new ISEClient("127.0.0.1:" + stub.getPort(), "TEST");
	}

	@After
	public void stopStub() throws Exception {
		stub.close();
	}

	@Test
	public void submitStringAndFile() throws Exception {
		// over 8192 bytes, so the reply body is read in more than one chunk
		String xml = "<call><name>h\u00e9llo</name>" + new String(new char[9000]).replace('\0', ' ') + "</call>";
		client.submit(xml);
		assertEquals(xml, client.receive());

		// The stub echoes the file's bytes, so receive should return exactly what was written.
		File file = File.createTempFile("ise", ".xml");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write("<file/>".getBytes("utf-8"));
		out.close();
		client.submitFile(file.getPath());
		assertEquals("<file/>", client.receive());
	}

	@Test
	public void emptyDocumentIsAServerError() throws Exception {
		// The stub answers an empty XML body with result code -1 and the text "empty request",
		// which receive raises as ISEServerException.
		client.submit("");
		try {
			client.receive();
			fail();
		} catch (ISEServerException e) {
			assertEquals("empty request", e.getMessage());
		}
	}

	@Test
	public void optionsAddressAndBrokenReplies() throws Exception {
		try {
			client.setOption("NO_SUCH_OPTION", "1");
			fail();
		} catch (ISEClientException e) {
			assertEquals("unknown option name: NO_SUCH_OPTION", e.getMessage());
		}
		try {
			client.setAddress("127.0.0.1:port");
			fail();
		} catch (ISEClientException e) {
			assertEquals("unexpected port value: port", e.getMessage());
		}

		// The first reply's two size fields disagree (40 vs 41). The second declares 20000 bytes
		// but carries only 32 + 10000.
		byte[][] replies = {ISENativeClientTest.reply(40, 41, new byte[8]),
				ISENativeClientTest.reply(20000, 20000, new byte[10000])};
		String[] messages = {"incompatible engine response (40,41,", "fail to receive all packet bytes(6384)"};
		for (int i = 0; i < replies.length; i++) {
			// Each brokenServer serves one connection only, so every reply needs a new address.
			client.setAddress(ISENativeClientTest.brokenServer(replies[i]));
			client.submit("<x/>");
			try {
				client.receive();
				fail(messages[i]);
			} catch (ISEClientException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith(messages[i]));
			}
		}
	}
}
