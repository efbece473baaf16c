/*
 * Converts, checks and compares dates held as "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss[.SSS]" text,
 * epoch milliseconds and Date objects, all in the default time zone. Hand-split strings go through
 * parseToMillis into a Calendar and come back out through formatTime, and daysBetween, shiftDate
 * and formatDate build on that pair. The week helpers use Monday-first weeks whose first week must
 * hold seven days. formatRelative labels a timestamp in Chinese relative to now, reusing a static
 * Calendar and formatters that are created on first use.
 */
package com.zalveno.ztteacher.util;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;

public class DateUtil {

	/**
	 * Created once and reused by every parseTimestamp call.
	 */
	private static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final int TYPE_YEAR_MONTH = 0;
	public static final int TYPE_DATE = 1;
	public static final int TYPE_DATE_TIME = 2;
	public static final int TYPE_DATE_TIME_MILLIS = 3;
	/**
	 * 86,400,000 fits in an int; callers widen to long before multiplying it by a day count.
	 */
	public static final int MILLIS_PER_DAY = 24 * 3600 * 1000;

	/**
	 * 演示
	 */
	public static void demo(String[] args) throws Throwable {
		// Prints "0-2": day 1 is before day 28, so a month is borrowed, leaving 0 months and the 2
		// days from 2004-02-28 to 2004-03-01 in a leap year.
		int[] result = diffYearMonthDay("2004-03-1 12:3:15.123", "2004-02-28 12:3:15.123");
		System.out.println(result[0] + "-" + result[1]);
		System.out.println(getToday());
		System.out.println(getNowWithMillis());
		System.out.println(getNowDateTime());
	}

	/**
	 * 支持yyyy-MM-dd和yyyy-MM-dd HH:mm:ss
	 */
	public static int getYear(String ymd) {
		// Needs exactly four year digits at the start.
		return Integer.parseInt(ymd.substring(0, 4));
	}

	/**
	 * 支持yyyy-MM-dd和yyyy-MM-dd HH:mm:ss
	 */
	public static int getMonth(String ymd) {
		// Reads from index 5 to the next dash, so "2004-3-01" gives 3 just as "2004-03-01" does.
		return Integer.parseInt(ymd.substring(5, ymd.indexOf("-", 5)));
	}

	/**
	 * 支持yyyy-MM-dd和yyyy-MM-dd HH:mm:ss
	 */
	public static int getDay(String ymd) {
		// Takes the text after the last dash, cut at a space: "2004-02-28 12:03:15" gives 28.
		int lastDash = ymd.lastIndexOf("-");
		String dayStr = ymd.substring(lastDash + 1);
		if (dayStr.indexOf(" ") != -1) {
			dayStr = dayStr.substring(0, dayStr.indexOf(" ")); // 支持yyyy-MM-dd HH:mm:ss
		}
		return Integer.parseInt(dayStr);
	}

	public static String getToday() {
		return formatDate(System.currentTimeMillis());
	}

	/**
	 * @return yyyy-MM-dd HH:mm:ss.SSS
	 */
	public static String getNowWithMillis() {
		return formatTime(System.currentTimeMillis(), TYPE_DATE_TIME_MILLIS);
	}

	/**
	 * 得到当前日期，格式：yyyy-MM-dd HH:mm:ss
	 */
	public static String getNowDateTime() {
		return formatDateTime(System.currentTimeMillis());
	}

	public static boolean isValidDateTime(String ymdhmsSSS) {
		boolean isValid = false;
		// Tokens are year, month and a rest that is either a day alone or a day, a space and a
		// time. Non-numeric parts make parseInt throw NumberFormatException and fewer than three
		// parts make nextToken throw NoSuchElementException, so only well-shaped text yields
		// false.
		StringTokenizer st = new StringTokenizer(ymdhmsSSS, "-");
		String year = st.nextToken();
		String month = st.nextToken();
		String day = null;
		String time = null;
		String dayAndTime = st.nextToken();
		if (dayAndTime.indexOf(" ") != -1) {
			day = dayAndTime.substring(0, dayAndTime.indexOf(" "));
			boolean dateValid = isValidDate(year, month, day);
			time = dayAndTime.substring(dayAndTime.indexOf(" ") + 1);
			if (dateValid && isValidTime(time)) {
				isValid = true;
			}
		} else {
			isValid = isValidDate(year, month, dayAndTime);
		}
		return isValid;
	}

	private static boolean isValidDate(String year, String month, String day) {
		return isValidDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
	}

	/**
	 * Requires a year whose decimal text has four characters, a month of 1 to 12 and a day within
	 * that month: 2004-02-29 passes, 2100-02-29 fails.
	 */
	private static boolean isValidDate(int year, int month, int day) {
		boolean isValid = false;
		// Built per call because February's entry is changed for leap years.
		int[] daysOfMonths = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		try {
			if ((year + "").length() == 4) {
				if (isLeapYear(year)) {
					daysOfMonths[1] = 29;
				}
				if (month >= 1 && month <= 12) {
					if (day >= 1 && day <= daysOfMonths[month - 1]) {
						isValid = true;
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return isValid;
	}

	/**
	 * Accepts HH:mm:ss or HH:mm:ss.SSS with hour under 24, minute and second under 60 and millis
	 * under 1000; null or empty means midnight. A seconds part with two dots is rejected, while
	 * fewer than three colon parts throws ArrayIndexOutOfBoundsException.
	 */
	private static boolean isValidTime(String hms) {
		boolean isValid = true;
		if (hms == null || hms.equals(""))
			hms = "00:00:00.000";
		String[] h_m_s = hms.split(":");
		String[] ss_SSS = h_m_s[2].split("\\.");
		boolean hm_part_valid = Integer.parseInt(h_m_s[0]) < 24 && Integer.parseInt(h_m_s[1]) < 60;
		if (ss_SSS.length == 2) {
			if (!hm_part_valid || (Integer.parseInt(ss_SSS[0]) >= 60 || Integer.parseInt(ss_SSS[1]) >= 1000)) {
				isValid = false;
			}
		} else if (ss_SSS.length == 1){
			if (!hm_part_valid || Integer.parseInt(h_m_s[2]) >= 60) {
				isValid = false;
			}			
		}else{
			isValid = false;
		}
		return isValid;
	}
	
	private static boolean isLeapYear(int year) {
		// && binds tighter than ||, giving divisible by 4 and not by 100, or divisible by 400, so
		// 1900 is not leap and 2000 is.
		return year % 4 == 0 && !(year % 100 == 0) || year % 400 == 0;
	}

	public static long parseToMillis(String ymdhmsOfymd) {
		// No space means a date alone, read as midnight; otherwise the first two space-separated
		// parts are the date and the time.
		if (ymdhmsOfymd.indexOf(" ") == -1) {
			return toMillis(ymdhmsOfymd, null);
		} else {
			String[] date_time = ymdhmsOfymd.split(" ");
			return toMillis(date_time[0], date_time[1]);
		}
	}

	/**
	 * Calendar.getInstance starts at the current instant, so every field down to MILLISECOND is
	 * set to leave nothing from now behind. The calendar is lenient, so day 32 of January becomes
	 * 1 February.
	 */
	private static long toMillis(String ymd, String hms) {
		if (hms == null || hms.equals("")) {
			hms = "00:00:00.000";
		}
		String[] y_m_d = ymd.split("-");
		String[] h_m_s = hms.split(":");
		String[] ss_SSS = h_m_s[2].split("\\.");
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, Integer.parseInt(y_m_d[0]));
		calendar.set(Calendar.MONTH, Integer.parseInt(y_m_d[1]) - 1);
		calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(y_m_d[2]));
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(h_m_s[0]));
		calendar.set(Calendar.MINUTE, Integer.parseInt(h_m_s[1]));
		// A dotted seconds part like "15.123" gives 15 s and 123 ms; the fraction is read as a
		// whole number, so "15.5" gives 5 ms.
		if (ss_SSS.length > 1) {
			calendar.set(Calendar.SECOND, Integer.parseInt(ss_SSS[0]));
			calendar.set(Calendar.MILLISECOND, Integer.parseInt(ss_SSS[1]));
		} else {
			calendar.set(Calendar.SECOND, Integer.parseInt(h_m_s[2]));
			calendar.set(Calendar.MILLISECOND, 0);
		}
		return calendar.getTimeInMillis();
	}

	/**
	 * @return yyyy-MM-dd
	 */
	public static String formatDate(long millis) {
		return formatTime(millis, TYPE_DATE);
	}

	private static String formatDateTime(long millis) {
		return formatTime(millis, TYPE_DATE_TIME);
	}

	public static String formatDate(String ymdhmsOfymd, int formatType) {
		// Round-trips through milliseconds, so "2004-3-1 12:3:15" comes back padded, e.g.
		// "2004-03-01" for TYPE_DATE.
		return formatTime(parseToMillis(ymdhmsOfymd), formatType);
	}

	public static String formatTime(long millis, int formatType) {
		// Negative millis and an unknown formatType both give the empty string.
		String result = "";
		if (millis < 0)
			return result;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int date = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int millisecond = calendar.get(Calendar.MILLISECOND);
		switch (formatType) {
		case TYPE_YEAR_MONTH:
			result = year + "-" + (month < 10 ? "0" + month : "" + month);
			break;
		case TYPE_DATE:
			result = year + "-" + (month < 10 ? "0" + month : "" + month) + "-" + (date < 10 ? "0" + date : "" + date);
			break;
		case TYPE_DATE_TIME:
			result = year + "-" + (month < 10 ? "0" + month : "" + month) + "-" + (date < 10 ? "0" + date : "" + date)
					+ " " + (hour < 10 ? "0" + hour : "" + hour) + ":" + (minute < 10 ? "0" + minute : "" + minute)
					+ ":" + (second < 10 ? "0" + second : "" + second);
			break;
		case TYPE_DATE_TIME_MILLIS:
			// Pads to three digits: 5 gives ".005", 42 gives ".042", 123 gives ".123".
			String SSS = "." + (millisecond < 10 ? "00" + millisecond : millisecond < 100 ? "0" + millisecond : ""
					+ millisecond);
			result = year + "-" + (month < 10 ? "0" + month : "" + month) + "-" + (date < 10 ? "0" + date : "" + date)
					+ " " + (hour < 10 ? "0" + hour : "" + hour) + ":" + (minute < 10 ? "0" + minute : "" + minute)
					+ ":" + (second < 10 ? "0" + second : "" + second) + SSS;
			break;
		}
		return result;
	}

	/**
	 * 返回day1与day2相差的天数
	 */
	public static int daysBetween(String day1, String day2) {
		// Both days are first cut to their date, so times of day are ignored: "2004-03-01
		// 23:00:00" against "2004-03-01 01:00:00" gives 0.
		long millis1 = parseToMillis(formatDate(day1, TYPE_DATE));
		long millis2 = parseToMillis(formatDate(day2, TYPE_DATE));
		// Positive when day1 is later; e.g. "2004-03-01" and "2004-02-28" give 2. The quotient is
		// rounded, so a 23- or 25-hour day still counts as one.
		return (int) Math.round((double) (millis1 - millis2) / MILLIS_PER_DAY);
	}

	/**
	 * 返回相差几个月零几天
	 * 
	 * @param day1
	 *            yyyy-MM-dd
	 * @param day2
	 *            yyyy-MM-dd
	 */
	public static int[] diffYearMonthDay(String day1, String day2) {
		int year1 = getYear(day1);
		int month1 = getMonth(day1);
		int day1_ = getDay(day1);
		int year2 = getYear(day2);
		int month2 = getMonth(day2);
		int day2_ = getDay(day2);
		int year_diff = year1 - year2;
		int month_diff = month1 - month2;
		// Counts calendar months only: "2004-05-20" against "2003-11-10" gives 12 - 6 = 6 months
		// and 10 days.
		int totalMonth_diff = year_diff * 12 + month_diff;
		int residualDay = day1_ - day2_;
		// When day1's day is before day2's day, one month is borrowed and the days are counted
		// back to day2's day in the month before day1, or to that month's last day if it is shorter.
		if (day1_ < day2_) {
			totalMonth_diff--;
			month1--;
			// Example: "2004-03-15" against "2004-01-31" borrows down to 1 month, caps day 31 to
			// 29 for February 2004, and counts 15 days from 2004-2-29. When day1 is in January,
			// month1 becomes 0, which the lenient Calendar in dayInMonth and toMillis reads as
			// December of the year before.
			residualDay = daysBetween(day1, year1 + "-" + month1 + "-" + dayInMonth("" + year1, "" + month1, "" + day2_));
		}
		return new int[] { totalMonth_diff, residualDay };
	}

	public static String shiftDate(String date, int numDays, int formatType) {
		// The long cast keeps numDays * 86,400,000 from overflowing int; 25 days is already
		// 2,160,000,000.
		return formatTime(parseToMillis(date) + (long) numDays * MILLIS_PER_DAY, formatType);
	}

	/**
	 * 按天数增减日期，返回yyyy-MM-dd
	 */
	public static String addDays(String date, int numDays) {
		return shiftDate(date, numDays, TYPE_DATE);
	}

	public static String addMonths(String yearmonth, int numMonth) {
		// The month is normalised into 1 to 12 with the year carried, then the day is lowered
		// until the date exists: "2004-01-31" plus 1 gives "2004-02-29", and plus 13 gives
		// "2005-02-28".
		int year = getYear(yearmonth);
		int month = getMonth(yearmonth) + numMonth;
		int day = getDay(yearmonth);
		if (month > 12) {
			// Month 14 gives year + 1 and month 2; month 25 gives year + 2 and month 1.
			year = year + (month - 1) / 12;
			month = (month - 1) % 12 + 1;
		} else if (month < 1) {
			// Adds 12 until the month is at least 1, one year back per step: 0 becomes 12 of the
			// year before, and -13 becomes 11 two years back.
			int monthBack = 0;
			while (true) {
				monthBack++;
				month += 12;
				if (month >= 1)
					break;
			}
			year = year - monthBack;
		}
		while (!isValidDate(year, month, day)) {
			day--;
		}
		return year + "-" + (month < 10 ? "0" + month : "" + month) + "-" + (day < 10 ? "0" + day : "" + day);
	}

	public static Date parseDate(String date) throws ParseException {
		// Parses in the Simplified Chinese MEDIUM date style, whose pattern comes from the
		// platform's locale data.
		return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.SIMPLIFIED_CHINESE).parse(date);
	}

	public static Date parseDateTime(String datetime) throws ParseException {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.SIMPLIFIED_CHINESE).parse(
				datetime);
	}

	public static String dateToString(Date date) {
		return date.toString();
	}

	/**
	 * 根据日期串获取某一天是星期几
	 * 
	 * @param str
	 *            输入日期yyyy-mm-dd
	 * @return 0表示星期日，1表示星期一.... 6表示星期六
	 */
	public static int getWeekDayIndex(String str) {
		// Dashes become slashes because the deprecated Date(String) parser reads "2004/03/01" as
		// year, month and day in the local zone; DAY_OF_WEEK runs from 1 for Sunday to 7, hence
		// the minus 1.
		int pos = str.indexOf("-");
		if (pos != -1)
			str = str.replace("-", "/");
		Calendar calendar = Calendar.getInstance();
		Date date = new Date(str);
		calendar.setTime(date);
		int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		return week;
	}

	/**
	 * 得到星期几的名称
	 * 
	 * @param str
	 *            输入日期yyyy-mm-dd
	 */
	public static String getWeekDayName(String str) {
		String[] weekDays = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
		int week = getWeekDayIndex(str);
		if (week < 0) {
			week = 0;
		}
		return weekDays[week];
	}

	/**
	 * 得到星期几
	 * 
	 * @param str
	 *            输入日期yyyy-mm-dd
	 * @return 0表示星期日，1表示星期一.... 6表示星期六
	 */
	public static Integer getWeekDayIndexOrZero(String str) {
		int week = getWeekDayIndex(str);
		if (week < 0) {
			week = 0;
		}
		return week;
	}

	/**
	 * @param begin
	 *            yyyy-MM-dd HH:mm:ss
	 * @param end
	 *            yyyy-MM-dd HH:mm:ss
	 */
	public static long daysBetweenTimes(String begin, String end) {
		long difference = diffSeconds(begin, end);
		// Integer division truncates toward zero: 36 hours apart gives 1 day, and -36 hours gives
		// -1.
		return difference / (3600 * 24);
	}

	public static long hoursBetween(String begin, String end) {
		long difference = diffSeconds(begin, end);
		return difference / 3600;
	}

	public static long minutesBetween(String begin, String end) {
		long difference = diffSeconds(begin, end);
		return difference / 60;
	}

	public static long secondsBetween(String begin, String end) {
		return diffSeconds(begin, end);
	}

	/**
	 * Positive when end is later. Both strings must match yyyy-MM-dd HH:mm:ss; if either fails to
	 * parse, the trace is printed and 0 is returned.
	 */
	private static long diffSeconds(String begin, String end) {
		long beginLongTime = 0;
		long endLongTime = 0;
		long difference = 0;

		SimpleDateFormat sdfYMDHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date begDate = sdfYMDHMS.parse(begin);
			Date currTime = sdfYMDHMS.parse(end);
			beginLongTime = begDate.getTime();
			endLongTime = currTime.getTime();
			difference = ((endLongTime - beginLongTime) / 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return difference;
	}

	/**
	 * 转换时间。将yyyy-MM-dd HH:mm:ss转成毫秒，解析失败返回-1
	 */
	public static long parseTimestamp(String date) {
		long timestamp = -1;
		try {
			timestamp = DATE_TIME_FORMAT.parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return timestamp;
	}

	/**
	 * 将时间戳（毫秒）转换成显示时间.</br>
	 * 刚刚：60秒内</br>
	 * N分钟前：60分钟内</br>
	 * 今天 HH:mm：当天内</br>
	 * 昨天 HH:mm：昨天</br>
	 * 前天 HH:mm：前天</br>
	 * M月d日 HH:mm：31天内</br>
	 * M月d日 HH:mm：当年内</br>
	 * yyyy年 M月d日 HH:mm：其它</br>
	 * @param timestamp 时间戳（毫秒）
	 * @return 格式化后的字符串
	 */
	private static Calendar cachedCalendar = null;
	/**
	 * Created on first use and kept for later formatRelative calls; cachedCalendar is reset to the
	 * given timestamp on each call.
	 */
	private static SimpleDateFormat timeFormat = null;
	private static SimpleDateFormat monthDayTimeFormat = null;
	private static SimpleDateFormat yearMonthDayTimeFormat = null;
	
	/**
	 * Checks tiers in order of elapsed time: under 60 s, under 60 min, same date within 24 h, then
	 * under 31 days (yesterday, the day before, or month and day), then the same year within
	 * twelve 31-day blocks, else the full date. A future timestamp gives a negative delta and
	 * lands in the first tier; 150 s gives "2分钟前" because 150 / 60 truncates to 2.
	 */
	public static String formatRelative(long timestamp) {
		String string = null; // 返回展示时间
		long curMillis = System.currentTimeMillis();
		Calendar current = Calendar.getInstance();
		if (cachedCalendar == null)
			cachedCalendar = Calendar.getInstance();
		cachedCalendar.setTimeInMillis(timestamp);

		long deltaMillis = curMillis - timestamp; // 上次时间和当前时间的差距（毫秒）
		long deltaSeconds = deltaMillis / 1000;
		if (deltaSeconds < 60) { // 60秒内
			string = "刚刚";
		} else {
			long deltaMinutes = deltaSeconds / 60;
			if (deltaMinutes < 60) { // 60分钟内
				string = deltaMinutes + "分钟前";
			} else {
				long deltaHours = deltaMinutes / 60;
				// The 24-hour limit keeps the day-of-year match from pairing dates in different
				// years.
				if (deltaHours < 24 && isSameDay(current, cachedCalendar)) { // 24小时内且为同一天
					if (timeFormat == null) {
						timeFormat = new SimpleDateFormat("HH:mm");
					}
					string = "今天 " + timeFormat.format(cachedCalendar.getTime());
				} else {
					long deltaDays = deltaHours / 24;
					if (deltaDays < 31) {
						// A span under 24 hours that crossed midnight also lands here: at 01:00, a
						// 22:00 timestamp from the day before is 3 hours old and shows as "昨天
						// 22:00".
						if (isYesterday(current, cachedCalendar)) { // 日序相差1天判定为昨天
							if (timeFormat == null) {
								timeFormat = new SimpleDateFormat("HH:mm");
							}
							string = "昨天 " + timeFormat.format(cachedCalendar.getTime());
						} else if (isDayBeforeYesterday(current, cachedCalendar)) {
							if (timeFormat == null) {
								timeFormat = new SimpleDateFormat("HH:mm");
							}
							string = "前天 " + timeFormat.format(cachedCalendar.getTime());
						} else {
							if (monthDayTimeFormat == null) {
								monthDayTimeFormat = new SimpleDateFormat("M月d日 HH:mm");
							}
							string = new StringBuilder(monthDayTimeFormat.format(cachedCalendar.getTime())).toString();
						}
					} else {
						// Months are 31-day blocks, so 40 days gives 1; a date from the previous
						// calendar year goes to the form with the year even when it is only a few
						// weeks old.
						long deltaMonths = deltaDays / 31;
						if (deltaMonths < 12 && isSameYear(current, cachedCalendar)) {
							if (monthDayTimeFormat == null) {
								monthDayTimeFormat = new SimpleDateFormat("M月d日 HH:mm");
							}
							string = "" + monthDayTimeFormat.format(cachedCalendar.getTime());
						} else {
							if (yearMonthDayTimeFormat == null) {
								yearMonthDayTimeFormat = new SimpleDateFormat("yyyy年 M月d日 HH:mm");
							}
							string = "" + yearMonthDayTimeFormat.format(cachedCalendar.getTime());
						}
					}
				}
			}
		}
		return string;
	}
	private static boolean isSameDay(Calendar cal1, Calendar cal2) { // 判断是否是同一天（比较一年中的第几天）
		return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}
	private static boolean isSameYear(Calendar cal1, Calendar cal2) { // 判断是否是同一年
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
	}
	private static boolean isYesterday(Calendar cal1, Calendar cal2) { // 判断是否是昨天，cal1 为当前时间，cal2 为上次保存时间
		// Clones so cal2 is left unchanged; adding a day rolls over month and year ends, e.g. 31
		// December to 1 January, which is why the years are compared too.
		Calendar next = (Calendar) cal2.clone();
		next.add(Calendar.DATE, 1);
		return isSameYear(cal1, next) && isSameDay(cal1, next);
	}
	private static boolean isDayBeforeYesterday(Calendar cal1, Calendar cal2) { // 判断是否是前天
		// Uses day-of-year numbers alone: day 60 against day 58 gives true.
		return cal1.get(Calendar.DAY_OF_YEAR) - cal2.get(Calendar.DAY_OF_YEAR) == 2;
	}
	

	@SuppressLint("SimpleDateFormat")
	public static String formatLoose(String date) {
		// Single-letter m and s still accept one or two digits, so "2004-03-01 12:3:5" parses. On
		// a parse failure, date1 stays null and is passed as null to TimeFormatter.formatRelative.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:m:s");
		Date date1 = null;
		try {
			date1 = formatter.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return TimeFormatter.formatRelative(date1);
	}
	
	/**
	 * 计算该时间的前一天
	 * @param nowtime 传入的时间
	 * @return 前一天的时间
	 */
	public static String previousDay(String nowtime){
		Calendar ca = Calendar.getInstance();//得到一个Calendar的实例 
		Date date = null;
		try {
			// The "yy" pattern still reads "2004" as 2004, since SimpleDateFormat takes a year of
			// other than two digits literally.
			date = new SimpleDateFormat( "yy-MM-dd").parse(nowtime);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		ca.setTime(date); //设置时间为传入的时间 
		// The lenient Calendar rolls day 0 back into the previous month: "2004-03-01" gives
		// "2004-02-29".
		ca.set(Calendar.DATE, ca.get(Calendar.DATE) - 1);//天数减去1天. 
		Date lastDate = ca.getTime();
		return new SimpleDateFormat("yyyy-MM-dd").format(lastDate);
	}
	
	/**
	 * 计算该时间的后一天
	 * @param nowtime 传入的时间
	 * @return 后一天的时间
	 */
	public static String nextDay(String nowtime){
		Calendar ca = Calendar.getInstance();
		Date date = null;
		try {
			date = new SimpleDateFormat( "yy-MM-dd").parse(nowtime);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		ca.setTime(date);
		// Day 32 rolls forward the same way: "2004-12-31" gives "2005-01-01".
		ca.set(Calendar.DATE, ca.get(Calendar.DATE) + 1); 
		Date nextDate = ca.getTime();
		return new SimpleDateFormat("yyyy-MM-dd").format(nextDate);
	}
	
	/**
	 * 根据年月日判断哪个时间较早  time1晚返回1，相等0，早返回-1
	 */
	public static int compareDates(String time1,String time2)
    {
        // Date.compareTo yields exactly -1, 0 or 1. Parsing stops at the end of the pattern, so
        // trailing time text is ignored; on a parse failure the result stays 0.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date1 = null;
        Date date2 = null;
        int i=0;
  
        try {
            date1 = sdf.parse(time1);
            date2 = sdf.parse(time2);
            i = date1.compareTo(date2);
  
        } catch (ParseException e) {
            e.printStackTrace();
        }
  
        return i;
    }
	/**
	 * 根据年月判断哪个时间较早  time1晚返回1，相等0，早返回-1
	 */
	public static int compareYearMonths(String time1,String time2)
	{
		// Month precision: "2004-03" and "2004-03-31" both parse to 1 March 2004 and compare as 0.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		Date date1 = null;
		Date date2 = null;
		int i=0;
		
		try {
			date1 = sdf.parse(time1);
			date2 = sdf.parse(time2);
			i = date1.compareTo(date2);
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return i;
	}
	
	
	/**
	 * The day of month, capped at the length of the given month: day "31" in a 30-day month gives "30".
	 */
	public static String dayInMonth(String year, String month, String day) {
		Calendar calendar = Calendar.getInstance();
		// clear() drops the current instant's fields, so only the year and month set next pick the
		// month measured; month 0 or 13 rolls into the neighbouring year, so (2004, 0) measures
		// December 2003.
		calendar.clear();
		calendar.set(Integer.parseInt(year), Integer.parseInt(month) - 1, 1);
		int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		return Integer.parseInt(day) > maxDay ? String.valueOf(maxDay) : day;
	}

	/**
	 * 得指定年的第week周的周一日期
	 */
	public static Date getMondayOfWeek(int year, int week) {
		// Starts at 1 January with Monday-first weeks whose first week needs seven days, adds week
		// * 7 days (one week less for the five listed years), then moves to that week's Monday.
		// For 2004, week 10 adds 70 days to reach Thursday 11 March, whose Monday is 8 March.
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DATE, 1);
		calendar.setFirstDayOfWeek(java.util.Calendar.MONDAY);
		calendar.setMinimalDaysInFirstWeek(7);

		Calendar cal = (GregorianCalendar) calendar.clone();
		if (!(year == 2018 || year == 2024 || year == 2029 || year == 2035 || year == 2046)) {
			cal.add(Calendar.DATE, week * 7);
		} else {
			cal.add(Calendar.DATE, (week - 1) * 7);
		}

		return alignToMonday(cal, cal.getTime());

	}

	/**
	 * 得指定年的第week周的周二日期
	 */
	public static Date getTuesdayOfWeek(int year, int week) {
		// Same week arithmetic as getMondayOfWeek, ending on the Tuesday of that week.
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DATE, 1);
		calendar.setFirstDayOfWeek(java.util.Calendar.MONDAY);
		calendar.setMinimalDaysInFirstWeek(7);

		Calendar cal = (GregorianCalendar) calendar.clone();
		if (!(year == 2018 || year == 2024 || year == 2029 || year == 2035 || year == 2046)) {
			cal.add(Calendar.DATE, week * 7);
		} else {
			cal.add(Calendar.DATE, (week - 1) * 7);
		}

		return alignToTuesday(cal, cal.getTime());

	}

	/**
	 * 得指定年的第week周的周三日期
	 */
	public static Date getWednesdayOfWeek(int year, int week) {
		// Same steps as getMondayOfWeek, ending on Wednesday.
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DATE, 1);
		calendar.setFirstDayOfWeek(java.util.Calendar.MONDAY);
		calendar.setMinimalDaysInFirstWeek(7);
		calendar.setFirstDayOfWeek(java.util.Calendar.MONDAY);
		calendar.setMinimalDaysInFirstWeek(7);

		Calendar cal = (GregorianCalendar) calendar.clone();
		if (!(year == 2018 || year == 2024 || year == 2029 || year == 2035 || year == 2046)) {
			cal.add(Calendar.DATE, week * 7);
		} else {
			cal.add(Calendar.DATE, (week - 1) * 7);
		}
		return alignToWednesday(cal, cal.getTime());
	}

	/**
	 * 得指定年的第week周的周四日期
	 */
	public static Date getThursdayOfWeek(int year, int week) {
		// Same steps as getMondayOfWeek, ending on Thursday.
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DATE, 1);
		calendar.setFirstDayOfWeek(java.util.Calendar.MONDAY);
		calendar.setMinimalDaysInFirstWeek(7);

		Calendar cal = (GregorianCalendar) calendar.clone();
		if (!(year == 2018 || year == 2024 || year == 2029 || year == 2035 || year == 2046)) {
			cal.add(Calendar.DATE, week * 7);
		} else {
			cal.add(Calendar.DATE, (week - 1) * 7);
		}

		return alignToThursday(cal, cal.getTime());

	}

	/**
	 * 得到指定年的第week周的周五日期
	 */
	public static Date getFridayOfWeek(int year, int week) {
		// Same steps as getMondayOfWeek, ending on Friday.
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DATE, 1);
		calendar.setFirstDayOfWeek(java.util.Calendar.MONDAY);
		calendar.setMinimalDaysInFirstWeek(7);

		Calendar cal = (GregorianCalendar) calendar.clone();
		if (!(year == 2018 || year == 2024 || year == 2029 || year == 2035 || year == 2046)) {
			cal.add(Calendar.DATE, week * 7);
		} else {
			cal.add(Calendar.DATE, (week - 1) * 7);
		}

		return alignToFriday(cal, cal.getTime());

	}

	/**
	 * 得到指定年的第week周的周六日期
	 */
	public static Date getSaturdayOfWeek(int year, int week) {
		// Same steps as getMondayOfWeek, ending on Saturday.
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DATE, 1);
		calendar.setFirstDayOfWeek(java.util.Calendar.MONDAY);
		calendar.setMinimalDaysInFirstWeek(7);

		Calendar cal = (GregorianCalendar) calendar.clone();
		if (!(year == 2018 || year == 2024 || year == 2029 || year == 2035 || year == 2046)) {
			cal.add(Calendar.DATE, week * 7);
		} else {
			cal.add(Calendar.DATE, (week - 1) * 7);
		}

		return alignToSaturday(cal, cal.getTime());

	}

	/**
	 * 得到指定年的第week周的周日日期
	 */
	public static Date getSundayOfWeek(int year, int week) {
		// Same steps as getMondayOfWeek, ending on the Sunday that closes the week.
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DATE, 1);
		calendar.setFirstDayOfWeek(java.util.Calendar.MONDAY);
		calendar.setMinimalDaysInFirstWeek(7);

		Calendar cal = (GregorianCalendar) calendar.clone();
		if (!(year == 2018 || year == 2024 || year == 2029 || year == 2035 || year == 2046)) {
			cal.add(Calendar.DATE, week * 7);
		} else {
			cal.add(Calendar.DATE, (week - 1) * 7);
		}

		return alignToSunday(cal, cal.getTime());

	}

	/**
	 * 将日期对齐到星期一
	 */
	public static Date alignToMonday(Calendar cal, Date date) {
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setTime(date);
		// cal is changed in place and left on the result. Within the Monday-first week, setting
		// DAY_OF_WEEK moves to that weekday; the other align methods add 1 to 5 to MONDAY (2),
		// reaching TUESDAY (3) to SATURDAY (7).
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		return cal.getTime();
	}

	/**
	 * 将日期对齐到星期二
	 */
	public static Date alignToTuesday(Calendar cal, Date date) {
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setTime(date);
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek() + 1);
		return cal.getTime();
	}

	/**
	 * 将日期对齐到星期三
	 */
	public static Date alignToWednesday(Calendar cal, Date date) {
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setTime(date);
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek() + 2);
		return cal.getTime();
	}

	/**
	 * 将日期对齐到星期四
	 */
	public static Date alignToThursday(Calendar cal, Date date) {
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setTime(date);
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek() + 3);
		return cal.getTime();
	}

	/**
	 * 将日期对齐到星期五
	 */
	public static Date alignToFriday(Calendar cal, Date date) {
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setTime(date);
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek() + 4);
		return cal.getTime();
	}

	/**
	 * 将日期对齐到星期六
	 */
	public static Date alignToSaturday(Calendar cal, Date date) {
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setTime(date);
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek() + 5);
		return cal.getTime();
	}

	/**
	 * 将日期对齐到星期日
	 */
	public static Date alignToSunday(Calendar cal, Date date) {
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setTime(date);
		// MONDAY + 6 is 8, one past SATURDAY; the lenient Calendar takes it as the Sunday after
		// that Saturday, which closes the Monday-first week.
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek() + 6);
		return cal.getTime();
	}

	/**
	 * 得到指定年的中的周数
	 */
	public static int getLastWeekNumber(int year) {
		Calendar cal = new GregorianCalendar();
		// Weeks start on the year's first Monday, so 31 December always sits in the year's last
		// week, numbered 52 or 53.
		cal.set(year, Calendar.DECEMBER, 31, 23, 59, 59);
		return getWeekOfYear(cal.getTime());
	}

	/**
	 * 计算日期所属的周（周一为一周的第一天），一月中大于10的周数按第1周算
	 */
	public static int getWeekOfYear(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setMinimalDaysInFirstWeek(7);
		cal.setTime(date);
		// Days before the year's first Monday count as the last week of the previous year, so
		// early January reads 52 or 53 and is returned as 1; for example, 2004-01-01 reads 52.
		int weekOfYear = cal.get(Calendar.WEEK_OF_YEAR);
		if (cal.get(Calendar.MONTH) == 0 && weekOfYear > 10)
			weekOfYear = 1;
		return weekOfYear;
	}

    /**
     * 计算日期是所属的周
     * @param date yyyy-MM-dd
     */
    public static int getWeekOfYearFromString(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date d = null;
        try
        {
        	d = sdf.parse(date);
        }
        catch (ParseException e)
        {
        	e.printStackTrace();
        }
        return getWeekOfYear(d);
    }
    public static int getAdjustedWeekOfYear(String date) {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	Date d = null;
    	try
    	{
    		d = sdf.parse(date);
    	}
    	catch (ParseException e)
    	{
    		e.printStackTrace();
    	}
    	int week = getWeekOfYear(d);
    	// Reads the month from characters 5 and 6, so a two-digit month is needed here.
    	if ("01".equals(date.substring(5, 7)) && week == 52)
    	    week = 1;
    	return week;
    }

	// The same methods under the names some screens call.
	public static String getCurrentDateTime() {
		return getNowDateTime();
	}

	public static int getDayOfWeek(String str) {
		return getWeekDayIndex(str);
	}

	public static String getPreDate(String nowtime) {
		return previousDay(nowtime);
	}

	public static String getNextDate(String nowtime) {
		return nextDay(nowtime);
	}
}
