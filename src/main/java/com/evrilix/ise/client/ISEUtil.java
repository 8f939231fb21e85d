package com.evrilix.ise.client;

/**
 * JSON 출력 및 시간 출력에 사용되는 util class이다.
 */

public class ISEUtil {
	/**
	 * JSON string literal 안에 쓸 수 있도록 escape한다. 따옴표는 호출자가 쓴다.
	 * @param str
	 * @return escape된 string
	 */
	public static String convertToJson(String str)
	{
		StringBuffer out = new StringBuffer(str.length());
		for(int i=0; i<str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '"':	out.append("\\\""); break;
			case '\\':	out.append("\\\\"); break;
			case '\n':	out.append("\\n"); break;
			case '\r':	out.append("\\r"); break;
			case '\t':	out.append("\\t"); break;
			default:
				if (c < 0x20)
					out.append(String.format("\\u%04x", (int)c));
				else
					out.append(c);
			}
		}
		return out.toString();
	}
	/**
	 * millisecond를 HH:MM:SS.mmm 형태로 변환한다.
	 * @param millis
	 * @return 3723004일시 결과는 01:02:03.004이다. 음수이면 "-"이다.
	 */
	public static String convertMillisecondToFormedString(int millis)
	{
		if (millis < 0)
			return "-";
		return String.format("%02d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60,
				millis / 1000 % 60, millis % 1000);
	}
}
