/*
 * Formats, parses and shifts java.util.Date values. The one-argument stringToDate picks candidate
 * patterns by input length and tries each strictly through the two-argument form. handleDate turns
 * that method's failures into null.
 */
package kd.imc.bdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 日期格式化与计算
 */
public class DateUtils {

    private static final Log LOGGER = LogFactory.getLog(DateUtils.class);

    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    private static final String[] PATTERNS = {YYYY_MM_DD_HH_MM_SS, "yyyy-MM-dd HH:mm", YYYY_MM_DD,
            "yyyyMMddHHmmss", "yyyyMMdd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    /**
     * Calendar.add uses the default time zone and clamps the day, so January 31 plus one month
     * lands on the last day of February.
     */
    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * 按 yyyy-MM-dd HH:mm:ss 格式化
     */
    public static String format(Date date) {
        return format(date, YYYY_MM_DD_HH_MM_SS);
    }

    public static String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A new SimpleDateFormat is made on each call because the class holds mutable state and
        // cannot be shared across threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按常见格式依次解析，全部失败抛出IllegalArgumentException
     */
    public static Date stringToDate(String dateStr) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        String str = dateStr.trim();
        for (String pattern : PATTERNS) {
            // Each pattern here has the same length as the text it matches. A 10-character input
            // tries yyyy-MM-dd and then yyyy/MM/dd; a 19-character input tries both
            // second-precision forms.
            if (pattern.length() != str.length()) {
                continue;
            }
            try {
                return stringToDate(str, pattern);
            } catch (IllegalArgumentException e) {
                // 下一个格式
            }
        }
        throw new IllegalArgumentException("日期格式有误:" + dateStr);
    }

    public static Date stringToDate(String dateStr, String pattern) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing rejects a day such as February 30 instead of rolling it into March.
        format.setLenient(false);
        try {
            return format.parse(dateStr.trim());
        } catch (ParseException e) {
            LOGGER.info(String.format("日期解析失败:%s,%s", dateStr, pattern));
            throw new IllegalArgumentException(String.format("日期格式有误:%s,%s", dateStr, pattern), e);
        }
    }

    /**
     * 接口传入的日期字符串转为日期，无法解析时返回null
     */
    public static Date handleDate(String dateStr) {
        try {
            // Blank input also gives null, through the blank check in stringToDate.
            return stringToDate(dateStr);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * 两个日期相差的天数（结束减开始）
     */
    public static long timeDifferenceDay(Date start, Date end) {
        // Integer division truncates toward zero: 36 hours apart gives 1, and an end before the
        // start gives a negative count.
        return (end.getTime() - start.getTime()) / (24L * 3600 * 1000);
    }
}
