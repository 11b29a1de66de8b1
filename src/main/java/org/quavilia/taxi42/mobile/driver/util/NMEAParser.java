/*
 * Turns one NMEA sentence into an Android Location with provider gps_nmea, or returns null when
 * the type is unhandled, the sentence is malformed or it reports no valid fix. extractPosition
 * splits on commas and picks a parser by the end of the first field. The GGA, GLL, RMC and GNS
 * parsers convert ddmm.mmmm and dddmm.mmmm fields to decimal degrees and add the GMT time of day
 * to the start of the current server day. PGNVD carries decimal degrees and is stamped with the
 * server clock. Parse errors are swallowed and the sentence is rejected, and every result is built
 * by makeLocation.
 */
package org.quavilia.taxi42.mobile.driver.util;

import android.location.Location;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.quavilia.taxi42.util.DateTimeConstants;

public class NMEAParser {

	/**
	 * Names are matched as suffixes in extractPosition, so a leading "$" or other prefix still
	 * matches.
	 */
	public static enum HEADER {
		GPGGA, GNGGA, GLGGA, GPGLL, GPRMC, GNRMC, GNGNS, GLRMC, PGNVD;
	}
	
	public static final String PROVIDER_NAME = "gps_nmea";
	
	/**
	 * Set to GMT below, so "123045" parses to 45,045,000 ms past midnight UTC.
	 */
	private static final SimpleDateFormat hhmmss = new SimpleDateFormat("HHmmss");
	private static final SimpleDateFormat ddMMyy = new SimpleDateFormat("ddMMyy");

	private static DecimalFormatSymbols dfc = new DecimalFormatSymbols();
	private static DecimalFormat df;
	static {
		hhmmss.setTimeZone(TimeZone.getTimeZone("GMT"));
		// A fixed "." separator keeps coordinate parsing independent of the device locale.
		dfc.setDecimalSeparator('.');
		df = new DecimalFormat("0.0000000", dfc);
	}
	
	// Fields: 0 header, 1 time, 2 latitude, 3 N/S, 4 longitude, 5 E/W, 6 fix quality, ...
	private static Location parseGGA(String[] args) {
		if (args == null || args.length == 0) {
			return null;
		}
		long time = -1l;
		try {
			// Adds the time of day to the server's current time floored to whole days. Any
			// failure, including a missing field, leaves -1 and rejects the sentence.
			time = hhmmss.parse(args[1]).getTime() + (TimeUtils.serverTimeMillis() / DateTimeConstants.DAY_MS) * DateTimeConstants.DAY_MS;
		} catch (Exception ex) {
		}
		if (time == -1) {
			return null;
		}
		// Direction: N - North
		double dlat = 0;
		try {
			// Two degree digits followed by decimal minutes, so "5530.1234" gives 55 + 30.1234/60
			// ≈ 55.50206. A short or empty field throws and leaves 0, which the next check
			// rejects.
			dlat = df.parse(args[2].substring(0, 2)).doubleValue() + df.parse(args[2].substring(2)).doubleValue() / 60;
		} catch (Exception ex) {
		}
		
		if (Double.isNaN(dlat) || dlat == 0) {
			return null;
		}
		double dlon = 0;
		try {
			// Longitude has three degree digits, so "03730.0000" gives 37 + 30/60 = 37.5.
			dlon = df.parse(args[4].substring(0, 3)).doubleValue() + df.parse(args[4].substring(3)).doubleValue() / 60;
		} catch (Exception ex) {
		}
		if (Double.isNaN(dlon) || dlon == 0) {
			return null;
		}
		int quality = -1;
		try {
			// Only fix quality 1 or 2 is accepted; 0, higher values or a non-number reject the
			// sentence.
			quality = Integer.parseInt(args[6]);
			if (quality <= 0 || quality > 2) {
				quality = -1;
			}
		} catch (Exception ex) {
		}
		if (quality == -1) {
			return null;
		}
		return makeLocation(dlat, dlon, 0, time);
	}
	
	// Fields: 0 header, 1 latitude, 2 N/S, 3 longitude, 4 E/W, 5 time, 6 status
	private static Location parseGLL(String[] args) {
		if (args == null || args.length == 0) {
			return null;
		}
		long time = -1l;
		try {
			time = hhmmss.parse(args[5]).getTime() + (TimeUtils.serverTimeMillis() / DateTimeConstants.DAY_MS) * DateTimeConstants.DAY_MS;
		} catch (Exception ex) {
		}
		if (time == -1) {
			return null;
		}
		// Direction: N - North
		double dlat = 0;
		try {
			dlat = df.parse(args[1].substring(0, 2)).doubleValue() + df.parse(args[1].substring(2)).doubleValue() / 60;
		} catch (Exception ex) {
		}
		// As in the GGA parser, 0 means the field was missing or unreadable.
		if (dlat == 0) {
			return null;
		}
		
		double dlon = 0;
		try {
			dlon = df.parse(args[3].substring(0, 3)).doubleValue() + df.parse(args[3].substring(3)).doubleValue() / 60;
		} catch (Exception ex) {
		}
		if (dlon == 0) {
			return null;
		}
		String active = null;
		try {
			active = args[6];
		} catch (Exception ex) {
		}
		// Status must be "A" in either case; anything else, such as "V", means the data is not
		// valid.
		if (active == null || !"A".equals(active.toUpperCase())) {
			return null;
		}
		return makeLocation(dlat, dlon, 0, time);
	}
	
	// Fields: 0 header, 1 time, 2 status, 3 latitude, 4 N/S, 5 longitude, 6 E/W, 7 speed, ...
	private static Location parseRMC(String[] args) {
		if (args == null || args.length == 0) {
			return null;
		}
		long time = -1l;
		try {
			time = hhmmss.parse(args[1]).getTime() + (TimeUtils.serverTimeMillis() / DateTimeConstants.DAY_MS) * DateTimeConstants.DAY_MS;
		} catch (Exception ex) {
		}
		if (time == -1) {
			return null;
		}
		
		// Direction: N - North
		double dlat = 0;
		try {
			dlat = df.parse(args[3].substring(0, 2)).doubleValue() + df.parse(args[3].substring(2)).doubleValue() / 60;
		} catch (Exception ex) {
		}
		if (dlat == 0) {
			return null;
		}
		
		// Direction: E - East
		double dlon = 0;
		try {
			dlon = df.parse(args[5].substring(0, 3)).doubleValue() + df.parse(args[5].substring(3)).doubleValue() / 60;
		} catch (Exception ex) {
		}
		if (dlon == 0) {
			return null;
		}
		
		// Speed is read in knots and converted on return, so 10 knots becomes 10 × 1852 / 3600 ≈
		// 5.14 m/s. A missing speed stays 0 rather than rejecting the fix.
		double speed = 0;
		try {
			speed = df.parse(args[7]).doubleValue();
		} catch (Exception ex) {
		}
		
		String active = null;
		try {
			active = args[2];
		} catch (Exception ex) {
		}
		if (active == null || !"A".equals(active.toUpperCase())) {
			return null;
		}
		// RMC gives knots; a Location takes metres per second.
		return makeLocation(dlat, dlon, speed * 1852 / 3600, time);
	}
	
	// Fields: 0 header, 1 time, 2 latitude, 3 N/S, 4 longitude, 5 E/W, 6 mode, ...
	private static Location parseGNS(String[] args) {
		if (args == null || args.length == 0) {
			return null;
		}

		long time = -1l;
		try {
			time = hhmmss.parse(args[1]).getTime() + (TimeUtils.serverTimeMillis() / DateTimeConstants.DAY_MS) * DateTimeConstants.DAY_MS;
		} catch (Exception ex) {
		}
		if (time == -1) {
			return null;
		}
		
		// Direction: N - North
		double dlat = 0;
		try {
			dlat = df.parse(args[2].substring(0, 2)).doubleValue() + df.parse(args[2].substring(2)).doubleValue() / 60;
		} catch (Exception ex) {
		}
		if (dlat == 0) {
			return null;
		}
		
		// Direction: E - East
		double dlon = 0;
		try {
			dlon = df.parse(args[4].substring(0, 3)).doubleValue() + df.parse(args[4].substring(3)).doubleValue() / 60;
		} catch (Exception ex) {
		}
		if (dlon == 0) {
			return null;
		}
		
		String active = null;
		try {
			active = args[6];
		} catch (Exception ex) {
		}
		// Only the first character of the mode is checked, and case-sensitively, so "AA" passes
		// but "a" does not.
		if (active == null || 'A' != active.charAt(0)) {
			return null;
		}
		return makeLocation(dlat, dlon, 0, time);
	}

	private static Location parseNVD(String[] args) {
		if (args == null || args.length == 0) {
			return null;
		}
		
		String active = null;
		try {
			if (args.length > 1) {
				active = args[1];
			}
		} catch (Exception ex) {
		}
		// Field 1 must be exactly "1"; a sentence with only the header is rejected.
		if (active == null || !"1".equals(active)) {
			return null;
		}

		double lat, lng;
		try {
			// Coordinates are already decimal degrees, so "55.75" is used as is; any failure,
			// including too few fields, rejects the sentence.
			lat = Double.parseDouble(args[2]);
			lng = Double.parseDouble(args[3]);
		} catch (Exception ex) {
			return null;
		}
		
		// There is no time field to read, so the fix is stamped with the current server time.
		return makeLocation(lat, lng, 0, TimeUtils.serverTimeMillis());
	}

	/**
	 * Only RMC sentences carry a speed; the other callers pass 0.
	 */
	private static Location makeLocation(double latitude, double longitude, double speed, long millis) {
		Location loc = new Location(PROVIDER_NAME);
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		loc.setSpeed((float) speed);
		loc.setTime(millis);
		return loc;
	}

	public static Location extractPosition(long timestamp, String nmea) {
		if (nmea == null || nmea.isEmpty()) {
			return null;
		}
		Location retval = null;

		// String.split drops trailing empty fields, so a sentence ending in blanks yields fewer
		// elements; the parsers catch the resulting index errors and reject the sentence.
		String[] args = nmea.split(",");
		if (args == null || args.length == 0) {
			return null;
		}

		// A header such as "$GPGGA" selects the GGA parser by suffix; a header matching none of
		// the branches leaves null.
		if (args[0].endsWith(HEADER.GPGGA.name()) || args[0].endsWith(HEADER.GNGGA.name())
				|| args[0].endsWith(HEADER.GLGGA.name())) {
			retval = parseGGA(args);
		} else if (args[0].endsWith(HEADER.PGNVD.name())) {
			retval = parseNVD(args);
		} else if (args[0].endsWith(HEADER.GPGLL.name())) {
			retval = parseGLL(args);
		} else if (args[0].endsWith(HEADER.GPRMC.name()) || args[0].endsWith(HEADER.GNRMC.name())
				|| args[0].endsWith(HEADER.GLRMC.name())) {
			retval = parseRMC(args);
		} else if (args[0].endsWith(HEADER.GNGNS.name())) {
			retval = parseGNS(args);
		}

		return retval;
	}
}
