package com.telrito.common.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Reads log files. */
public class LogS {

	/**
	 * Lines of the log file: from line startLine (0-based) when it is &gt;= 0, else the last
	 * lastLineCount lines; at most lastLineCount lines.
	 */
	public static String readLastLog(String sFile, int startLine, int lastLineCount) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(sFile), StandardCharsets.UTF_8);
		int from = startLine >= 0 ? Math.min(startLine, lines.size()) : Math.max(0, lines.size() - lastLineCount);
		int to = Math.min(lines.size(), from + Math.max(0, lastLineCount));
		return String.join("\n", lines.subList(from, to));
	}
}
