/*
 * Static string helpers: splitting and joining id lists, re-decoding text between charsets,
 * literal search-and-replace, escaping for HTML and JavaScript, a "key#value+key#value" map codec,
 * URL path and query parsing, and zero padding, digit grouping and decimal stripping for numbers.
 * The methods stand alone, except that mapToString and stringToMap are inverse forms,
 * normalizeNumber delegates to stripDecimal, parseQueryParams builds on getQueryString and
 * containsText on isEmpty. No state is held.
 */
package com.zalveno.ztteacher.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

@SuppressWarnings("rawtypes")
public class StringUtils2 {
	public static List splitToList(String url,String split)
	{
		List result = new ArrayList();
		// StringTokenizer treats each character of split as a delimiter and skips empty tokens, so
		// "a,,b" with "," gives [a, b].
		StringTokenizer m_t = new StringTokenizer(url,split);
		String para;
		int size = m_t.countTokens();
		for(int i=0;i<size;i++)
		{
			para = m_t.nextToken();
			if(para==null)
			{
				para = "";
			}
			result.add(para);
		}
		return result;
	}
	public static String joinWithComma(String[] stringIds)
	{
		String result;
		if(stringIds==null||stringIds.length==0)
		{
			result = "";
		}
		else
		{
			String t = "";
			for(int i=0;i<stringIds.length-1;i++)
			{
				t+=stringIds[i]+",";
			}
			// The last element is added without a trailing comma, so {"1","2","3"} gives "1,2,3";
			// a null element is written as "null".
			result = t+stringIds[stringIds.length-1];
		}
		return result;
	}
	public static String joinQuoted(String[] stringIds)
	{
		String result;
		if(stringIds==null||stringIds.length==0)
		{
			result = "";
		}
		else
		{
			String t = "";
			for(int i=0;i<stringIds.length-1;i++)
			{
				t+="'"+stringIds[i]+"',";
			}
			// Each element is wrapped in single quotes, so {"1","2"} gives "'1','2'".
			result = t+"'"+stringIds[stringIds.length-1]+"'";
		}
		return result;
	}
	public static String joinQuotedObjects(Object[] stringIds)
	{
		String result;
		if(stringIds==null||stringIds.length==0)
		{
			result = "";
		}
		else
		{
			String t = "";
			for(int i=0;i<stringIds.length-1;i++)
			{
				t+="'"+stringIds[i]+"',";
			}
			result = t+"'"+stringIds[stringIds.length-1]+"'";
		}
		return result;
	}
	public static String isoToGbk(String str) {
		try {
			if (str != null)
				str = new String(str.getBytes("iso-8859-1"), "gbk");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			str = null;
		}
		return str;
	}
	public static String isoToUtf8(String str) {
		try {
			if (str != null)
				str = new String(str.getBytes("iso-8859-1"), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			str = null;
		}
		return str;
	}
	public static String recode(String str, String from, String to) {
		try {
			if (str != null)
				str = new String(str.getBytes(from), to);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			str = null;
		}
		return str;
	}
	public static String decodeWithCharset(String str, String charset) {
		try {
			if (str != null)
				str = new String(str.getBytes(), charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			str = null;
		}
		return str;
	}
	/**
	 * The match is literal, not a regular expression: "a.b.c" with "." and "-" gives "a-b-c".
	 */
	public static String replaceAll(String string, String regex1, String regex2) {
		String sTemp = "";
		String leftS = null;
		int end = 0;
		int regexlen = regex1.length();
		do {
			end = string.indexOf(regex1);
			if (end == -1) {
				sTemp += string;
				return sTemp;
			}
			leftS = string.substring(0, end);
			sTemp += leftS;
			sTemp += regex2;
			string = string.substring(end + regexlen);
		} while (true);
	}
	public static String escapeHtml(String html) {
		if (html == null) {
			return "";
		}
		char[] chars = new char[html.length()];
		html.getChars(0, html.length(), chars, 0);
		StringBuffer htmlBuffer = new StringBuffer(chars.length + 50);
		for (int j = 0; j < chars.length; j++) {
			switch (chars[j]) {
			case '<':
				htmlBuffer.append("&lt;");
				break;
			case '>':
				htmlBuffer.append("&gt;");
				break;
			case '"':
				htmlBuffer.append("&quot;");
				break;
			case '&':
				htmlBuffer.append("&amp;");
				break;
			case '\'':
				htmlBuffer.append("&#39;"); 
				break;
			// '\r' and '\n' each become <BR>, so a "\r\n" line ending produces two breaks.
			case '\r':
				htmlBuffer.append("<BR>");
				break;
			case '\n':
				htmlBuffer.append("<BR>");
				break;
			default:
				htmlBuffer.append(chars[j]);
				break;
			}
		}
		return htmlBuffer.toString();
	}
	public static String replaceChars(String intext, String[][] charsMap) {
		if (intext == null) {
			return "";
		}
		char[] inChars = new char[intext.length()];
		intext.getChars(0, intext.length(), inChars, 0);
		StringBuffer outBuffer = new StringBuffer(inChars.length + 50);
		for (int i = 0; i < inChars.length; i++) {
			boolean foundIt = false;
			for (int j = 0; j < charsMap.length; j++) {
				// Each row's first cell is matched against one character, and the first matching
				// row wins.
				if (String.valueOf(inChars[i]).equals(charsMap[j][0])) {
					outBuffer.append(charsMap[j][1]);
					foundIt = true;
					break;
				}
			}
			if (!foundIt)
				outBuffer.append(inChars[i]);
		}
		return outBuffer.toString();
	}
	public static boolean containsString(String[] strings, String string) {
		if (strings == null || strings.length == 0) {
			return false;
		}
		boolean temFlag = false;
		for (int i = 0; i < strings.length; i++) {
			if (strings[i].equals(string)) {
				temFlag = true;
				break;
			}
		}
		return temFlag;
	}
	/** Serializes the map as "key#value" entries joined by "+". */
	public static String mapToString(Map map) {
		StringBuffer header = new StringBuffer();
		java.util.Set set = map.keySet();
		java.util.Iterator it = set.iterator();
		String key;
		while (it.hasNext()) {
			key = it.next().toString();
			header.append("+" + key + "#" + map.get(key));
		}
		// substring(1) drops the leading "+" of the first entry; {a=1, b=2} gives "a#1+b#2" in the
		// map's iteration order. An empty map gives "".
		return header.length() == 0 ? "" : header.toString().substring(1, header.length());
	}
	/** Parses the "key#value+key#value" form written by mapToString. */
	public static Map stringToMap(String paramterMapString) {
		Map paramterMap = new HashMap();
		if (paramterMapString == null
				|| paramterMapString.trim().length() == 0) {
			return paramterMap;
		}
		// Entries that do not split into exactly two parts on '#' are dropped, so "a#1+b" gives
		// {a=1}; keys or values containing '+' or '#' do not survive a round trip.
		String[] paramterKeyValuePairs = paramterMapString.split("\\+");
		for (int i = 0; i < paramterKeyValuePairs.length; i++) {
			String[] paramterKeyValuePair = paramterKeyValuePairs[i]
					.split("#");
			if (paramterKeyValuePair.length == 2) {
				paramterMap.put(paramterKeyValuePair[0],
						paramterKeyValuePair[1]);
			}
		}
		return paramterMap;
	}
	public static String[] splitOnce(String string, String separator) {
		String[] results = new String[2];
		results[0] = "";
		results[1] = string;
		// The separator is a regular expression. With no match the result is {"", string};
		// otherwise every piece is returned, so "a:b:c" with ":" gives three elements.
		String[] temp = string.split(separator);
		if (temp.length == 1) {
			results[1] = temp[0];
		} else {
			results = temp;
		}
		return results;
	}
	public static boolean isEmptyObject(Object object) {
		return object == null || object.toString().length() == 0;
	}
	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}
	public static String trimToEmpty(String string) {
		// Whitespace-only input also returns "".
		return string == null || string.trim().length() == 0 ? "" : string
				.trim();
	}
	public static String escapeJs(String data) {
		String escapeData = data;
		if (data != null) {
			final StringBuffer buffer = new StringBuffer(data.length());
			char prevCh = 0;
			for (int i = 0; i < data.length(); i++) {
				final char ch = data.charAt(i);
				if (ch == '\"') {
					buffer.append("\\\"");
				} else if (ch == '\'') {
					buffer.append("\\'");
				} else if (ch == '\\') {
					buffer.append("\\\\");
				} else if (ch == '\t') {
					buffer.append("\\t");
				} else if (ch == '\n') {
					// A '\n' right after '\r' is skipped, so "\r\n" turns into a single \n escape.
					if (prevCh != '\r')
						buffer.append("\\n");
				} else if (ch == '\r') {
					buffer.append("\\n");
				} else if (ch == '\f') {
					buffer.append("\\f");
				} else {
					buffer.append(ch);
				}
				prevCh = ch;
			}
			escapeData = buffer.toString();
		}
		return escapeData;
	}
	public static boolean containsIgnoreCase(List<String> strings,
			String string) {
		boolean temFlag = false;
		for (int i = 0; i < strings.size(); i++) {
			if (strings.get(i).equalsIgnoreCase(string)) {
				temFlag = true;
				break;
			}
		}
		return temFlag;
	}
	public static boolean arrayContainsIgnoreCase(String[] strings, String string) {
		boolean temFlag = false;
		for (int i = 0; i < strings.length; i++) {
			if (strings[i].equalsIgnoreCase(string)) {
				temFlag = true;
				break;
			}
		}
		return temFlag;
	}
	public static String replaceFirst(String string, String regex1,
			String regex2) {
		String sTemp = "";
		int start = 0;
		int end = 0;
		int regexlen = regex1.length();
		end = string.indexOf(regex1);
		if (end != -1) {
			sTemp += string.substring(start, end);
			sTemp += regex2;
			string = string.substring(end + regexlen);
		}
		sTemp += string;
		return sTemp;
	}
	public static boolean containsText(String string, String text) {
		return !isEmpty(string) && string.indexOf(text) != -1;
	}
	public static String getUrlPath(final String url) {
		final String temp = url.trim().toLowerCase();
		final String[] arr = temp.split("[?]");
		String path = null;
		if (temp.length() > 0 && arr.length > 1 && arr[0] != null) {
			path = arr[0];
		}
		return path;
	}
	private static String getQueryString(final String url) {
		final String temp = url.trim().toLowerCase();
		final String[] arr = temp.split("[?]");
		String queryString = null;
		if (temp.length() > 1 && arr.length > 1 && arr[1] != null) {
			queryString = arr[1];
		}
		return queryString;
	}
	public static Map<String, String> parseQueryParams(final String url) {
		final Map<String, String> params = new HashMap<String, String>();
		final String queryString = getQueryString(url);
		if (queryString != null) {
			// For "x?b=1&c" the result is {b=1, c=""}; keys and values are lowercase, and for
			// "k=v=w" only v is kept.
			final String[] split = queryString.split("[&]");
			for (final String param : split) {
				final String[] split2 = param.split("[=]");
				if (split2.length > 1) {
					params.put(split2[0], split2[1]);
				} else if (!split2[0].isEmpty()) {
					params.put(split2[0], "");
				}
			}
		}
		return params;
	}
	public static String padString(String str, int length, String pos) {
		int len = str.length();
		if (len < length) {
			// Zeros are added one at a time on the left when pos is "0", otherwise on the right:
			// ("7", 3, "0") gives "007".
			while (len < length) {
				StringBuffer sb = new StringBuffer();
				if (pos.equals("0")) {
					sb.append("0").append(str);
				} else {
					sb.append(str).append("0");
				}
				str = sb.toString();
				len = str.length();
			}
		}
		return str;
	}
	public static String nullToEmpty(String string) {
		// The literal text "null" is also treated as empty.
		return string == null || string.equals("null") ? "" : string;
	}
	public static String stripDecimal(String str) {
		if (str.indexOf(".") < 0) {
			return str;
		}
		// Cuts at the first '.' without rounding: "12.99" gives "12".
		return str.substring(0, str.indexOf("."));
	}
	public static String insertSeparator(String str, int step, String pos,
			String sepChar) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			if (pos.equals("0")) {
				if (i % step == 0 && i > 0)
					result.append(sepChar);
				result.append(str.charAt(i));
			} else {
				// When pos is not "0", groups are counted from the right end: ("1234567", 3, "1",
				// ",") gives "1,234,567", while pos "0" gives "123,456,7".
				if ((str.length() - i) % step == 0 && i > 0)
					result.append(sepChar);
				result.append(str.charAt(i));
			}
		}
		return result.toString();
	}
	/** The same as stripDecimal: "12.0" gives "12". */
	public static String normalizeNumber(String str) {
		return stripDecimal(str);
	}
}
