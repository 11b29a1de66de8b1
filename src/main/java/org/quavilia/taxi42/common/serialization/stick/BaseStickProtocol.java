package org.quavilia.taxi42.common.serialization.stick;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseStickProtocol {
	static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd");
		}
	};
	static final ThreadLocal<SimpleDateFormat> DATETIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
	};

	static final ThreadLocal<NumberFormat> NUMBER_FORMAT = new ThreadLocal<NumberFormat>() {
		@Override
		protected NumberFormat initialValue() {
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator('.');
			return new DecimalFormat("0.########", dfs);
		}
	};

	public static final String PARAM_SEPARATOR = "|";
	public static final String PARAM_NAME_VALUE_SEPARATOR = "=";
	public static final String COLLECTION_PARAM_SEPARATOR = "#";
	public static final String COLLECTION_PARAM_NAME_VALUE_SEPARATOR = "$";
	public static final String PARAM_NAME_VALUE_SEPARATOR_REGEX = "\\" + PARAM_NAME_VALUE_SEPARATOR;
	public static final String COLLECTION_PARAM_SEPARATOR_REGEX = "\\" + COLLECTION_PARAM_SEPARATOR
			+ "(?![^\\[]*])";
	public static final String COLLECTION_PARAM_NAME_VALUE_SEPARATOR_REGEX = "\\"
			+ COLLECTION_PARAM_NAME_VALUE_SEPARATOR;
	public static final String PARAM_SEPARATOR_REGEX = "\\" + PARAM_SEPARATOR + "(?![^\\[]*])";
	public static final String PARAM_ARRAY_OPEN_CHAR = "[";
	public static final String PARAM_ARRAY_CLOSE_CHAR = "]";
	public static final String PARAM_SEPARATOR_ESC = "&stck;";
	public static final String COLLECTION_PARAM_SEPARATOR_ESC = "&gtr;";
	public static final String PARAM_ARRAY_OPEN_CHAR_ESC = "&sqbopn;";
	public static final String PARAM_ARRAY_CLOSE_CHAR_ESC = "&sqbcls;";
	public static final String PARAM_LOGIN = "d";
	public static final String PARAM_PASSWORD = "p";
	public static final String PARAM_VERSION = "v";

	public static String toString(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof String) {
			return (String) obj;
		}
		if (obj instanceof Date) {
			return DATETIME_FORMAT.get().format((Date) obj);
		}
		if (obj instanceof Double) {
			return NUMBER_FORMAT.get().format(obj);
		}
		return String.valueOf(obj);
	}

	public static Date asDate(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof Date) {
			return (Date) obj;
		}
		if (obj instanceof String) {
			try {
				return DATETIME_FORMAT.get().parse(String.valueOf(obj));
			} catch (Exception e) {
				try {
					return DATE_FORMAT.get().parse(String.valueOf(obj));
				} catch (Exception ex) {
					return null;
				}
			}
		}
		return null;
	}

	public static Number asNumber(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof Number) {
			return (Number) obj;
		}
		if (obj instanceof String) {
			try {
				return NUMBER_FORMAT.get().parse((String) obj);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	public static String hardEscapeString(String message) {
		if ((message == null) || (message.isEmpty())) {
			return message;
		}
		if (message.contains(PARAM_SEPARATOR)) {
			message = message.replaceAll("\\" + PARAM_SEPARATOR, "");
		}
		if (message.contains(COLLECTION_PARAM_SEPARATOR)) {
			message = message.replaceAll(COLLECTION_PARAM_SEPARATOR, "");
		}
		if (message.contains(PARAM_ARRAY_OPEN_CHAR)) {
			message = message.replaceAll("\\" + PARAM_ARRAY_OPEN_CHAR, "");
		}
		if (message.contains(PARAM_ARRAY_CLOSE_CHAR)) {
			message = message.replaceAll(PARAM_ARRAY_CLOSE_CHAR, "");
		}
		if (message.contains("\u0000")) {
			message = message.replaceAll("\u0000", "");
		}
		return message;
	}

	public static String escapeString(String message) {
		if ((message == null) || (message.isEmpty())) {
			return message;
		}
		if (message.contains(PARAM_SEPARATOR)) {
			message = message.replaceAll("\\" + PARAM_SEPARATOR, PARAM_SEPARATOR_ESC);
		}
		if (message.contains(COLLECTION_PARAM_SEPARATOR)) {
			message = message.replaceAll(COLLECTION_PARAM_SEPARATOR, COLLECTION_PARAM_SEPARATOR_ESC);
		}
		if (message.contains(PARAM_ARRAY_OPEN_CHAR)) {
			message = message.replaceAll("\\" + PARAM_ARRAY_OPEN_CHAR, PARAM_ARRAY_OPEN_CHAR_ESC);
		}
		if (message.contains(PARAM_ARRAY_CLOSE_CHAR)) {
			message = message.replaceAll(PARAM_ARRAY_CLOSE_CHAR, PARAM_ARRAY_CLOSE_CHAR_ESC);
		}
		if (message.contains("\u0000")) {
			message = message.replaceAll("\u0000", "");
		}
		return message;
	}

	public static String unEscapeString(String message) {
		if ((message == null) || (message.isEmpty())) {
			return message;
		}
		if (message.contains(PARAM_SEPARATOR_ESC)) {
			message = message.replaceAll(PARAM_SEPARATOR_ESC, PARAM_SEPARATOR);
		}
		if (message.contains(COLLECTION_PARAM_SEPARATOR_ESC)) {
			message = message.replaceAll(COLLECTION_PARAM_SEPARATOR_ESC, COLLECTION_PARAM_SEPARATOR);
		}
		if (message.contains(PARAM_ARRAY_OPEN_CHAR_ESC)) {
			message = message.replaceAll("\\" + PARAM_ARRAY_OPEN_CHAR_ESC, PARAM_ARRAY_OPEN_CHAR);
		}
		if (message.contains(PARAM_ARRAY_CLOSE_CHAR_ESC)) {
			message = message.replaceAll(PARAM_ARRAY_CLOSE_CHAR_ESC, PARAM_ARRAY_CLOSE_CHAR);
		}
		return message;
	}

	public static boolean isSubList(String value) {
		return (value != null) && (value.startsWith(PARAM_ARRAY_OPEN_CHAR)) && (value.endsWith(PARAM_ARRAY_CLOSE_CHAR));
	}

}
