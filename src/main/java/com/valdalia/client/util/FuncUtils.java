/*
 * Static helpers for the client: dip conversion, time labels for messages, message status text and
 * input checks. It also covers network type, a little-endian int decoder and random strings. The
 * time labels compare against local midnight, so "today" and "yesterday" follow the calendar
 * rather than 24-hour spans.
 */
package com.valdalia.client.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valdalia.client.Valdalia;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class FuncUtils {

	private static final long DAY = 24 * 3600 * 1000L;
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final Random random = new Random();

	public static int dip2px(Context context, float dip) {
		// Rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5 + 0.5, which is 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static long getTime() {
		return System.currentTimeMillis();
	}

	public static long getCurMillis() {
		return System.currentTimeMillis();
	}

	/** Whole days since ms. */
	public static int fewDays(long ms) {
		// Truncates, so 36 hours ago gives 1; future times give 0 or a negative number.
		return (int) ((System.currentTimeMillis() - ms) / DAY);
	}

	private static String format(String pattern, long ms) {
		// A new formatter is built on each call, so calls share no formatter state.
		return new SimpleDateFormat(pattern).format(new Date(ms));
	}

	/** Days between ms's date and today: 0 today, 1 yesterday. */
	private static int daysAgo(long ms) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long today = c.getTimeInMillis();
		// For 23:00 yesterday, today - ms is one hour, (1 h - 1) / DAY is 0, and the result is 1.
		// The -1 makes an instant exactly at a midnight count with the later day.
		return ms >= today ? 0 : (int) ((today - ms - 1) / DAY) + 1;
	}

	public static String descriptTime(long ms) {
		int days = daysAgo(ms);
		if (days == 0)
			return format("今天 HH:mm", ms);
		if (days == 1)
			return format("昨天 HH:mm", ms);
		return format("yyyy-MM-dd HH:mm", ms);
	}

	public static String getShortDescript(long ms) {
		int days = daysAgo(ms);
		if (days == 0)
			return format("HH:mm", ms);
		if (days == 1)
			return format("昨天 HH:mm", ms);
		// Dates in the current year drop the year, and older ones drop the time.
		if (format("yyyy", ms).equals(format("yyyy", System.currentTimeMillis())))
			return format("M月d日 HH:mm", ms);
		return format("yyyy-M-d", ms);
	}

	public static String getDate(long ms) {
		return format("yyyy-MM-dd", ms);
	}

	public static String getMonthAndDate(long ms) {
		return format("M月d日", ms);
	}

	public static String getHourAndMinute(long ms) {
		return format("HH:mm", ms);
	}

	/** -1 unconfirmed, 0 sent, 2 delivered, 3 read; anything else (a received row) has no label. */
	public static String getReceiveStatus(int status) {
		switch (status) {
		case -1:
			return "未发送";
		case 0:
			return "已发送";
		case 2:
			return "已送达";
		case 3:
			return "已读";
		default:
			return "";
		}
	}

	public static boolean passworldIsRule(String password) {
		// Only the length is checked, 4 to 10 inclusive.
		return password != null && password.length() >= 4 && password.length() <= 10;
	}

	/** A uid: 16 lowercase hex characters. */
	public static boolean isMD5Valid(String uid) {
		// Only lowercase hex matches; the same uid in uppercase is rejected.
		return uid != null && uid.matches("[0-9a-f]{16}");
	}

	public static byte getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network both give NETWORK_UNKNOWN.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null)
			return Valdalia.NETWORK_UNKNOWN;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return Valdalia.NETWORK_WIFI;
		if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			return Valdalia.NETWORK_GPRS;
		return Valdalia.NETWORK_UNKNOWN;
	}

	/** Four wire bytes, little-endian, to an int. */
	public static int byteToInt2(byte[] b) {
		// Each byte is masked so its sign bit does not spread. {0x01, 0x02, 0, 0} gives 0x0201,
		// which is 513; the array needs at least four bytes.
		return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
	}

	/** Random letters and digits, as many as the seed has characters. */
	public static String getRandomString(String seed) {
		StringBuilder sb = new StringBuilder();
		// Only the seed's length is used, never its characters: "abcd" yields four random
		// characters.
		for (int i = 0; i < seed.length(); i++)
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		return sb.toString();
	}
}
