/*
 * Computes calendar facts for a month view: whether a year is a leap year, how many days a month
 * has, and which weekday the month starts on. The last two results are also stored in instance
 * fields, and each call overwrites them.
 */
package com.zalveno.ztteacher.util.calendar;

import java.util.Calendar;

public class CalendarHelper {
    private int daysInMonth = 0;
    private int firstWeekday = 0;


    //判断闰年
    public boolean isLeapYear(int year) {
        // A year divisible by 100 is a leap year only when it is also divisible by 400; any other
        // year is a leap year when it is divisible by 4.
        if ((year % 100 == 0 && year % 400 == 0)
                || (year % 100 != 0 && year % 4 == 0))
            return true;
        else
            return false;
    }

    //判断该月多少天
    public int getDaysInMonth(boolean isLeapyear, int month) {
        // A month outside 1 to 12 matches no case, so the method returns whatever the previous
        // call left in daysInMonth, which is 0 on a new instance.
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                daysInMonth = 31;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                daysInMonth = 30;
                break;
            case 2:
                if (isLeapyear) {
                    daysInMonth = 29;
                } else
                    daysInMonth = 28;
                break;
        }
        return daysInMonth;
    }


    //该月第一天是星期几
    public int getFirstWeekday(int year, int month) {
        Calendar cal = Calendar.getInstance();
        // The month argument counts from 1 but Calendar months count from 0, hence month - 1.
        cal.set(year, month - 1, 1);
        // DAY_OF_WEEK runs from 1 to 7, so the result runs from 0 to 6; a month that starts on a
        // Wednesday gives 4 - 1 = 3.
        firstWeekday = cal.get(Calendar.DAY_OF_WEEK) - 1; // 得到星期几， 而0代表星期日
        return firstWeekday;
    }
}
