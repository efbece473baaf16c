package com.zalveno.ztteacher.util.calendar;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Chinese lunar dates for the calendar grid (computed with ICU's ChineseCalendar).
 * getLunarDate also sets leapMonth: the leap month of that lunar year, 0 when there is none.
 */
public class LunarHelper {
    private static final String[] DAYS = {"初一", "初二", "初三", "初四", "初五", "初六", "初七", "初八", "初九", "初十",
            "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十",
            "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九", "三十"};
    private static final String[] MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] GAN = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
    private static final String[] ZHI = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
    private static final String[] ANIMALS = {"鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪"};

    public int leapMonth = 0;

    /**
     * The lunar day of year-month-day (month 1..12; 0 and 13 roll into the neighbouring years).
     * The first day of a lunar month gives the month's name ("正月", "闰四月") unless isDay.
     */
    public String getLunarDate(int year, int month, int day, boolean isDay) {
        GregorianCalendar gregorian = new GregorianCalendar(year, month - 1, day);
        ChineseCalendar lunar = new ChineseCalendar(gregorian.getTime());
        int lunarMonth = lunar.get(ChineseCalendar.MONTH);
        int lunarDay = lunar.get(ChineseCalendar.DAY_OF_MONTH);
        boolean leap = lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
        leapMonth = findLeapMonth(lunar);
        if (lunarDay == 1 && !isDay) {
            return (leap ? "闰" : "") + MONTHS[lunarMonth] + "月";
        }
        return DAYS[lunarDay - 1];
    }

    /** The zodiac animal of the year, e.g. 2024 → "龙". */
    public String getYearMark(int year) {
        return ANIMALS[Math.floorMod(year - 4, 12)];
    }

    /** The sexagenary name of the year, e.g. 2024 → "甲辰". */
    public String getYearName(int year) {
        return GAN[Math.floorMod(year - 4, 10)] + ZHI[Math.floorMod(year - 4, 12)];
    }

    private static int findLeapMonth(ChineseCalendar date) {
        ChineseCalendar c = (ChineseCalendar) date.clone();
        c.set(ChineseCalendar.MONTH, 0);
        c.set(ChineseCalendar.IS_LEAP_MONTH, 0);
        c.set(ChineseCalendar.DAY_OF_MONTH, 1);
        int year = c.get(ChineseCalendar.EXTENDED_YEAR);
        for (int i = 0; i < 13; i++) {
            if (c.get(ChineseCalendar.IS_LEAP_MONTH) == 1) return c.get(ChineseCalendar.MONTH) + 1;
            c.add(ChineseCalendar.MONTH, 1);
            if (c.get(ChineseCalendar.EXTENDED_YEAR) != year) break;
        }
        return 0;
    }
}
