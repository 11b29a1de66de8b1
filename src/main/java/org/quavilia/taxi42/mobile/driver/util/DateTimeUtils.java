/*
 * Formats epoch milliseconds as clock and date strings and durations as [H:]MM:SS, truncating to
 * whole minutes or seconds first so a shown value never rounds up. The formatters are shared
 * static instances in the default time zone; DriverStateFormatter converts server time to local
 * time before calling them.
 */
package org.quavilia.taxi42.mobile.driver.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.quavilia.taxi42.util.DateTimeConstants;

public class DateTimeUtils {

	private static final SimpleDateFormat sdfHHMM = new SimpleDateFormat("HH:mm");
	private static final SimpleDateFormat sdfDDMMYYYYHHMM = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	private static final SimpleDateFormat sdfDDMMYYYYHHMMSS = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	/**
	 * Truncates to the minute before formatting, so 14:05:59 shows as 14:05.
	 */
	public static String timeToStringHHMM(long ms) {
		return sdfHHMM.format(new Date(roundTillMinutes(ms)));
	}

	public static String timeToStringDDMMYYYYHHMM(long ms) {
		return sdfDDMMYYYYHHMM.format(new Date(roundTillMinutes(ms)));
	}

	public static String timeToStringDDMMYYYYHHMMSS(long ms) {
		return sdfDDMMYYYYHHMMSS.format(new Date(roundTillSeconds(ms)));
	}

	/**
	 * Widens to long before multiplying so large second counts do not overflow int; 3725 becomes
	 * 3,725,000 ms.
	 */
	public static String secondsToTime(int seconds) {
		return millisecondsToTime(seconds * 1000L);
	}

	/**
	 * Builds [-][H:]MM:SS after truncating to whole seconds. With hour, minute and second
	 * constants of 3,600,000, 60,000 and 1,000 ms, 3,725,000 gives "1:02:05", 65,000 gives "01:05"
	 * with no hour part, and -65,000 gives "-01:05". Hours are neither padded nor wrapped, so
	 * 90,000,000 gives "25:00:00".
	 */
	public static String millisecondsToTime(long ms) {
		StringBuilder str = new StringBuilder();
		if (ms < 0) {
			str.append("-");
		}
		ms = Math.abs(roundTillSeconds(ms));
		long hours = ms / DateTimeConstants.HOUR_MS;
		if (hours > 0) {
			ms = ms - hours * DateTimeConstants.HOUR_MS;
			str.append(hours).append(":");
		}
		long min = ms / DateTimeConstants.MINUTE_MS;
		if (min > 0) {
			ms = ms - min * DateTimeConstants.MINUTE_MS;
		}
		str.append(min < 10 ? "0" + min : String.valueOf(min)).append(":");
		long sec = ms / DateTimeConstants.SECOND_MS;
		str.append(sec < 10 ? "0" + sec : String.valueOf(sec));
		
		return str.toString();
	}
	
	/**
	 * Integer division truncates toward zero, so 1,234,567 becomes 1,234,000 and -1,500 becomes
	 * -1,000.
	 */
	public static long roundTillSeconds(long millis) {
		return (millis / DateTimeConstants.SECOND_MS) * DateTimeConstants.SECOND_MS;
	}

	public static long roundTillMinutes(long millis) {
		return (millis / DateTimeConstants.MINUTE_MS) * DateTimeConstants.MINUTE_MS;
	}

	/**
	 * Prints the current time next to its second and minute truncations as a quick manual check.
	 */
	public static void main(String[] args) {
		long time = System.currentTimeMillis();
		long timeSeconds = Math.round(time * 1.0/ 1000);
		System.out.println("Current time: " + time + ", date: " + new Date(time));
		System.out.println("Round to seconds: " + roundTillSeconds(time) + ", date: " + new Date(roundTillSeconds(time)));
		System.out.println("Round to minutes: " + roundTillMinutes(time) + ", date: " + new Date(roundTillMinutes(time)));
		System.out.println(new Date(1584117754 * 1000L));
	}
}
