// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): the statement parser entry, also taking the SQL as a string.
package com.telrito.jsqlparser.parser;

import com.telrito.jsqlparser.JSQLParserException;
import com.telrito.jsqlparser.statement.Statement;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public class CCJSqlParserManager implements JSqlParser {

	@Override
	public Statement parse(Reader statementReader) throws JSQLParserException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		try {
			for (int n; (n = statementReader.read(buf)) > 0;) {
				sb.append(buf, 0, n);
			}
		} catch (IOException e) {
			throw new JSQLParserException(e);
		}
		return parse(sb.toString());
	}

	/** Parses one statement. */
	public Statement parse(String sql) throws JSQLParserException {
		try {
			return new CCJSqlParser(new StringProvider(sql)).Statement();
		} catch (Exception e) {
			throw new JSQLParserException(e);
		}
	}
}
