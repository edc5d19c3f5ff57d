package com.belmerix.gp920beta.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatTools {

    private static final String DATE_TIME = "yyyyMMddHHmmss";

    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public static String getCurrentDateTime() {
        return new SimpleDateFormat(DATE_TIME, Locale.US).format(new Date());
    }

    public static String getCurrentUTC() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Rewrites a local date from one pattern to another; text that does not parse is returned as it is.
     */
    public static String getCustomDateFormat(String date, String fromPattern, String toPattern) {
        return convert(date, fromPattern, toPattern, TimeZone.getDefault());
    }

    /**
     * Reads the date as UTC and writes it in the device's time zone.
     */
    public static String getCustomUTCtoLocal(String date, String fromPattern, String toPattern) {
        return convert(date, fromPattern, toPattern, TimeZone.getTimeZone("UTC"));
    }

    private static String convert(String date, String fromPattern, String toPattern, TimeZone from) {
        SimpleDateFormat in = new SimpleDateFormat(fromPattern, Locale.US);
        in.setTimeZone(from);
        try {
            return new SimpleDateFormat(toPattern, Locale.getDefault()).format(in.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
