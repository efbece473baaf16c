/*
 * Builds a 42-cell month grid for a calendar view and colours each day cell from the date lists
 * held by its base adapter. A constructor resolves the year and month, then setMonth asks
 * CalendarHelper for the leap flag, the month length and the first weekday. fillDayLabels then
 * writes a "year-month-dd.lunar" label into every cell, padding the grid with days from the
 * previous and next month. getView splits each label back into a "yyyy-MM-dd" key, compares it
 * with the "date" of every entry in items and extraItems, and marks today and the selected cell.
 * The year, month and LunarHelper strings gathered while labelling, and the grid bounds, are
 * exposed through getters.
 */
package com.zalveno.ztteacher.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.calendar.CalendarHelper;
import com.zalveno.ztteacher.util.calendar.LunarHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CalendarAdapter extends MapListAdapter {

	/**
	 * Leap flag for the shown year from CalendarHelper.isLeapYear; setMonth also reuses it for the
	 * previous month's length.
	 */
	private boolean hasData = false;
	private int monthDays = 0;
	/**
	 * Count of previous-month cells before day 1, taken from the first weekday, so day 1 sits at
	 * this index.
	 */
	private int leadingBlanks = 0;
	private int prevMonthDays = 0;
	/**
	 * Six rows of seven cells; getCount returns this length, so every month is drawn as 42 cells
	 * whatever its length.
	 */
	private String[] dayLabels = new String[42];
	private CalendarHelper lunarCalc = null;
	private LunarHelper lunarHelper = null;
	private Resources resources = null;
	private Drawable selectedDrawable = null;
	private String yearStr = "";
	private String monthStr = "";
	private String dayStr = "";
	/**
	 * Has no zero padding, so the today parts split from it (month "3", day "5") match the
	 * String.valueOf output compared in fillDayLabels.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d");
	/**
	 * Grid index of today, or -1 until a month containing today is labelled.
	 */
	private int todayIndex = -1;
	private int[] markers = null;
	private String festival = "";
	private String festivalSub = "";
	private String mark = "";
	private String note = "";
	private String extra = "";
	private String todayString = "";
	private String todayYear = "";
	private String todayMonth = "";
	private String todayDay = "";
	/**
	 * -1 means no cell gets the selected background.
	 */
	private int selectedIndex = -1;

	private Context context;

	public CalendarAdapter(Context context) {
		super(context);
		// Today's parts are captured once here, not on each bind.
		todayString = dateFormat.format(new Date());
		todayYear = todayString.split("-")[0];
		todayMonth = todayString.split("-")[1];
		todayDay = todayString.split("-")[2];
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	/** Days shown in the attended colour (attendance, meal and medicine screens name them so). */
	public void setAttendanceDates(List<Map> dates) {
		setItems(dates);
	}

	public void setAttendedDates(List<Map> dates) {
		setItems(dates);
	}

	public void setDateList(List<Map> dates) {
		setItems(dates);
	}

	public void setMealData(List<Map> dates) {
		setItems(dates);
	}

	/** Days shown in the leave colour. */
	public void setLeaveDates(List<Map> dates) {
		setExtraItems(dates);
	}

	public CalendarAdapter(Context context, Resources res, int jumpMonth, int jumpYear, int year_c, int month_c,
			int day_c) {
		this(context);
		
		this.context=context;
		
		lunarCalc = new CalendarHelper();
		lunarHelper = new LunarHelper();
		this.resources = res;

		int stepYear = year_c + jumpYear;
		int stepMonth = jumpMonth + month_c;
		// Folds the month offset into a month in 1..12 plus a year. For example, month_c 11 with
		// jumpMonth 2 gives 13, which becomes year_c + 1 and month 1. A total of exactly 24 takes
		// the divisible branch and becomes year_c + 1 and month 12.
		if (stepMonth > 0) {
			if (stepMonth % 12 == 0) {
				stepYear = year_c + stepMonth / 12 - 1;
				stepMonth = 12;
			} else {
				stepYear = year_c + stepMonth / 12;
				stepMonth = stepMonth % 12;
			}
		} else {
			// Zero or negative totals step back one year and then add the truncated quotient. For
			// example, 0 gives year_c - 1 and month 12, and -1 gives year_c - 1 and month 11.
			stepYear = year_c - 1 + stepMonth / 12;
			stepMonth = stepMonth % 12 + 12;
			if (stepMonth % 12 == 0) {

			}
		}

		yearStr = String.valueOf(stepYear);
		monthStr = String.valueOf(stepMonth);
		// The day is kept only as a string; the grid contents depend on year and month alone.
		dayStr = String.valueOf(day_c);
		this.setMonth(Integer.parseInt(yearStr), Integer.parseInt(monthStr));
	}

	/**
	 * Shows the given year and month directly, using the month as passed with no folding into
	 * 1..12.
	 */
	public CalendarAdapter(Context context, Resources res,
			int jumpYear, int jumpMonth, int jumpDay) {
		this(context);
		this.context=context;
		this.lunarCalc = new CalendarHelper();
		this.lunarHelper = new LunarHelper();
		this.resources = res;
		
		this.yearStr = String.valueOf(jumpYear);
		this.monthStr = String.valueOf(jumpMonth);
		this.dayStr = String.valueOf(jumpDay);
		this.setMonth(Integer.parseInt(this.yearStr),
				Integer.parseInt(this.monthStr));
	}

	public int getCount() {
		return this.dayLabels.length;
	}

	/**
	 * Each bind re-parses the cell label and rescans both item lists; position ranges over 0..41.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Reused views are rebound in place; the text and colour are set again below on every
			// call.
			convertView = inflater.inflate(R.layout.calendar_item, null);
		}
		final TextView text = (TextView) convertView.findViewById(R.id.tvtext);
		String dayLabel[] = this.dayLabels[position].split("\\.");
		String d[] = dayLabel[0].split("-");
		
		String day = d[2];
		String target = "0";
		String cellDay;
		// Labels pad days under 10 to two digits, so "05" is shown as "5". "10", "20" and "30" do
		// not start with 0 and are kept as they are.
		if (day.indexOf(target) == 0) {
			cellDay = day.replace(target, "");
		} else {
			cellDay = day;
		}

		// Labels keep the month unpadded, so it is padded here to build a "yyyy-MM-dd" key
		// matching the "date" values in the item lists.
		String month = d[1];
		if (Integer.parseInt(month) < 10) {
			month = "0" + month;
		}
		
		String year = d[0];
		String cellDate = year + "-" + month + "-" + d[2];

		text.setText(cellDay);
		// Colour precedence comes from the order of the steps below, since each later match
		// overwrites the colour. A match in items beats one in extraItems, which beats the
		// past-day colour, which beats the in-month colour.
		text.setTextColor(this.resources.getColor(R.color.notcurrentmonth));
		if (position >= this.leadingBlanks
				&& position < this.leadingBlanks + this.monthDays) {
			text.setTextColor(this.resources.getColor(R.color.currentmonth));

		}
		
		// Cell dates parse to midnight, so today's own cell already counts as before the current
		// time.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date currentDate=new Date();
		Date date=null;
		try {
			date = df.parse(cellDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (position >= this.leadingBlanks
				&& position < this.leadingBlanks + this.monthDays) {
			if (currentDate.after(date)) {
				text.setTextColor(context.getResources().getColor(R.color.queqin_text));
			}
		}
		// Each entry in extraItems and items needs a "date" string in "yyyy-MM-dd" form; both
		// lists are scanned in full for every cell.
		if (extraItems != null) {
			for (int i = 0; i < extraItems.size(); i++) {
				if (extraItems.get(i).get("date").equals(cellDate)) {
					text.setTextColor(context.getResources().getColor(R.color.qingjia_text));
				}
			}
		}
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).get("date").equals(cellDate)) {
					text.setTextColor(context.getResources().getColor(R.color.chuqin_text));
				}
			}
		}
		// Today shows "今" in place of its number and never takes the selected background.
		if (this.todayIndex == position) {// 当前日期
			text.setText("今");
		} else {
			if (this.selectedIndex == position) {
				this.selectedDrawable = this.resources
						.getDrawable(R.mipmap.calendar_selected);
				text.setBackgroundDrawable(this.selectedDrawable);
				text.setTextColor(this.resources.getColor(R.color.white));
			} else {
				this.selectedDrawable = null;
				text.setBackgroundDrawable(this.selectedDrawable);
			}
		}
		
		return convertView;
	}

	public void setMonth(int year, int month) {
		this.hasData = lunarCalc.isLeapYear(year);
		this.monthDays = lunarCalc.getDaysInMonth(this.hasData, month);
		this.leadingBlanks = lunarCalc.getFirstWeekday(year, month);
		// The previous month's length uses this year's leap flag. For January the previous month
		// is December, whose length does not depend on it.
		this.prevMonthDays = lunarCalc.getDaysInMonth(this.hasData,
				month == 1 ? 12 : month - 1);
		Log.d("DAY", this.hasData + " ======  " + this.monthDays
				+ "  ============  " + this.leadingBlanks + "  =========   "
				+ this.prevMonthDays);
		fillDayLabels(year, month);
	}

	/**
	 * Fills the labels in three index ranges: [0, leadingBlanks) holds the previous month's tail,
	 * then come the shown month's days, then the next month starting at day 1.
	 */
	private void fillDayLabels(final int year, final int month) {
		for (int i = 0; i < this.dayLabels.length; i++) {
			if (i < this.leadingBlanks) {
				// First previous-month day shown. For example, prevMonthDays 31 and leadingBlanks
				// 3 give 29, so cells 0..2 show 29, 30 and 31.
				int day = this.prevMonthDays - this.leadingBlanks + 1;
				int prevYear = month == 1 ? year - 1 : year;
				int prevMonth = month == 1 ? 12 : month - 1;
				String lunarDayStr = this.lunarHelper.getLunarDate(prevYear, prevMonth, day + i, false);
				// Days under 10 get "-0" so the day is always two digits, while the month stays
				// unpadded.
				if ((day + i) < 10) {
					this.dayLabels[i] = prevYear + "-" + prevMonth + "-0"
							+ (day + i) + "." + lunarDayStr;
				} else {
					this.dayLabels[i] = prevYear + "-" + prevMonth + "-"
							+ (day + i) + "." + lunarDayStr;
				}
			} else if (i < this.monthDays + this.leadingBlanks) {
				String day = String.valueOf(i - this.leadingBlanks + 1);
				String lunarDayStr = this.lunarHelper.getLunarDate(year, month, i
						- this.leadingBlanks + 1, false);
				if ((i - this.leadingBlanks + 1) < 10) {
					this.dayLabels[i] = year + "-" + month + "-0"
							+ (i - this.leadingBlanks + 1) + "." + lunarDayStr;
				} else {
					this.dayLabels[i] = year + "-" + month + "-"
							+ (i - this.leadingBlanks + 1) + "." + lunarDayStr;
				}

				// The today parts and day are all unpadded strings, so day "5" matches today "5".
				if (this.todayYear.equals(String.valueOf(year))
						&& this.todayMonth.equals(String.valueOf(month))
						&& this.todayDay.equals(day)) {
					this.todayIndex = i;
				}

				// These values are the same for every in-month day. Repeating the assignment
				// leaves the shown year, the two-digit month, the year mark, the leap-month note
				// and the year name.
				setFestival(String.valueOf(year));
				if (String.valueOf(month).length() == 1) {
					setFestivalSub("0" + String.valueOf(month));
				} else {
					setFestivalSub(String.valueOf(month));
				}
				setMark(lunarHelper.getYearMark(year));
				// leapMonth is read from the helper's field as left by the calls above; 0 becomes
				// an empty note.
				setNote(lunarHelper.leapMonth == 0 ? "" : String.valueOf(lunarHelper.leapMonth));
				setExtra(lunarHelper.getYearName(year));
			} else {
				// For example, with leadingBlanks 3 and monthDays 30 the month fills cells 3..32,
				// so cell 33 is day 1 and cell 41 is day 9 of the next month.
				int day = i - this.leadingBlanks - this.monthDays + 1;
				int nextYear = month == 12 ? year + 1 : year;
				int nextMonth = month == 12 ? 1 : month + 1;
				String lunarDayStr = this.lunarHelper.getLunarDate(nextYear, nextMonth, day, false);
				if (day < 10) {
					this.dayLabels[i] = nextYear + "-" + nextMonth + "-0" + day + "."
							+ lunarDayStr;
				} else {
					this.dayLabels[i] = nextYear + "-" + nextMonth + "-" + day + "."
							+ lunarDayStr;
				}
			}
		}
		// Joins every label with ":" only for the debug log.
		String daysString = "";
		for (int i = 0; i < this.dayLabels.length; i++) {
			daysString = daysString + this.dayLabels[i] + ":";
		}
		Log.d("DAYNUMBER", daysString);
	}

	public void onDaySelected(int year, int month, int day) {
		
	}

	/**
	 * Returns the raw "year-month-dd.lunar" label; position must be in 0..41.
	 */
	public String getDayLabel(int position) {
		return this.dayLabels[position];
	}

	public String getDayString(int position) {
		return getDayLabel(position);
	}

	/**
	 * The index of day 1 shifted by seven cells, one grid row; for example, leadingBlanks 3 gives
	 * 10.
	 */
	public int getGridStart() {
		return this.leadingBlanks + 7;
	}

	public int getFirstWeekEnd() {
		return getGridStart();
	}

	/**
	 * The last in-month index shifted by the same seven cells; leadingBlanks 3 and monthDays 30
	 * give 39.
	 */
	public int getGridEnd() {
		return this.leadingBlanks + this.monthDays + 7 - 1;
	}

	public int getGridLastIndex() {
		return getGridEnd();
	}

	/**
	 * The shown year, as set by fillDayLabels.
	 */
	public String getFestival() {
		return this.festival;
	}

	/** The year shown (the same as getFestival). */
	public String getAttendanceData() {
		return this.festival;
	}

	public void setFestival(String festival) {
		this.festival = festival;
	}

	public String getFestivalSub() {
		return this.festivalSub;
	}

	/** The month shown, two digits (the same as getFestivalSub). */
	public String getHolidayInfo() {
		return this.festivalSub;
	}

	public void setFestivalSub(String festivalSub) {
		this.festivalSub = festivalSub;
	}
	
	/**
	 * Result of LunarHelper.getYearMark for the shown year.
	 */
	public String getMark()
	  {
	    return this.mark;
	  }

	public void setMark(String mark)
	{
		this.mark = mark;
	}

	/**
	 * The leap-month number as a string, or empty when it is 0.
	 */
	public String getNote()
	{
		return this.note;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	/**
	 * Result of LunarHelper.getYearName for the shown year.
	 */
	public String getExtra()
	{
		return this.extra;
	}

	public void setExtra(String extra)
	{
		this.extra = extra;
	}

}
