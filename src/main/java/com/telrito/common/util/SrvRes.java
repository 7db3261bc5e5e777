package com.telrito.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The server's texts. Only the texts the server formats with String.format ship (in
 * LanguageRes/SrvRes.properties); any other text is its key. Parameters fill the "@" or "{n}"
 * place holders of the text.
 */
public class SrvRes {
	private static final SrvRes INSTANCE = new SrvRes();

	private static final Properties TEXTS = new Properties();

	static {
		try (InputStream in = SrvRes.class.getClassLoader().getResourceAsStream("LanguageRes/SrvRes.properties")) {
			if (in != null)
				TEXTS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			// no texts: every text is its key
		}
	}

	public static SrvRes getInstance() {
		return INSTANCE;
	}

	/** The text for the key: the key itself where no text exists. */
	public static String getString(String key) {
		return key == null ? null : TEXTS.getProperty(key, key);
	}

	/**
	 * The text with its parameters: "{0}", "{1}"... or "@" (in order) are replaced; a text
	 * without place holders gets the parameters appended.
	 */
	public static String getStringWithParam(String key, Object... params) {
		String s = getString(key);
		if (s == null || params == null || params.length == 0)
			return s;
		boolean filled = false;
		for (int i = 0; i < params.length; i++) {
			String ph = "{" + i + "}";
			if (s.contains(ph)) {
				s = s.replace(ph, String.valueOf(params[i]));
				filled = true;
			}
		}
		if (!filled && s.indexOf('@') >= 0) {
			StringBuilder sb = new StringBuilder();
			int p = 0;
			for (char c : s.toCharArray()) {
				if (c == '@' && p < params.length)
					sb.append(params[p++]);
				else
					sb.append(c);
			}
			return sb.toString();
		}
		if (!filled) {
			StringBuilder sb = new StringBuilder(s).append(" :");
			for (Object o : params)
				sb.append(' ').append(o);
			return sb.toString();
		}
		return s;
	}
}
