package com.telrito.common.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.telrito.common.util.MultiPage.MultiPageResult;

/** Reads log files. */
public class LogS {

	/**
	 * At most lastLineCount of the last lines of the log file, from line startLine (0-based) on
	 * when it is &gt;= 0; the result's total count is the file's line count, its start position
	 * the first line returned.
	 */
	public static MultiPageResult<String> readLastLog(String sFile, int startLine, int lastLineCount) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(sFile), StandardCharsets.UTF_8);
		int total = lines.size();
		int from = Math.max(total - Math.max(0, lastLineCount), 0);
		if (startLine >= 0)
			from = Math.min(Math.max(from, startLine), total);
		MultiPageResult<String> r = new MultiPageResult<String>();
		r.setListData(new ArrayList<String>(lines.subList(from, total)));
		r.setStartPos(from);
		r.setTotalCount(total);
		return r;
	}
}
