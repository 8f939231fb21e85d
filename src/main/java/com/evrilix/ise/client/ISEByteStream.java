package com.evrilix.ise.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * 본 class는 최종 수신된 byte[]를 다루고, 전송할 byte[]를 구성함에 있어 사용되는
 * util class이다. I/O stream의 실제 순서, 즉, offset order에 따라 byte 추가를 구현한다.
 * 따라서 insertion안되고 오로지 시간의 흐름대로 item 추가가 가능하다.
 */

public class ISEByteStream {
	/**
	 * stream을 8 byte 단위로 진행시킨다.
	 * @param out
	 */
	public static void align8ByteBase(ByteArrayOutputStream out)
	{
		int dif = 8 - (out.size() % 8);
		if (dif == 8)
			return;
		padding(out, dif);
	}
	/**
	 * 지정한 byte만큼 padding을 수행한다.
	 * @param out
	 * @param byteCount
	 */
	public static void padding(ByteArrayOutputStream out, int byteCount)
	{
		for(int i=0; i<byteCount; i++) {
			out.write(0);	
		}	
	}
	/**
	 * UTF-8로 string을 write한다.
	 * @param out
	 * @param str
	 * @throws IOException
	 */
	public static void write(ByteArrayOutputStream out,String str) throws IOException
	{
		write(out,str,"utf-8");
	}
	/**
	 * 지정한 character set으로 string을 write한다.
	 * @param out
	 * @param str
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public static void write(ByteArrayOutputStream out,String str, String charset) throws UnsupportedEncodingException,IOException
	{
		byte[] temp ;
			
		if (charset == null || charset.equals("")) {
			temp = str.getBytes();
		} else {
			temp = str.getBytes(charset);
		}
		out.write(temp);
		out.write(0); // NULL	
	}
	/**
	 * 지정한 길이로 UTF-8로 write한다.
	 * @param out
	 * @param str
	 * @param length
	 * @throws ISEClientException
	 * @throws IOException
	 */
	
	public static void write(ByteArrayOutputStream out, String str, int length) throws ISEClientException,IOException 
	{
		write(out,str,length,"utf-8");
	}
	/**
	 * 명시한 character set으로 명시한 길이로 string을 write한다.
	 * @param out
	 * @param str
	 * @param length
	 * @throws UnsupportedEncodingException
	 * @throws ISEClientException
	 * @throws IOException
	 */
	
	public static void write(ByteArrayOutputStream out, String str, int length,
			String charset) throws UnsupportedEncodingException, ISEClientException,IOException 
	{
		byte[] temp = charset == null ? str.getBytes() : str.getBytes(charset);
		if (temp.length > (length-1))
			throw new ISEClientException("length is less than str's byte length");	
		int dif = length - temp.length;
		out.write(temp);
		padding(out, dif);		
	}

	/**
	 * write an byte value.
	 * @param out
	 * @param num
	 * @throws IOException
	 */
	public static void write(ByteArrayOutputStream out, byte num) throws IOException
	{

		byte[] temp = new byte[1];
		temp[0] = num;

		out.write(temp);	
	}
	/**
	 * write a short value.
	 * @param out
	 * @param num
	 * @throws IOException
	 */
	public static void write(ByteArrayOutputStream out, short num) throws IOException
	{

		byte[] temp = new byte[2];
		ByteBuffer buff = ByteBuffer.wrap(temp);
		buff.putShort(num);
		out.write(temp);	
	}
	/**
	 * write an integer value.
	 * @param out
	 * @param num
	 * @throws IOException
	 */
	public static void write(ByteArrayOutputStream out, int num) throws IOException
	{

		byte[] temp = new byte[4];
		ByteBuffer buff = ByteBuffer.wrap(temp);
		buff.putInt(num);
		out.write(temp);	
	}
	/**
	 * write a long value.
	 * @param out
	 * @param num
	 * @throws IOException
	 */
	public static void write(ByteArrayOutputStream out, long num) throws IOException
	{

		byte[] temp = new byte[8];
		ByteBuffer buff = ByteBuffer.wrap(temp);
		buff.putLong(num);
		out.write(temp);	
	}

	/**
	 * indexed byte array로 부터 int값을 가져온다.
	 * @param buff
	 * @param offset
	 * @return
	 */
	public static int getInt(byte[] buff, int offset)
	{
		ByteBuffer wrapper = ByteBuffer.wrap(buff);	
		return wrapper.getInt(offset);
	}
	/**
	 * indexed byte array로 부터 short값을 가져온다.
	 * @param buff
	 * @param offset
	 * @return
	 */
	public static short getShort(byte[] buff, int offset)
	{
		ByteBuffer wrapper = ByteBuffer.wrap(buff);	
		return wrapper.getShort(offset);
	}
	/**
	 * indexed byte array로 부터 long값을 가져온다.
	 * @param buff
	 * @param offset
	 * @return
	 */
	public static long getLong(byte[] buff, int offset)
	{
		ByteBuffer wrapper = ByteBuffer.wrap(buff);	
		return wrapper.getLong(offset);	
	}
	/**
	 * 주어진 offset에서 부터 NULL byte로 끝나는 string의 byte length를 반환한다. 
	 * @param buffer
	 * @param offset
	 * @return
	 */
	public static int getStringBytesLength(byte[] buffer, int offset)
	{
		int length = 0;
		for(int i=offset; i<buffer.length; i++) {
			if (buffer[i] == 0)
				break;
			length ++;	
		}
		return length;
	}
	/**
	 * 주어진 offset에서 부터 NULL byte로 끝나는 string의 byte length를 반환한다.
	 * @param buffer
	 * @param offset
	 * @return
	 */
	public static int getStringBytesLength(ByteBuffer buffer, int offset)
	{
		int i , size;
		for (i=offset,size=buffer.capacity(); i<size; i++)
			if (buffer.get(i) == 0)
				break;
		return i - offset;
	}
	/**
	 * 4-byte alignment offset을 반환한다. 
	 * @param offset
	 * @return 4-byte alignment offset, input이 5일시 결과는 8이다.
	 */
	public static int get4ByteAlignOffset(int offset)
	{
		int dif = offset % 4;
		if (dif == 0)
			return offset;
		return offset + (4 - dif);	
	}
	/**
	 * 8-byte alignment offset을 반환한다.
	 * @param offset
	 * @return 8-byte alignment offset, input이 5일시 결과는 8이다.
	 */
	public static int get8ByteAlignOffset(int offset)
	{
		int dif = offset % 8;
		if (dif == 0)
			return offset;
		return offset + (8 - dif);
	}

	public static void printByteArray(byte[] data)
	{
		for(int i=0; i<data.length; i++)
		{
			System.err.print("[" + i + "]");
			System.err.println(Byte.valueOf(data[i]));
			
		}
	}
	
}
