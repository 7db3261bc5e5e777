/*
 * Describes one finding from SQL parsing: its kind (error or warning), a numeric code, a message,
 * the node involved, and a start and end position in the source text. The factories set kind and
 * code. setToken derives the positions from the node's parser tokens when it has them, and
 * toString formats everything into one line.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.jsqlparser.parser.ASTNodeAccess;
import com.telrito.jsqlparser.parser.SimpleNode;
import com.telrito.jsqlparser.parser.Token;

public class SqlParseResult {
	public static final int TYPE_ERROR = 1;
	public static final int TYPE_WARN = 2;

	public static final int CODE_ERROR_UNKNOWN = -1;
	/** 无效的表 */
	public static final int CODE_ERROR_INVALID_TABLE = 1;
	/** 无效的字段 */
	public static final int CODE_ERROR_INVALID_FIELD = 2;
	/** SQL无法完整解析 */
	public static final int CODE_ERROR_UNCOMPLETED_PARSE = 3;
	/** 变量无法使用与该类型匹配的操作符计算 **/
	public static final int CODE_ERROR_INVALID_VAR_OPERATOR = 4;

	/**
	 * With these defaults a new instance is an error with the unknown code until changed.
	 */
	public int type = TYPE_ERROR;
	public int code = CODE_ERROR_UNKNOWN;
	public String msg;
	/**
	 * Any object may be stored here, but only ASTNodeAccess values supply positions.
	 */
	Object token;
	public int startPos;
	public int endPos;

	public static SqlParseResult newError(int code) {
		SqlParseResult rs = new SqlParseResult();
		rs.setType(TYPE_ERROR);
		rs.setCode(code);
		return rs;
	}

	public static SqlParseResult newWarn(int code) {
		SqlParseResult rs = new SqlParseResult();
		rs.setType(TYPE_WARN);
		rs.setCode(code);
		return rs;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getStartPos() {
		return startPos;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public void setToken(Object node) {
		token = node;
		// A null node, or one without an AST node, leaves startPos and endPos as they were, which
		// is zero on a new instance.
		if (node != null) {
			if (node instanceof ASTNodeAccess) {
				SimpleNode snode = ((ASTNodeAccess) node).getASTNode();
				if (snode != null) {
					Token ft = snode.jjtGetFirstToken();
					Token lt = snode.jjtGetLastToken();
					if (ft != null) {
						// The first token sets both ends, so a one-token node still gets a range,
						// and the last token then widens the end. A first token spanning 10 to 14
						// and a last token ending at 25 give the range 10 to 25.
						setStartPos(ft.absoluteBegin);
						setEndPos(ft.absoluteEnd);
					}
					if (lt != null) {
						setEndPos(lt.absoluteEnd);
					}
				}
			}
		}
	}

	public boolean isError() {
		return getType() == TYPE_ERROR;
	}

	public boolean isWarn() {
		return getType() == TYPE_WARN;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Object getToken() {
		return token;
	}

	public String toString() {
		String s = "";
		// A type that is neither error nor warning gets no prefix, so the line starts with the
		// code in parentheses.
		if (isError()) {
			s = "ERROR";
		} else if (isWarn()) {
			s = "WARN";
		}
		s += "(" + getCode() + "):";
		s += msg;
		// An error with code 2, message bad and range 10 to 25 gives ERROR(2):bad[Pos=10, 25]; a
		// null message prints as null.
		s += "[Pos=" + getStartPos() + ", " + getEndPos() + "]";
		return s;
	}

}
