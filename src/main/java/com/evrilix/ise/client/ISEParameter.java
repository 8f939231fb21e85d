/*
 * Holds one named, typed parameter whose value is a scalar, a string, or an array nested up to
 * three levels, and moves it between Java values, a byte layout and JSON text. A setValue overload
 * or setParameter sets the type tag, the nesting fields and the per-level element counts together.
 * The JSON, print and serialization loops walk outer levels by those counts rather than by array
 * lengths. appendParamBytes writes the same field order that setParameter reads back: name, type,
 * 8-byte padding, depth, dimension, the counts, the elements, then closing padding. The typed
 * getters check dimension and type before casting, and writeJson and printParameter render the
 * value as text.
 */
package com.evrilix.ise.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

class ISEParameter {

	/**
	 * Type tags are compared with String.equals in every dispatch chain and travel as text in the
	 * byte layout. RID is read and rendered like INT32 in writeJson1D, setValue1D, the 1D int
	 * getters and printValue1D.
	 */
	public static final String TYPE_CHAR	= "CHAR";
	public static final String TYPE_INT16	= "INT16";
	public static final String TYPE_INT32	= "INT32";
	public static final String TYPE_INT64	= "INT64";
	public static final String TYPE_BYTE	= "BYTE";
	public static final String TYPE_RID	= "RID";

	private static final int PRINT_LIMIT = 128;
	
	private String name;
	private String type;
	/**
	 * Number of array levels in the Java value: 0 for a scalar or a single String, up to 3.
	 */
	private int depth;
	/**
	 * Number of count levels, 1 to 3. For numeric types it equals depth, except that a scalar
	 * (depth 0) also has dimension 1. For CHAR it is depth plus one, because each string's byte
	 * length is the innermost count, so a String[] gives depth 1 and dimension 2.
	 */
	private int dimension;
	/**
	 * Outer count: the element count of a flat array (1 for a scalar), the row count of a 2D or 3D
	 * array, or, for a single CHAR value, its byte length in the charset.
	 */
	private int count1D;
	/**
	 * For dimension 2 or 3, one entry per outer row: that row's length, or for a CHAR String[]
	 * each string's byte length.
	 */
	private int[] count2D;
	/**
	 * For dimension 3, count3D[i][j] is the length of cell [i][j], or for a CHAR String[][] the
	 * byte length of that string.
	 */
	private int[][] count3D;
	/**
	 * A boxed scalar, a String, or a primitive or String array matching type and depth.
	 * setParameter stores numeric values as arrays even when they hold one element.
	 */
	private Object value;
	
	String getName()	{return name;}
	String getType()	{return type;}
	int getDimension()	{return dimension;}

	/**
	 * Has no dimension check and returns the outer count for any dimension.
	 */
	int getElementCount()
	{
		return count1D;
	}

	int[] getElementCount2D()
	throws ISEClientException
	{
		// count2D is only filled for dimension 2 or 3, so lower dimensions are rejected rather
		// than returning an array that no setter filled.
		if(dimension<2) throw new ISEClientException("current dimension is "+dimension);
		return count2D;
	}

	int[][] getElementCount3D()
	throws ISEClientException
	{
		if(dimension<3) throw new ISEClientException("current dimension is "+dimension);
		return count3D;
	}

	/**
	 * Appends one JSON member, the quoted name, a colon and the value, with no surrounding braces
	 * or separators. The name is appended as it stands, while CHAR values pass through
	 * ISEUtil.convertToJson.
	 */
	void writeJson(StringBuffer out)
	throws ISEClientException
	{
		out.append("\"");
		out.append(name);
		out.append("\":");
		if(dimension==1){
			writeJson1D(out);
		}else if(dimension==2){
			writeJson2D(out);
		}else if(dimension==3){
			writeJson3D(out);
		}
	}

	/**
	 * Writes a dimension-1 value: a CHAR string as one JSON string, a one-element numeric array as
	 * a bare number, and any other count as a JSON array. The final else treats every remaining
	 * type as BYTE, and getValueByte1D checks that.
	 */
	private void writeJson1D(StringBuffer out)
	throws ISEClientException
	{
		// A scalar set by one of the single-value setValue overloads is stored boxed, and is
		// written as the bare number that a one-element array gives.
		if(value instanceof Number){
			out.append(value);
		}
		else if(type.equals(TYPE_CHAR)){
			String str = (String)value;
			out.append("\"");
			out.append(ISEUtil.convertToJson(str));
			out.append("\"");
		}
		else if(type.equals(TYPE_INT16)){
			short[] v = this.getValueShort1D();
			// A single element is unwrapped, so an array [7] with count1D 1 is written as 7, the
			// same form as the boxed scalar case above.
			if(count1D==1){
				out.append(v[0]);
			}else{
				out.append("[");
				for(int i=0;i<count1D;i++){
					out.append(v[i]);
					out.append(',');
				}
				// Each element is followed by a comma, and deleting the last character afterwards
				// turns "[1,2,3," into "[1,2,3]". The guard keeps the opening bracket when count1D
				// is 0, giving "[]".
				if(count1D>0) out.deleteCharAt(out.length()-1);
				out.append("]");
			}
		}
		else if(type.equals(TYPE_INT32)||type.equals(TYPE_RID)){
			int[] v = this.getValueInt1D();
			if(count1D==1){
				out.append(v[0]);
			}else{
				out.append("[");
				for(int i=0;i<count1D;i++){
					out.append(v[i]);
					out.append(',');
				}
				if(count1D>0) out.deleteCharAt(out.length()-1);
				out.append("]");
			}
		}
		else if(type.equals(TYPE_INT64)){
			long[] v = this.getValueLong1D();
			if(count1D==1){
				out.append(v[0]);
			}else{
				out.append("[");
				for(int i=0;i<count1D;i++){
					out.append(v[i]);
					out.append(',');
				}
				if(count1D>0) out.deleteCharAt(out.length()-1);
				out.append("]");
			}
		}
		else{
			byte[] v = this.getValueByte1D();
			if(count1D==1){
				out.append(v[0]);
			}else{
				out.append("[");
				for(int i=0;i<count1D;i++){
					out.append(v[i]);
					out.append(',');
				}
				if(count1D>0) out.deleteCharAt(out.length()-1);
				out.append("]");
			}
		}
	}

	/**
	 * For CHAR, dimension 2 means a String[] whose inner count is byte lengths, so it becomes a
	 * flat JSON array of strings. Numeric types become an array of arrays, each row sized by
	 * count2D[i].
	 */
	private void writeJson2D(StringBuffer out)
	throws ISEClientException
	{
		int i;
		int j;

		if(type.equals(TYPE_CHAR)){
			String[] str = this.getValueString1D();
			out.append("[");
			for(i=0;i<count1D;i++){
				out.append('"');
				out.append(ISEUtil.convertToJson(str[i]));
				out.append("\",");
			}
			if(count1D>0) out.deleteCharAt(out.length()-1);
			out.append("]");
		}
		else if(type.equals(TYPE_INT16)){
			short[][] v = this.getValueShort2D();
			out.append("[");
			for(i=0;i<count1D;i++){
				out.append("[");
				for(j=0;j<count2D[i];j++){
					out.append(v[i][j]);
					out.append(',');
				}
				// Rows are trimmed the same way and close with "],", and the outer trim removes
				// the last of those commas. For rows {1,2} and {}, the output is "[[1,2],[]]".
				if(count2D[i]>0) out.deleteCharAt(out.length()-1);
				out.append("],");
			}
			if(count1D>0) out.deleteCharAt(out.length()-1);
			out.append("]");
		}
		else if(type.equals(TYPE_INT32)){
			int[][] v = this.getValueInt2D();
			out.append("[");
			for(i=0;i<count1D;i++){
				out.append("[");
				for(j=0;j<count2D[i];j++){
					out.append(v[i][j]);
					out.append(',');
				}
				if(count2D[i]>0) out.deleteCharAt(out.length()-1);
				out.append("],");
			}
			if(count1D>0) out.deleteCharAt(out.length()-1);
			out.append("]");
		}
		else if(type.equals(TYPE_INT64)){
			long[][] v = this.getValueLong2D();
			out.append("[");
			for(i=0;i<count1D;i++){
				out.append("[");
				for(j=0;j<count2D[i];j++){
					out.append(v[i][j]);
					out.append(',');
				}
				if(count2D[i]>0) out.deleteCharAt(out.length()-1);
				out.append("],");
			}
			if(count1D>0) out.deleteCharAt(out.length()-1);
			out.append("]");
		}
		else{
			byte[][] v = this.getValueByte2D();
			out.append("[");
			for(i=0;i<count1D;i++){
				out.append("[");
				for(j=0;j<count2D[i];j++){
					out.append(v[i][j]);
					out.append(',');
				}
				if(count2D[i]>0) out.deleteCharAt(out.length()-1);
				out.append("],");
			}
			if(count1D>0) out.deleteCharAt(out.length()-1);
			out.append("]");
		}
	}

	/**
	 * Mirrors writeJson2D one level deeper: a CHAR String[][] becomes an array of string arrays,
	 * and numeric values become an array of arrays of arrays sized by count2D and count3D.
	 */
	private void writeJson3D(StringBuffer out)
	throws ISEClientException
	{
		int i;
		int j;
		int k;

		if(type.equals(TYPE_CHAR)){
			String[][] str = this.getValueString2D();
			out.append("[");
			for(i=0;i<count1D;i++){
				out.append("[");
				for(j=0;j<count2D[i];j++){
					out.append('"');
					out.append(ISEUtil.convertToJson(str[i][j]));
					out.append("\",");
				}
				if(count2D[i]>0) out.deleteCharAt(out.length()-1);
				out.append("],");
			}
			if(count1D>0) out.deleteCharAt(out.length()-1);
			out.append("]");
		}
		else if(type.equals(TYPE_INT16)){
			short[][][] v = this.getValueShort3D();
			out.append("[");
			for(i=0;i<count1D;i++){
				out.append("[");
				for(j=0;j<count2D[i];j++){
					out.append("[");
					for(k=0;k<count3D[i][j];k++){
						out.append(v[i][j][k]);
						out.append(',');
					}
					// Commas are trimmed at each of the three levels, innermost first. Each guard
					// skips its trim when that level was empty, so the bracket just opened is not
					// deleted.
					if(count3D[i][j]>0) out.deleteCharAt(out.length()-1);
					out.append("],");
				}
				if(count2D[i]>0) out.deleteCharAt(out.length()-1);
				out.append("],");
			}
			if(count1D>0) out.deleteCharAt(out.length()-1);
			out.append("]");
		}
		else if(type.equals(TYPE_INT32)){
			int[][][] v = this.getValueInt3D();
			out.append("[");
			for(i=0;i<count1D;i++){
				out.append("[");
				for(j=0;j<count2D[i];j++){
					out.append("[");
					for(k=0;k<count3D[i][j];k++){
						out.append(v[i][j][k]);
						out.append(',');
					}
					if(count3D[i][j]>0) out.deleteCharAt(out.length()-1);
					out.append("],");
				}
				if(count2D[i]>0) out.deleteCharAt(out.length()-1);
				out.append("],");
			}
			if(count1D>0) out.deleteCharAt(out.length()-1);
			out.append("]");
		}
		else if(type.equals(TYPE_INT64)){
			long[][][] v = this.getValueLong3D();
			out.append("[");
			for(i=0;i<count1D;i++){
				out.append("[");
				for(j=0;j<count2D[i];j++){
					out.append("[");
					for(k=0;k<count3D[i][j];k++){
						out.append(v[i][j][k]);
						out.append(',');
					}
					if(count3D[i][j]>0) out.deleteCharAt(out.length()-1);
					out.append("],");
				}
				if(count2D[i]>0) out.deleteCharAt(out.length()-1);
				out.append("],");
			}
			if(count1D>0) out.deleteCharAt(out.length()-1);
			out.append("]");
		}
		else{
			byte[][][] v = this.getValueByte3D();
			out.append("[");
			for(i=0;i<count1D;i++){
				out.append("[");
				for(j=0;j<count2D[i];j++){
					out.append("[");
					for(k=0;k<count3D[i][j];k++){
						out.append(v[i][j][k]);
						out.append(',');
					}
					if(count3D[i][j]>0) out.deleteCharAt(out.length()-1);
					out.append("],");
				}
				if(count2D[i]>0) out.deleteCharAt(out.length()-1);
				out.append("],");
			}
			if(count1D>0) out.deleteCharAt(out.length()-1);
			out.append("]");
		}

	}

	// --------------------- parameter value set methods --------------------
	
	void setValue(String name, String value, String charset)
	throws UnsupportedEncodingException
	{
		type			= TYPE_CHAR;
		this.name		= name;
		// A null string is stored as "", which gives count1D 0 and an empty string on output.
		this.value		= value!=null?value:"";
		depth			= 0;
		dimension		= 1;

		// count1D is the encoded byte length, not the char count: with charset UTF-8, "é" gives 2.
		// A null charset uses the platform default encoding, and an unknown charset name throws
		// UnsupportedEncodingException.
		count1D = charset==null?((String)this.value).getBytes().length:((String)this.value).getBytes(charset).length;
	}

	void setValue(String name, String[] value, String charset)
	throws UnsupportedEncodingException
	{
		type			= TYPE_CHAR;
		this.name		= name;
		this.value		= value!=null?value:new String[0];
		depth			= 1;
		dimension		= 2;

		count1D = ((String[])this.value).length;
		count2D = new int[count1D];
		for(int i=0;i<count1D;i++){
			// this.value refers to the same array as the parameter, so null entries are replaced
			// with "" inside the caller's own array. That lets appendValueBytes and writeJson2D
			// treat every entry as a String.
			if(value[i]==null){
				value[i] = "";
				count2D[i] = 0;
			}else{
				count2D[i] = charset==null?value[i].getBytes().length:value[i].getBytes(charset).length;
			}
		}
	}

	void setValue(String name, String[][] value, String charset)
	throws UnsupportedEncodingException
	{
		type			= TYPE_CHAR;
		this.name		= name;
		this.value		= value!=null?value:new String[0][];
		depth			= 2;
		dimension		= 3;

		int i, j;

		count1D = ((String[][])this.value).length;
		count2D = new int[count1D];
		count3D = new int[count1D][];

		// Null rows become empty String[] and null cells become "", both written back into the
		// caller's arrays, so the counts and the stored value keep the same shape.
		for(i=0;i<count1D;i++){
			if(value[i]==null){
				value[i] = new String[0];
				count2D[i] = 0;
			}else{
				count2D[i] = value[i].length;
			}
			count3D[i] = new int[count2D[i]];
			for(j=0;j<count2D[i];j++){
				if(value[i][j]==null){
					value[i][j] = "";
					count3D[i][j] = 0;
				}else{
					count3D[i][j] = charset==null?value[i][j].getBytes().length:value[i][j].getBytes(charset).length;
				}
			}
		}

	}

	/**
	 * Stores a boxed Byte. writeJson1D, appendValueBytes and printValue1D detect the boxed form
	 * and write the single value directly.
	 */
	void setValue(String name, byte value)
	{
		type			= TYPE_BYTE;
		this.name		= name;
		this.value		= value;
		depth			= 0;
		dimension		= 1;
		
		count1D = 1;
	}

	/**
	 * A flat array keeps dimension 1 like the scalar, and depth 1 tells the two apart in the byte
	 * layout. The array is stored by reference.
	 */
	void setValue(String name, byte[] value)
	{
		type			= TYPE_BYTE;
		this.name		= name;
		this.value		= value;
		depth			= 1;
		dimension		= 1;
		
		count1D = value.length;
	}

	void setValue(String name, byte[][] value)
	{
		type			= TYPE_BYTE;
		this.name		= name;
		this.value		= value;
		depth			= 2;
		dimension		= 2;

		count1D = value.length;
		count2D = new int[count1D];

		// Null rows are replaced with empty rows in the caller's array, so each count2D[i] is a
		// real length and later loops can index every row.
		for(int i=0; i<count1D; i++){
			if(value[i]==null) value[i] = new byte[0];
			count2D[i] = value[i].length;
		}

	}

	void setValue(String name, byte[][][] value)
	{
		type			= TYPE_BYTE;
		this.name		= name;
		this.value		= value;
		depth			= 3;
		dimension		= 3;

		int i, j;

		count1D = value.length;
		count2D = new int[count1D];
		count3D = new int[count1D][];

		// Each outer row gets its own count3D[i] sized to that row, so ragged arrays keep their
		// shape: {{{1,2}},{}} gives count1D 2, count2D {1,0} and count3D {{2},{}}.
		for(i=0; i<count1D; i++){
			if(value[i]==null) value[i] = new byte[0][];
			count2D[i] = value[i].length;
			count3D[i] = new int[count2D[i]];
			for(j=0; j<count2D[i]; j++){
				if(value[i][j]==null) value[i][j] = new byte[0];
				count3D[i][j] = value[i][j].length;
			}
		}

	}

	/**
	 * Same layout as the byte overloads, with INT16 elements that setValue1D reads back as two
	 * bytes each.
	 */
	void setValue(String name, short value)
	{
		type			= TYPE_INT16;
		this.name		= name;
		this.value		= value;
		depth			= 0;
		dimension		= 1;
		
		count1D = 1;
	}

	void setValue(String name, short[] value)
	{
		type			= TYPE_INT16;
		this.name		= name;
		this.value		= value;
		depth			= 1;
		dimension		= 1;
		
		count1D = value.length;
	}

	void setValue(String name, short[][] value)
	{
		type			= TYPE_INT16;
		this.name		= name;
		this.value		= value;
		depth			= 2;
		dimension		= 2;

		count1D = value.length;
		count2D = new int[count1D];

		for(int i=0; i<count1D; i++){
			if(value[i]==null) value[i] = new short[0];
			count2D[i] = value[i].length;
		}

	}

	void setValue(String name, short[][][] value)
	{
		type			= TYPE_INT16;
		this.name		= name;
		this.value		= value;
		depth			= 3;
		dimension		= 3;

		int i, j;

		count1D = value.length;
		count2D = new int[count1D];
		count3D = new int[count1D][];

		for(i=0; i<count1D; i++){
			if(value[i]==null) value[i] = new short[0][];
			count2D[i] = value[i].length;
			count3D[i] = new int[count2D[i]];
			for(j=0; j<count2D[i]; j++){
				if(value[i][j]==null) value[i][j] = new short[0];
				count3D[i][j] = value[i][j].length;
			}
		}

	}

	/**
	 * Same pattern for INT32. Every int overload tags the value INT32, never RID.
	 */
	void setValue(String name, int value)
	{
		type			= TYPE_INT32;
		this.name		= name;
		this.value		= value;
		depth			= 0;
		dimension		= 1;
		
		count1D = 1;
	}

	void setValue(String name, int[] value)
	{
		type			= TYPE_INT32;
		this.name		= name;
		this.value		= value;
		depth			= 1;
		dimension		= 1;
		
		count1D = value.length;
	}

	void setValue(String name, int[][] value)
	{
		type			= TYPE_INT32;
		this.name		= name;
		this.value		= value;
		depth			= 2;
		dimension		= 2;

		count1D = value.length;
		count2D = new int[count1D];

		for(int i=0; i<count1D; i++){
			// Null rows are handled as in the byte overload.
			if(value[i]==null) value[i] = new int[0];
			count2D[i] = value[i].length;
		}

	}

	void setValue(String name, int[][][] value)
	{
		type			= TYPE_INT32;
		this.name		= name;
		this.value		= value;
		depth			= 3;
		dimension		= 3;

		int i, j;

		count1D = value.length;
		count2D = new int[count1D];
		count3D = new int[count1D][];

		for(i=0; i<count1D; i++){
			if(value[i]==null) value[i] = new int[0][];
			count2D[i] = value[i].length;
			count3D[i] = new int[count2D[i]];
			for(j=0; j<count2D[i]; j++){
				if(value[i][j]==null) value[i][j] = new int[0];
				count3D[i][j] = value[i][j].length;
			}
		}

	}

	/**
	 * Same pattern for INT64, whose elements setValue1D reads back as eight bytes each.
	 */
	void setValue(String name, long value)
	{
		type			= TYPE_INT64;
		this.name		= name;
		this.value		= value;
		depth			= 0;
		dimension		= 1;
		
		count1D = 1;
	}

	void setValue(String name, long[] value)
	{
		type			= TYPE_INT64;
		this.name		= name;
		this.value		= value;
		depth			= 1;
		dimension		= 1;
		
		count1D = value.length;
	}

	void setValue(String name, long[][] value)
	{
		type			= TYPE_INT64;
		this.name		= name;
		this.value		= value;
		depth			= 2;
		dimension		= 2;

		count1D = value.length;
		count2D = new int[count1D];

		for(int i=0; i<count1D; i++){
			if(value[i]==null) value[i] = new long[0];
			count2D[i] = value[i].length;
		}

	}

	void setValue(String name, long[][][] value)
	{
		type			= TYPE_INT64;
		this.name		= name;
		this.value		= value;
		depth			= 3;
		dimension		= 3;

		int i, j;

		count1D = value.length;
		count2D = new int[count1D];
		count3D = new int[count1D][];

		for(i=0; i<count1D; i++){
			if(value[i]==null) value[i] = new long[0][];
			count2D[i] = value[i].length;
			count3D[i] = new int[count2D[i]];
			for(j=0; j<count2D[i]; j++){
				if(value[i][j]==null) value[i][j] = new long[0];
				count3D[i][j] = value[i][j].length;
			}
		}

	}


	// serialize header, element counts and values, 8-byte aligned
	public void appendParamBytes(
		ByteArrayOutputStream out, String charset)
	throws IOException, ISEClientException
	{
		int i;
		int j;
		Object[] val2d = null;
		Object[][] val3d = null;

		// Only dimensions 1 to 3 have a layout, and any other dimension throws before a byte is
		// written, so out is untouched on that path.
		if(dimension>3||dimension<1)
			throw new ISEClientException("unknown param dimension "+dimension);
		
		// The field order must match setParameter exactly: name, type, padding to an 8-byte
		// boundary, then depth, dimension and count1D, which setParameter reads as 4-byte ints.
		ISEByteStream.write(out,name);
		ISEByteStream.write(out,type);
		ISEByteStream.align8ByteBase(out);
		ISEByteStream.write(out,depth);
		ISEByteStream.write(out,dimension);
		ISEByteStream.write(out,count1D);

		// Row lengths follow in outer order, then for dimension 3 every cell length row by row, so
		// all counts come before any element.
		if(dimension>=2){
			for(i=0; i<count1D; i++) ISEByteStream.write(out,count2D[i]);
		}

		if(dimension==3){
			for(i=0; i<count1D; i++){
				for(j=0; j<count2D[i]; j++){
					ISEByteStream.write(out,count3D[i][j]);
				}
			}
		}

		switch(dimension){
			case 1:
				this.appendValueBytes(out,value,charset);
				break;
			case 2:
				// The cast works for String[] and for any primitive 2D array, because an array of
				// arrays is an Object[]. Each row is then written by one appendValueBytes call.
				val2d = (Object[])value;
				for(i=0; i<count1D; i++){
					this.appendValueBytes(out,val2d[i],charset);
				}
				break;
			case 3:
				// String[][] and primitive 3D arrays are both Object[][], which gives one
				// appendValueBytes call per innermost cell.
				val3d = (Object[][])value;
				for(i=0; i<count1D; i++){
					for(j=0; j<count2D[i]; j++){
						this.appendValueBytes(out,val3d[i][j],charset);
					}
				}
				break;
		}
		
		// Trailing padding makes the next parameter start on an 8-byte boundary, which the final
		// get8ByteAlignOffset in setParameter relies on.
		ISEByteStream.align8ByteBase(out);
	}
	
	/**
	 * Writes one value slice: a string through the charset, a boxed scalar as one element, or each
	 * element of a primitive array in order. The runtime class name separates a boxed scalar, from
	 * a scalar setValue, from an array.
	 */
	private void appendValueBytes(
		ByteArrayOutputStream out, Object data, String charset)
	throws IOException
	{
		String valueClass = data.getClass().getName();

		if(type.equals(TYPE_CHAR)){
			ISEByteStream.write(out,(String)data,charset);
		}
		else if(type.equals(TYPE_BYTE)){
			if(valueClass.equals("java.lang.Byte")){
				ISEByteStream.write(out,((Byte)data).byteValue());
			}
			else{
				byte[] temp = (byte[])data;
				for(int i=0; i<temp.length; i++)
					ISEByteStream.write(out,temp[i]);
			}
		}
		else if(type.equals(TYPE_INT16)){
			if(valueClass.equals("java.lang.Short")){
				ISEByteStream.write(out,((Short)data).shortValue());
			}
			else{
				short[] temp = (short[])data;
				for(int i=0; i<temp.length; i++)
					ISEByteStream.write(out,temp[i]);
			}
		}
		else if(type.equals(TYPE_INT32)){
			if(valueClass.equals("java.lang.Integer")){
				ISEByteStream.write(out,((Integer)data).intValue());
			}
			else{
				int[] temp = (int[])data;
				for(int i=0; i<temp.length; i++)
					ISEByteStream.write(out,temp[i]);
			}
		}
		else if(type.equals(TYPE_INT64)){
			if(valueClass.equals("java.lang.Long")){
				ISEByteStream.write(out,((Long)data).longValue());
			}
			else{
				long[] temp = (long[])data;
				for(int i=0; i<temp.length; i++)
					ISEByteStream.write(out,temp[i]);
			}
		}
	}


	// extract bytes from buffer to set parameter's values
	int setParameter(ByteBuffer bodyBuff, byte[] body, int offset, String charset)
	throws UnsupportedEncodingException, ISEClientException
	{

		// params[i].name
		int strlen = 0;
		// The +1 steps past one byte that follows each string in the body, so the next field
		// starts right after it.
		strlen = ISEByteStream.getStringBytesLength(body, offset);
		// The name and type are decoded with the charset argument, as CHAR values are.
		name = new String(body, offset, strlen, charset);
		offset+=strlen+1;

		// params[i].type
		strlen = ISEByteStream.getStringBytesLength(body, offset);
		type = new String(body, offset, strlen, charset);
		offset+=strlen+1;

		// params[i].depth
		offset = ISEByteStream.get8ByteAlignOffset(offset);
		// These reads use absolute ByteBuffer indexes, so bodyBuff's position never moves and
		// offset is the only cursor. Byte order is whatever the caller set on bodyBuff.
		depth = bodyBuff.getInt(offset);
		offset+=4;

		// params[i].dimension
		dimension = bodyBuff.getInt(offset);
		offset+=4;

		// params[i].count1D
		count1D = bodyBuff.getInt(offset);
		offset+=4;
		// A count is rejected if the remaining bytes could not hold that many entries of the
		// minimum size. With dimension 2 or 3 each row needs a 4-byte count2D entry, and otherwise
		// each element needs at least one byte. For example, 40 bytes left with unit 4 allow
		// count1D up to 10.
		checkCount(count1D, body.length-offset, dimension>=2?4:1);

		// params[i].count2D[]
		if(dimension>=2){
			// The sum is kept in a long so that many large row counts cannot overflow before the
			// check. For dimension 3 every cell needs a 4-byte count3D entry, hence unit 4 for the
			// total.
			long total = 0;
			count2D = new int[count1D];
			for(int i=0;i<count1D;i++){
				count2D[i] = bodyBuff.getInt(offset);
				offset+=4;
				checkCount(count2D[i], body.length-offset, 1);
				total += count2D[i];
			}
			checkCount(total, body.length-offset, dimension==3?4:1);
		}

		// params[i].count3D[][]
		if(dimension==3){
			long total = 0;
			count3D = new int[count1D][];
			for(int i=0;i<count1D;i++){
				count3D[i] = new int[count2D[i]];
				for(int j=0;j<count2D[i];j++){
					count3D[i][j] = bodyBuff.getInt(offset);
					offset+=4;
					checkCount(count3D[i][j], body.length-offset, 1);
					total += count3D[i][j];
				}
			}
			// The total of all cell lengths must fit in the remaining bytes at one byte per
			// element, and this is checked before any value array is allocated.
			checkCount(total, body.length-offset, 1);
		}

		// set value
		if(dimension==1)
			offset = setValue1D(bodyBuff, body, offset, charset);
		else if(dimension==2)
			offset = this.setValue2D(bodyBuff, body, offset, charset);
		else if(dimension==3)
			offset = this.setValue3D(bodyBuff, body, offset, charset);
		else
			throw new ISEClientException("unsupport dimenstion: "+dimension);

		// Returns where the next parameter begins, padded to 8 bytes as appendParamBytes writes
		// it.
		return ISEByteStream.get8ByteAlignOffset(offset);
	}

	/**
	 * Accepts 0 up to available/unit by integer division, so available 10 with unit 4 allows at
	 * most 2. A negative available, once offset has passed the end of body, is clamped to 0, and
	 * then only a count of 0 passes.
	 */
	private static void checkCount(long count, int available, int unit)
	throws ISEClientException
	{
		if(count<0 || count>Math.max(available,0)/unit)
			throw new ISEClientException("invalid element count "+count);
	}

	/**
	 * Decodes dimension-1 values. A CHAR value is read by its own length from the body and count1D
	 * is not used for it. Numeric types are stored as arrays even for one element, which is why
	 * the scalar getters read index 0.
	 */
	private int setValue1D(ByteBuffer buffer, byte[] body, int offset, String charset)
	throws UnsupportedEncodingException, ISEClientException
	{
		if(this.type.equals(TYPE_CHAR)){
			int strlen = ISEByteStream.getStringBytesLength(body, offset);
			value = new String(body,offset,strlen,charset);
			offset+=strlen+1;
		}
		else if(this.type.equals(TYPE_BYTE)){
			byte[] v = new byte[this.count1D];
			for(int i=0;i<count1D;i++){
				v[i] = body[offset];
				offset++;
			}
			value = v;
		}
		else if(this.type.equals(TYPE_INT16)){
			short[] v = new short[this.count1D];
			for(int i=0;i<count1D;i++){
				// Element widths are 2, 4 and 8 bytes for INT16, INT32 or RID, and INT64, and
				// offset advances by that width for each element.
				v[i] = buffer.getShort(offset);
				offset+=2;
			}
			value = v;
		}
		else if(this.type.equals(TYPE_INT32)){
			int[] v = new int[this.count1D];
			for(int i=0;i<count1D;i++){
				v[i] = buffer.getInt(offset);
				offset+=4;
			}
			value = v;
		}
		else if(this.type.equals(TYPE_INT64)){
			long[] v = new long[this.count1D];
			for(int i=0;i<count1D;i++){
				v[i] = buffer.getLong(offset);
				offset+=8;
			}
			value = v;
		}
		else if(this.type.equals(TYPE_RID)){
			int[] v = new int[this.count1D];
			for(int i=0;i<count1D;i++){
				v[i] = buffer.getInt(offset);
				offset+=4;
			}
			value = v;
		}
		else throw new ISEClientException("unknwon parameter type");

		return offset;
	}

	/**
	 * For CHAR the count2D entries are not used, because each string is read by its own length.
	 * Numeric rows are allocated from count2D[i], so ragged shapes are rebuilt as sent.
	 */
	private int setValue2D(ByteBuffer buffer, byte[] body, int offset, String charset)
	throws UnsupportedEncodingException, ISEClientException
	{
		int i, j, strlen;

		if(this.type.equals(TYPE_CHAR)){
			String[] v = new String[this.count1D];
			strlen = 0;
			for(i=0;i<count1D;i++){
				strlen = ISEByteStream.getStringBytesLength(body, offset);
				v[i] = new String(body,offset,strlen,charset);
				offset+=strlen+1;
			}
			value = v;
		}
		else if(this.type.equals(TYPE_BYTE)){
			byte[][] v = new byte[this.count1D][];
			for(i=0;i<count1D;i++){
				v[i] = new byte[this.count2D[i]];
				for(j=0;j<count2D[i];j++){
					v[i][j] = body[offset];
					offset++;
				}
			}
			value = v;
		}
		else if(this.type.equals(TYPE_INT16)){
			short[][] v = new short[this.count1D][];
			for(i=0;i<count1D;i++){
				v[i] = new short[this.count2D[i]];
				for(j=0;j<count2D[i];j++){
					v[i][j] = buffer.getShort(offset);
					offset+=2;
				}
			}
			value = v;
		}
		else if(this.type.equals(TYPE_INT32)){
			int[][] v = new int[this.count1D][];
			for(i=0;i<count1D;i++){
				v[i] = new int[this.count2D[i]];
				for(j=0;j<count2D[i];j++){
					v[i][j] = buffer.getInt(offset);
					offset+=4;
				}
			}
			value = v;
		}
		else if(this.type.equals(TYPE_INT64)){
			long[][] v = new long[this.count1D][];
			for(i=0;i<count1D;i++){
				v[i] = new long[this.count2D[i]];
				for(j=0;j<count2D[i];j++){
					v[i][j] = buffer.getLong(offset);
					offset+=8;
				}
			}
			value = v;
		}
		else throw new ISEClientException("unknwon parameter type");

		return offset;
	}

	/**
	 * Works like setValue2D one level deeper. CHAR cells rely on the string lengths in the body
	 * and numeric cells on count3D.
	 */
	private int setValue3D(ByteBuffer buffer, byte[] body, int offset, String charset)
	throws UnsupportedEncodingException, ISEClientException
	{
		int i, j, k, strlen;

		if(this.type.equals(TYPE_CHAR)){
			String[][] v = new String[this.count1D][];
			strlen = 0;
			for(i=0;i<count1D;i++){
				v[i] = new String[this.count2D[i]];
				for(j=0;j<count2D[i];j++){
					strlen = ISEByteStream.getStringBytesLength(body, offset);
					v[i][j] = new String(body,offset,strlen,charset);
					offset+=strlen+1;
				}
			}
			value = v;
		}
		else if(this.type.equals(TYPE_BYTE)){
			byte[][][] v = new byte[this.count1D][][];
			for(i=0;i<count1D;i++){
				v[i] = new byte[this.count2D[i]][];
				for(j=0;j<count2D[i];j++){
					v[i][j] = new byte[this.count3D[i][j]];
					for(k=0;k<count3D[i][j];k++){
						v[i][j][k] = body[offset];
						offset++;
					}
				}
			}
			value = v;
		}
		else if(this.type.equals(TYPE_INT16)){
			short[][][] v = new short[this.count1D][][];
			for(i=0;i<count1D;i++){
				v[i] = new short[this.count2D[i]][];
				for(j=0;j<count2D[i];j++){
					v[i][j] = new short[this.count3D[i][j]];
					for(k=0;k<count3D[i][j];k++){
						v[i][j][k] = buffer.getShort(offset);
						offset+=2;
					}
				}
			}
			value = v;
		}
		else if(this.type.equals(TYPE_INT32)){
			int[][][] v = new int[this.count1D][][];
			for(i=0;i<count1D;i++){
				v[i] = new int[this.count2D[i]][];
				for(j=0;j<count2D[i];j++){
					v[i][j] = new int[this.count3D[i][j]];
					for(k=0;k<count3D[i][j];k++){
						v[i][j][k] = buffer.getInt(offset);
						offset+=4;
					}
				}
			}
			value = v;
		}
		else if(this.type.equals(TYPE_INT64)){
			long[][][] v = new long[this.count1D][][];
			for(i=0;i<count1D;i++){
				v[i] = new long[this.count2D[i]][];
				for(j=0;j<count2D[i];j++){
					v[i][j] = new long[this.count3D[i][j]];
					for(k=0;k<count3D[i][j];k++){
						v[i][j][k] = buffer.getLong(offset);
						offset+=8;
					}
				}
			}
			value = v;
		}
		else throw new ISEClientException("unknwon parameter type");

		return offset;
	}

	// get param value
	char getValueChar()
	throws ISEClientException
	{
		// Every getter checks dimension first and then type, so a mismatch throws
		// ISEClientException with the offending value before any cast runs.
		if(dimension!=1)
			throw new ISEClientException("wrong param dimension "+dimension);
		if(!type.equals(TYPE_CHAR))
			throw new ISEClientException("wrong param type "+type);
		
		String temp = (String)value;
		// length() counts UTF-16 chars, not the bytes held in count1D, so "é" passes this check
		// even when count1D is 2.
		if(temp.length()!=1)
			throw new ISEClientException("value length is not 1");
		
		return temp.charAt(0);
	}
	
	String getValueString()
	throws ISEClientException
	{
		if(dimension!=1)
			throw new ISEClientException("wrong param dimension "+dimension);
		if(!type.equals(TYPE_CHAR))
			throw new ISEClientException("wrong param type "+type);
		
		return (String)value;
	}
	
	String[] getValueString1D()
	throws ISEClientException
	{
		if(dimension!=2)
			throw new ISEClientException("wrong param dimension "+dimension);
		if(!type.equals(TYPE_CHAR))
			throw new ISEClientException("wrong param type "+type);
		
		return (String[])value;
	}
	
	String[][] getValueString2D()
	throws ISEClientException
	{
		if(dimension!=3)
			throw new ISEClientException("wrong param dimension "+dimension);
		if(!type.equals(TYPE_CHAR))
			throw new ISEClientException("wrong param type "+type);
		
		return (String[][])value;
	}
	
	byte getValueByte()
	throws ISEClientException
	{
		if(dimension!=1)
			throw new ISEClientException("wrong param dimension "+dimension);
		if(!type.equals(TYPE_BYTE))
			throw new ISEClientException("wrong param type "+type);
		// The element count must be exactly 1, and the value is then element 0 of the stored
		// byte[].
		if(count1D!=1)
			throw new ISEClientException("wrong element count "+count1D);

		return ((byte[])value)[0];
	}
	
	byte[] getValueByte1D()
	throws ISEClientException
	{
		if(dimension!=1)
			throw new ISEClientException("wrong param dimension "+dimension);
		if(!type.equals(TYPE_BYTE))
			throw new ISEClientException("wrong param type "+type);
		
		return (byte[])value;
	}
	
	byte[][] getValueByte2D()
	throws ISEClientException
	{
		if(dimension!=2)
			throw new ISEClientException("wrong param dimension "+dimension);
		if(!type.equals(TYPE_BYTE))
			throw new ISEClientException("wrong param type "+type);
		
		return (byte[][])value;
	}
	
	byte[][][] getValueByte3D()
	throws ISEClientException
	{
		if(dimension!=3)
			throw new ISEClientException("wrong param dimension "+dimension);
		if(!type.equals(TYPE_BYTE))
			throw new ISEClientException("wrong param type "+type);
		
		return (byte[][][])value;
	}
	
	short getValueShort()
	throws ISEClientException
	{
		if(dimension!=1)
			throw new ISEClientException("wrong param dimension "+dimension);
		if(!type.equals(TYPE_INT16))
			throw new ISEClientException("wrong param type "+type);
		if(count1D!=1)
			throw new ISEClientException("wrong element count "+count1D);

		return ((short[])value)[0];
	}
	
	short[] getValueShort1D()
	throws ISEClientException
	{
		if(dimension!=1)
			throw new ISEClientException("wrong param dimension "+dimension);
		if(!type.equals(TYPE_INT16))
			throw new ISEClientException("wrong param type "+type);
		
		return (short[])value;
	}
	
	short[][] getValueShort2D()
	throws ISEClientException
	{
		if(dimension!=2)
			throw new ISEClientException("wrong param dimension "+dimension);
		if(!type.equals(TYPE_INT16))
			throw new ISEClientException("wrong param type "+type);
		
		return (short[][])value;
	}
	
	short[][][] getValueShort3D()
	throws ISEClientException
	{
		if(dimension!=3)
			throw new ISEClientException("wrong param dimension "+dimension);
		if(!type.equals(TYPE_INT16))
			throw new ISEClientException("wrong param type "+type);
		
		return (short[][][])value;
	}
	
	int getValueInt()
	throws ISEClientException
	{
		if(dimension!=1)
			throw new ISEClientException("wrong param dimension "+dimension);
		// RID is accepted alongside INT32 here and in getValueInt1D, but not in the 2D and 3D int
		// getters.
		if(!(type.equals(TYPE_INT32)||type.equals(TYPE_RID)))
			throw new ISEClientException("wrong param type "+type);
		if(count1D!=1)
			throw new ISEClientException("wrong element count "+count1D);

		return ((int[])value)[0];
	}
	
	int[] getValueInt1D()
	throws ISEClientException
	{
		if(dimension!=1)
			throw new ISEClientException("wrong param dimension "+dimension);
		if(!(type.equals(TYPE_INT32)||type.equals(TYPE_RID)))
			throw new ISEClientException("wrong param type "+type);
		
		return (int[])value;
	}
	
	int[][] getValueInt2D()
	throws ISEClientException
	{
		if(dimension!=2)
			throw new ISEClientException("wrong param dimension "+dimension);
		if(!type.equals(TYPE_INT32))
			throw new ISEClientException("wrong param type "+type);
		
		return (int[][])value;
	}
	
	int[][][] getValueInt3D()
	throws ISEClientException
	{
		if(dimension!=3)
			throw new ISEClientException("wrong param dimension "+dimension);
		if(!type.equals(TYPE_INT32))
			throw new ISEClientException("wrong param type "+type);
		
		return (int[][][])value;
	}
	
	long getValueLong()
	throws ISEClientException
	{
		if(dimension!=1)
			throw new ISEClientException("wrong param dimension "+dimension);
		if(!type.equals(TYPE_INT64))
			throw new ISEClientException("wrong param type "+type);
		if(count1D!=1)
			throw new ISEClientException("wrong element count "+count1D);

		return ((long[])value)[0];
	}
	
	long[] getValueLong1D()
	throws ISEClientException
	{
		if(dimension!=1)
			throw new ISEClientException("wrong param dimension "+dimension);
		if(!type.equals(TYPE_INT64))
			throw new ISEClientException("wrong param type "+type);
		
		return (long[])value;
	}
	
	long[][] getValueLong2D()
	throws ISEClientException
	{
		if(dimension!=2)
			throw new ISEClientException("wrong param dimension "+dimension);
		if(!type.equals(TYPE_INT64))
			throw new ISEClientException("wrong param type "+type);
		
		return (long[][])value;
	}
	
	long[][][] getValueLong3D()
	throws ISEClientException
	{
		if(dimension!=3)
			throw new ISEClientException("wrong param dimension "+dimension);
		if(!type.equals(TYPE_INT64))
			throw new ISEClientException("wrong param type "+type);
		
		return (long[][][])value;
	}

	// print parameter
	void printParameter(PrintStream out)
	{
		// The header shows only count1D, which for a dimension-1 CHAR value is the byte length,
		// not the char count.
		out.println("NAME : "+name+" (type="+type+", dim="+dimension+", count="+count1D+")");
		
		// Dimension 1 prints its value on the same line as "VALUE: ", while dimensions 2 and 3
		// start a new line and list rows with their indexes.
		if(dimension==1) {
			out.print("VALUE: ");
			this.printValue1D(out);
		}
		else if(dimension==2) {
			out.println("VALUE: ");
			this.printValue2D(out);
		}
		else if(dimension==3) {
			out.println("VALUE: ");
			this.printValue3D(out);
		}

		out.println("-------------------------------------------------------------------------------");
	}

	private void printValue1D(PrintStream out)
	{
		// The class name separates boxed scalars from arrays, as in appendValueBytes.
		String className = value.getClass().getName();

		if(this.type.equals(TYPE_CHAR)){
			String v = (String)value;
			out.println(v);
		}
		else if(this.type.equals(TYPE_BYTE)){
			if(className.equals("java.lang.Byte")){
				out.println(((Byte)value).byteValue());
			}else{
				byte[] v = (byte[])value;
				// The first element is printed bare and each later one with a leading comma, so
				// {1,2,3} prints as 1,2,3 and an empty array prints an empty line.
				if(count1D!=0) out.print(v[0]);
				if(count1D>1) for(int i=1; i<count1D; i++){
					out.print(',');
					out.print(v[i]);
				}
				out.println();
			}
		}
		else if(this.type.equals(TYPE_INT16)){
			if(className.equals("java.lang.Short")){
				out.println(((Short)value).shortValue());
			}else{
				short[] v = (short[])value;
				if(count1D!=0) out.print(v[0]);
				if(count1D>1) for(int i=1; i<count1D; i++){
					out.print(',');
					out.print(v[i]);
				}
				out.println();
			}
		}
		else if(this.type.equals(TYPE_INT32)||this.type.equals(TYPE_RID)){
			if(className.equals("java.lang.Integer")){
				out.println(((Integer)value).intValue());
			}else{
				int[] v = (int[])value;
				if(count1D!=0) out.print(v[0]);
				if(count1D>1) for(int i=1; i<count1D; i++){
					out.print(',');
					out.print(v[i]);
				}
				out.println();
			}
		}
		else if(this.type.equals(TYPE_INT64)){
			if(className.equals("java.lang.Long")){
				out.println(((Long)value).longValue());
			}else{
				long[] v = (long[])value;
				if(count1D!=0) out.print(v[0]);
				if(count1D>1) for(int i=1; i<count1D; i++){
					out.print(',');
					out.print(v[i]);
				}
				out.println();
			}
		}

	}

	private void printValue2D(PrintStream out)
	{

		if(this.type.equals(TYPE_CHAR)){
			String[] v = (String[])value;
			for(int i=0; i<count1D; i++){
				// Each row is prefixed with its index, for example "  [0] 1,2", and an empty row
				// prints only the prefix.
				out.print("  ["+i+"] ");
				out.println(v[i]);
			}
		}
		else if(this.type.equals(TYPE_BYTE)){
			byte[][] v = (byte[][])value;
			for(int i=0; i<count1D; i++){
				out.print("  ["+i+"] ");
				if(count2D[i]!=0) out.print(v[i][0]);
				for(int j=1; j<count2D[i]; j++){
					out.print(',');
					out.print(v[i][j]);
				}
				out.println();
			}
		}
		else if(this.type.equals(TYPE_INT16)){
			short[][] v = (short[][])value;
			for(int i=0; i<count1D; i++){
				out.print("  ["+i+"] ");
				if(count2D[i]!=0) out.print(v[i][0]);
				for(int j=1; j<count2D[i]; j++){
					out.print(',');
					out.print(v[i][j]);
				}
				out.println();
			}
		}
		else if(this.type.equals(TYPE_INT32)){
			int[][] v = (int[][])value;
			for(int i=0; i<count1D; i++){
				out.print("  ["+i+"] ");
				if(count2D[i]!=0) out.print(v[i][0]);
				for(int j=1; j<count2D[i]; j++){
					out.print(',');
					out.print(v[i][j]);
				}
				out.println();
			}
		}
		else if(this.type.equals(TYPE_INT64)){
			long[][] v = (long[][])value;
			for(int i=0; i<count1D; i++){
				out.print("  ["+i+"] ");
				if(count2D[i]!=0) out.print(v[i][0]);
				for(int j=1; j<count2D[i]; j++){
					out.print(',');
					out.print(v[i][j]);
				}
				out.println();
			}
		}

	}

	private void printValue3D(PrintStream out)
	{

		if(this.type.equals(TYPE_CHAR)){
			String[][] v = (String[][])value;
			for(int i=0; i<count1D; i++){
				for(int j=0; j<count2D[i]; j++){
					// Cells are prefixed with both indexes, as in "  [1][0] ", and a blank line
					// follows each outer row.
					out.print("  ["+i+"]["+j+"] ");
					out.println(v[i][j]);
				}
				out.println();
			}
		}
		else if(this.type.equals(TYPE_BYTE)){
			byte[][][] v = (byte[][][])value;
			for(int i=0; i<count1D; i++){
				for(int j=0; j<count2D[i]; j++){
					out.print("  ["+i+"]["+j+"] ");
					if(count3D[i][j]!=0) out.print(v[i][j][0]);
					for(int k=1; k<count3D[i][j]; k++){
						out.print(',');
						out.print(v[i][j][k]);
					}
					out.println();
				}
				out.println();
			}
		}
		else if(this.type.equals(TYPE_INT16)){
			short[][][] v = (short[][][])value;
			for(int i=0; i<count1D; i++){
				for(int j=0; j<count2D[i]; j++){
					out.print("  ["+i+"]["+j+"] ");
					if(count3D[i][j]!=0) out.print(v[i][j][0]);
					for(int k=1; k<count3D[i][j]; k++){
						out.print(',');
						out.print(v[i][j][k]);
					}
					out.println();
				}
				out.println();
			}
		}
		else if(this.type.equals(TYPE_INT32)){
			int[][][] v = (int[][][])value;
			for(int i=0; i<count1D; i++){
				for(int j=0; j<count2D[i]; j++){
					out.print("  ["+i+"]["+j+"] ");
					if(count3D[i][j]!=0) out.print(v[i][j][0]);
					for(int k=1; k<count3D[i][j]; k++){
						out.print(',');
						out.print(v[i][j][k]);
					}
					out.println();
				}
				out.println();
			}
		}
		else if(this.type.equals(TYPE_INT64)){
			long[][][] v = (long[][][])value;
			for(int i=0; i<count1D; i++){
				for(int j=0; j<count2D[i]; j++){
					out.print("  ["+i+"]["+j+"] ");
					if(count3D[i][j]!=0) out.print(v[i][j][0]);
					for(int k=1; k<count3D[i][j]; k++){
						out.print(',');
						out.print(v[i][j][k]);
					}
					out.println();
				}
				out.println();
			}
		}

	}
	
}
