/*
 * Turns raw numbers into display text: epoch milliseconds and the current clock into date/time
 * strings, a millisecond span into hours'minutes'seconds'', and a byte count into MB or KB. Each
 * method builds its own formatter per call, so no state is shared.
 */
package com.zalveno.ztteacher.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatUtils {
    /**
     * 将毫秒时间戳转换为可读性时间
     */
    public static String formatDateTime(long timeStamp){
        String date="";
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        date=simpleDateFormat.format(new Date(timeStamp));
        return date;
    }

    /**
     * 获得当前时间 格式HH:mm:ss
     */
    public static String currentTime(){
        String date="";
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("HH:mm:ss");
        date=simpleDateFormat.format(new Date());
        return date;
    }

    /**
     * 将毫秒转换为时间
     */
    public static String formatDuration(long ms){
        String duration="";
        long hour=ms/3600000;
        long totms=ms%3600000;
        long min=totms/60000;
        long minms=totms%60000;
        long sec=minms/1000;
        // For example 3723000 ms gives hour 1, remainder 123000, min 2, remainder 3000, sec 3, so
        // "1'2'3''".
        duration=hour+"'"+min+"'"+sec+"''";
        return duration;
    }

    /**
     * 将字节数变成 合适大小显示
     */
    public static String formatFileSize(long size){
        String format="";
        BigDecimal b = new BigDecimal(size);
        BigDecimal mb=new BigDecimal(1048576);
        BigDecimal kb=new BigDecimal(1024);
        // Rounding mode 0 is BigDecimal.ROUND_UP at two decimals, so 2048 bytes give 0.01 MB and
        // fall through to KB.
        float fb=b.divide(mb,2, 0).floatValue();
        // Exactly 1048576 bytes gives 1.0, which is not greater than 1, so it shows as "1024.0KB";
        // 1572864 bytes gives "1.5MB".
        if (fb>1){
            format=fb+"MB";
        }else{
            fb=b.divide(kb,2, 0).floatValue();
            format=fb+"KB";
        }
        return format;
    }
}
