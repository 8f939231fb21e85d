/*
 * Holds the decoded reply to one request. resolveResultHeader takes the elapse time and return
 * code from the reply header. Then either resolveResultBody parses family, name, version and a
 * list of ISEParameter values from a binary body, or setResultXmlBody keeps the body as XML text.
 * Parameters are looked up by index or by name, and printResult and getJson render them. The list
 * is a raw ArrayList whose elements are cast back to ISEParameter on every read.
 */
package com.evrilix.ise.client;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class ISEResult {
	
	private String 		receiveEncodingCharset;
	private int			elapseTime;
	private int			serverRc;
	private String 		family;
	private String 		name;
	private String 		version;
	private ArrayList 	parameter;
	private String		xml;

	public ISEResult() {
		parameter = new ArrayList();
		receiveEncodingCharset = "UTF-8";
	}

	int getElapseTime() { return elapseTime; }
	int getServerRc() { return serverRc; }
	int getParamCount() { return parameter.size(); }

	void clearOption() {
		receiveEncodingCharset = "UTF-8";
	}
	
	/**
	 * A null charset makes resolveResultBody fall back to the platform default; clearOption
	 * restores UTF-8.
	 */
	void setReceiveEncodingCharset(String charset) {
		receiveEncodingCharset = charset;
	}
	
	/**
	 * The offsets are absolute within the 32-byte reply header, which ISENativeClient.receive has
	 * already decoded.
	 */
	void resolveResultHeader(ByteBuffer header) {
		// ELAPSE TIME (INT)
		this.elapseTime = header.getInt(24);
		// SERVER RETURN CODE (INT)
		this.serverRc = header.getInt(28);
	}
	
	void clearParameters() {
		parameter.clear();
	}
	
	void disconnect() {
		this.family = null;
		this.name = null;
		this.version = null;
		this.parameter.clear();
		this.parameter = null;
	}

	ISEParameter getParameter(String name) throws ISEClientException {
		int count = getParamCount();
		ISEParameter one = null;
		for (int i = 0; i < count; i++) {
			one = (ISEParameter)parameter.get(i);
			if (one.getName().equals(name)) return one;
		}
		
		throw new ISEClientException("no parameter named " + name);
	}

	/**
	 * Only the upper bound is checked; a negative index reaches ArrayList.get and throws
	 * IndexOutOfBoundsException instead of ISEClientException.
	 */
	ISEParameter getParameter(int paramNo) throws ISEClientException {
		if (paramNo >= this.parameter.size()) throw new ISEClientException("exceed parameter size");
		return (ISEParameter)this.parameter.get(paramNo);
	}
	
	/**
	 * When names repeat, the first match wins; a missing name throws rather than returning -1.
	 */
	int getParameterNo(String name) throws ISEClientException {
		int count = getParamCount();
		ISEParameter one = null;
		for (int i = 0; i < count; i++) {
			one = (ISEParameter)parameter.get(i);
			if (one.getName().equals(name)) return i;
		}
		
		throw new ISEClientException("no parameter named " + name);
	}
	
	String getParameterType(String name) throws ISEClientException {
		return getParameter(name).getType();
	}
	
	int getElementCount1D(String name) throws ISEClientException {
		return getParameter(name).getElementCount();
	}

	int[] getElementCount2D(String name) throws ISEClientException {
		return getParameter(name).getElementCount2D();
	}
	
	int[][] getElementCount3D(String name) throws ISEClientException {
		return getParameter(name).getElementCount3D();
	}
	
	String getXml() {
		return xml;
	}

	/**
	 * Walks the body with a running offset. Each string is read at the length
	 * ISEByteStream.getStringBytesLength reports, then skipped plus one more byte, so family "FAM"
	 * moves offset from 0 to 4. The count is read at an aligned offset, and each
	 * ISEParameter.setParameter returns the offset where the next parameter starts.
	 */
	void resolveResultBody(byte body[]) throws UnsupportedEncodingException, ISEClientException {
		ByteBuffer 	bodyBuff = ByteBuffer.wrap(body);
		String		charset = (receiveEncodingCharset == null ? Charset.defaultCharset().name() : receiveEncodingCharset);
		
		int 		offset = 0;
		int 		strlen = 0;
		int 		paramCount = 0;
		
		/* 1 */	strlen = ISEByteStream.getStringBytesLength(bodyBuff, offset);
				this.family = new String(body, offset, strlen, charset);
				offset += (strlen + 1);
				
		/* 2 */	strlen = ISEByteStream.getStringBytesLength(bodyBuff, offset);
				this.name = new String(body, offset, strlen, charset);
				offset += (strlen + 1);
				
		/* 3 */	strlen = ISEByteStream.getStringBytesLength(bodyBuff, offset);
				this.version = new String(body, offset, strlen, charset);
				offset += (strlen + 1);
				
		// align
		offset = ISEByteStream.get8ByteAlignOffset(offset);
				
		/* 4 */	paramCount = bodyBuff.getInt(offset);
				offset += 4;  // skip param count (4 byte)

		// align
		offset = ISEByteStream.get8ByteAlignOffset(offset);
		
		// Replaces the list instead of clearing it, and clears xml so that printResult takes the
		// parameter branch.
		this.parameter = new ArrayList(paramCount);
		this.xml = null;
		ISEParameter one = null;
		
		for (int i = 0; i < paramCount; i++) {
			
			one = new ISEParameter();
			offset = one.setParameter(bodyBuff, body, offset, charset);
			parameter.add(one);
		}
	}
	
	/**
	 * Decodes as UTF-8 whatever receiveEncodingCharset holds, and empties the parameter list so
	 * lookups fail instead of returning values from an earlier reply.
	 */
	void setResultXmlBody(byte body[]) throws UnsupportedEncodingException {
		xml = new String(body, "utf-8");
		parameter.clear();
	}
	
	void printResult(PrintStream out) {
		if (xml != null && !xml.isEmpty()) {
			out.println("==[ ISE Function Result ]=======================================================");
			out.println(xml);
			out.println("-------------------------------------------------------------------------------");
		} else {
			int count = getParamCount();
			out.println("==[ ISE Function Result ]=======================================================");
			out.println("FAMILY      " + family);
			out.println("NAME        " + name);
			out.println("PARAM COUNT " + count);
			out.println("-------------------------------------------------------------------------------");
			for (int i = 0; i < count; i++) {
				out.println("PARAM [" + i + "]");
				((ISEParameter)(parameter.get(i))).printParameter(out);
			}
		}
	}

	/**
	 * Each parameter is followed by a comma and a newline. deleteCharAt(length - 2) drops the last
	 * comma but keeps the newline, so "{A,\nB,\n" becomes "{A,\nB\n}". Any exception replaces the
	 * whole output with an ERROR object.
	 */
	String getJson() {
		StringBuffer out = new StringBuffer();
		int count = getParamCount();

		try {
			out.append('{');
			for (int i = 0; i < count; i++) {
				((ISEParameter)(parameter.get(i))).writeJson(out);
				out.append(',').append('\n');
			}
			if (count > 0) {
				out.deleteCharAt(out.length() - 2);
			}
			out.append('}');
		} catch (Exception e) {
			out.delete(0, out.length());
			out.append("{\"ERROR\":\"").append(ISEUtil.convertToJson(e.toString())).append("\"}");
		}
		return out.toString();
	}
	
	/**
	 * A name with no parameter makes getParameter throw, so the whole output becomes the ERROR
	 * object instead of that name being skipped; an empty array yields "{}".
	 */
	String getJson(String names[]) {
		StringBuffer out = new StringBuffer();
		ISEParameter one = null;

		try {
			out.append('{');
			for (int i = 0; i < names.length; i++) {
				one = getParameter(names[i]);
				if (one != null) {
					one.writeJson(out);
					out.append(',');
				}
			}
			if (names.length > 0) out.deleteCharAt(out.length() - 1);
			
			out.append('}');
		} catch (Exception e) {
			out.delete(0, out.length());
			out.append("{\"ERROR\":\"").append(ISEUtil.convertToJson(e.toString())).append("\"}");
		}

		return out.toString();
	}
}
