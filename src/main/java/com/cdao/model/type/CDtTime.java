package com.cdao.model.type;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The user type of Long fields that hold epoch milliseconds: shown and entered as
 * "yyyy-MM-dd HH:mm:ss".
 */
public class CDtTime {
	public static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String toText(Long time) {
		return time == null ? "" : new SimpleDateFormat(FORMAT).format(new Date(time));
	}

	public static Long fromText(String text) throws ParseException {
		if (text == null || text.trim().isEmpty())
			return null;
		return new SimpleDateFormat(FORMAT).parse(text.trim()).getTime();
	}
}
