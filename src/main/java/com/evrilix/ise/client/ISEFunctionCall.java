package com.evrilix.ise.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * 함수호출관련 정보를 관리하는 클래스 
 * 
 * <pre>
 * call packet layout.
 *      FAMILY          NULL terminated string
 *      NAME            NULL terminated string
 *      VERSION         NULL terminated string
 *      [8byte align]    
 *      PARAM CNT        4byte int
 *      [8byte align]
 *      PARAM            variable
 * </pre>
 */
public class ISEFunctionCall
{

	/**
	 * function family.
	 */
	private String family;

	/**
	 * target function name.
	 */
	private String name;

	/**
	 * function version, optional setting item.
	 */
	private String version;

	/**
	 * parameter list.
	 */
	private ArrayList parameter = new ArrayList();
	/**
	 * send string encoding.
	 */
	private String sendEncodingCharset = "UTF-8";

	/**
	 * get parameter count.
	 *
	 * @return
	 */
	public int getParamCount()
	{
		return parameter.size();
	}

	/**
	 * clear options.
	 * clear에 의해 default값으로 적용되며 세부사항은 아래 table을 참조.
	 *
	 * <pre>
	 *  send_encoding     : utf-8을 사용.
	 * </pre>
	 */
	public void clearOption()
	{
		// set as default option.
		sendEncodingCharset = "UTF-8";
	}

	/**
	 * set send string encoding. default는 utf-8이다.
	 *
	 * @param charset
	 */
	public void setSendEncodingCharset(String charset)
	{
		sendEncodingCharset = charset;
	}


	/**
	 * function family.
	 * 
	 * @param family
	 */
	public void setFamily(String family)
	{
		this.family = family;
	}

	/**
	 * function name.
	 * 
	 * @param name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * function version.
	 * 
	 * @param version
	 */
	public void setVersion(String version)
	{
		this.version = version;
	}

	/**
	 * put parameter bytes.
	 * 
	 * @param name
	 * @param value
	 * @throws UnsupportedEncodingException
	 */
	public void putParam(String name, String value) throws UnsupportedEncodingException
	{
		ISEParameter param = new ISEParameter();
		param.setValue(name, value, sendEncodingCharset);
		parameter.add(param);
	}

	/**
	 * put parameter bytes.
	 * 
	 * @param name
	 * @param value
	 * @throws UnsupportedEncodingException
	 */
	public void putParam(String name, String[] value) throws UnsupportedEncodingException
	{
		ISEParameter param = new ISEParameter();
		param.setValue(name, value, sendEncodingCharset);
		parameter.add(param);
	}

	/**
	 * put parameter bytes.
	 * 
	 * @param name
	 * @param value
	 * @throws UnsupportedEncodingException
	 */
	public void putParam(String name, String[][] value) throws UnsupportedEncodingException
	{
		ISEParameter param = new ISEParameter();
		param.setValue(name, value, sendEncodingCharset);
		parameter.add(param);
	}

	/**
	 * put parameter bytes.
	 * 
	 * @param name
	 * @param value
	 */
	public void putParam(String name, byte value)
	{
		ISEParameter param = new ISEParameter();
		param.setValue(name, value);
		parameter.add(param);
	}
	/**
	 * put parameter bytes.
	 * 
	 * @param name
	 * @param value
	 */
	public void putParam(String name, byte[] value)
	{
		ISEParameter param = new ISEParameter();
		param.setValue(name, value);
		parameter.add(param);
	}
	
	/**
	 * put parameter bytes.
	 * 
	 * @param name
	 * @param value
	 */
	public void putParam(String name, byte[][] value)
	{
		ISEParameter param = new ISEParameter();
		param.setValue(name, value);
		parameter.add(param);
	}
	
	/**
	 * put parameter bytes.
	 * 
	 * @param name
	 * @param value
	 */
	public void putParam(String name, byte[][][] value)
	{
		ISEParameter param = new ISEParameter();
		param.setValue(name, value);
		parameter.add(param);
	}
	

	/**
	 * put parameter bytes.
	 * 
	 * @param name
	 * @param value	 
	 */
	public void putParam(String name, short value)
	{
		ISEParameter param = new ISEParameter();
		param.setValue(name, value);
		parameter.add(param);
	}
	/**
	 * put parameter bytes.
	 * 
	 * @param name
	 * @param value	 
	 */
	public void putParam(String name, short[] value)
	{
		ISEParameter param = new ISEParameter();
		param.setValue(name, value);
		parameter.add(param);
	}
	/**
	 * put parameter bytes.
	 * 
	 * @param name
	 * @param value	 
	 */
	public void putParam(String name, short[][] value)
	{
		ISEParameter param = new ISEParameter();
		param.setValue(name, value);
		parameter.add(param);
	}
	/**
	 * put parameter bytes.
	 * 
	 * @param name
	 * @param value	 
	 */
	public void putParam(String name, short[][][] value)
	{
		ISEParameter param = new ISEParameter();
		param.setValue(name, value);
		parameter.add(param);
	}
	/**
	 * put parameter bytes.
	 * 
	 * @param name
	 * @param value	 
	 */
	public void putParam(String name, int value)
	{
		ISEParameter param = new ISEParameter();
		param.setValue(name, value);
		parameter.add(param);
	}
	/**
	 * put parameter bytes.
	 * 
	 * @param name
	 * @param value	 
	 */
	public void putParam(String name, int[] value)
	{
		ISEParameter param = new ISEParameter();
		param.setValue(name, value);
		parameter.add(param);	
	}
	/**
	 * put parameter bytes.
	 * 
	 * @param name
	 * @param value	 
	 */	
	public void putParam(String name, int[][] value)
	{
		ISEParameter param = new ISEParameter();
		param.setValue(name, value);
		parameter.add(param);	
	}
	/**
	 * put parameter bytes.
	 * 
	 * @param name
	 * @param value	 
	 */
	public void putParam(String name, int[][][] value)
	{
		ISEParameter param = new ISEParameter();
		param.setValue(name, value);
		parameter.add(param);	
	}
	/**
	 * put parameter bytes.
	 * 
	 * @param name
	 * @param value	 
	 */
	public void putParam(String name, long value)
	{
		ISEParameter param = new ISEParameter();
		param.setValue(name, value);
		parameter.add(param);	
	}
	/**
	 * put parameter bytes.
	 * 
	 * @param name
	 * @param value	 
	 */
	public void putParam(String name, long[] value)
	{
		ISEParameter param = new ISEParameter();
		param.setValue(name, value);
		parameter.add(param);	
	}
	/**
	 * put parameter bytes.
	 * 
	 * @param name
	 * @param value	 
	 */
	public void putParam(String name, long[][] value)
	{
		ISEParameter param = new ISEParameter();
		param.setValue(name, value);
		parameter.add(param);	
	}
	/**
	 * put parameter bytes.
	 * 
	 * @param name
	 * @param value	 
	 */
	public void putParam(String name, long[][][] value)
	{
		ISEParameter param = new ISEParameter();
		param.setValue(name, value);
		parameter.add(param);	
	}

	/**
	 * clear parameters.
	 */
	public void clearParameters()
	{
		parameter.clear();
	}

	/**
	 * 설정된 변수들을 초기화한다.<br>
	 * [1] family : null <br>
	 * [2] name : null <br>
	 * [3] version : null <br>
	 * [4] parameter : clear <br>
	 * [5] parameter : null <br>
	 */
	public void disconnect()
	{

		family = null;
		name = null;
		version = null;

		parameter.clear();
		parameter = null;
	}

	/**
	 * [consider internal use].
	 * 
	 * create 8byte aligned binary packet.
	 * 
	 * @return byte[] 8byte aligned packet array.
	 * @throws ISEClientException
	 * @throws IOException
	 */
	byte[] getPacketBytes() throws ISEClientException, IOException
	{
		int paramCount = parameter.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		if (family == null)
			family = ""; // default value.

		if (name == null)
			throw new ISEClientException("function name not specified");

		if (version == null)
			version = ""; // default value.

		ISEByteStream.write(out, family);
		ISEByteStream.write(out, name);
		ISEByteStream.write(out, version);
		ISEByteStream.align8ByteBase(out);

		ISEByteStream.write(out, paramCount);
		ISEByteStream.align8ByteBase(out);

		for (int i = 0; i < paramCount; i++)
		{
			ISEParameter param = (ISEParameter) parameter.get(i);
			param.appendParamBytes(out, sendEncodingCharset);
		}

		return out.toByteArray();
	}

	/**
	 * 디버깅용. 현재 call 내용을 출력한다.
	 * 
	 * @param out
	 */
	public void printCall(PrintStream out)
	{
		int i;
		int count = this.getParamCount();

		out.println("==[ Function Call ]============================================================");
		out.println("FAMILY      : " + family);
		out.println("NAME        : " + name);
		out.println("VERSION     : " + version);
		out.println("PARAM COUNT : " + count);
		out.println("-------------------------------------------------------------------------------");

		for (i = 0; i < count; i++)
		{
			out.println("PARAM [" + i + "]");

			ISEParameter param = (ISEParameter) parameter.get(i);
			param.printParameter(out);
		}
	}
}
