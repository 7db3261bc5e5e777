/*
 * Tracks nested SQL scopes while a statement is walked, so a column name can be resolved against
 * the level it belongs to. One instance acts as a driver: openStack pushes a new node for a syntax
 * object under the current one, and closeStack returns to the parent. A node closed with no parent
 * moves into the history list. The nodes form a tree through parent and lstChild, and each node
 * may carry an alias and a column list. Lookups search the driver's open node, then history, then
 * children, depth first, and match nodes by syntax class or by alias and column name.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.common.util.ToolUtilities;
import com.telrito.jsqlparser.statement.select.SelectBody;

import java.util.ArrayList;
import java.util.List;

/**
 * 定义堆栈，以层级关系为单位来解读字段的作用域
 * 
 */
public class SqlStack {

	/**
	 * The parsed element this scope stands for; isSyntaxClass tests its class.
	 */
	Object syntax;
	String alias;// 语法对应的别名，未必有
	/**
	 * Set only by openStack on nested nodes; null marks a root.
	 */
	SqlStack parent;
	List<SqlStack> lstChild;
	List<SqlColumnInfo> lstColumns;

	public List<SqlStack> getLstChild() {
		return lstChild;
	}

	public SqlStack() {

	}

	public SqlStack(Object syntax, String alias) {
		this.syntax = syntax;
		this.alias = alias;
	}

	public SqlStack(Object syntax) {
		this.syntax = syntax;
	}

	public String getAlias() {
		return alias;
	}

	private void setAlias(String alias) {
		this.alias = alias;
	}

	public SqlStack getParent() {
		return parent;
	}

	public void setParent(SqlStack parent) {
		this.parent = parent;
	}

	private void addChild(SqlStack child) {
		if (lstChild == null) {
			lstChild = new ArrayList<SqlStack>();
		}
		lstChild.add(child);
	}

	/**
	 * Driver state: the innermost open scope, or null when none is open. Nodes created by
	 * openStack never set it, so on those nodes the lookups go straight to lstChild.
	 */
	SqlStack _currStack = null;
	/**
	 * Closed root scopes in closing order; searches visit them after the open scope.
	 */
	List<SqlStack> _hisStack = new ArrayList<SqlStack>();

	/**
	 * 创建新堆栈，旧的当前堆栈自动成为其父级堆栈
	 * 
	 * @param syntax
	 */
	public void openStack(Object syntax) {
		SqlStack newStack = new SqlStack(syntax);
		// With no scope open, the new node becomes a root with no parent.
		if (_currStack != null) {
			newStack.setParent(_currStack);
			_currStack.addChild(newStack);
		}
		_currStack = newStack;
	}

	/**
	 * 关闭当前堆栈，回到父级堆栈；无父级时将该堆栈移入历史堆栈
	 */
	public void closeStack() {
		// Closing a root clears the current scope and records that root in history, so a later
		// openStack starts a separate tree.
		if (_currStack != null && _currStack.getParent() != null) {
			_currStack = _currStack.getParent();
		} else {
			_hisStack.add(_currStack);
			_currStack = null;
		}
	}

	/**
	 * 获取历史堆栈
	 */
	public List<SqlStack> getHistoryStack() {
		return _hisStack;
	}

	/**
	 * 获取当前堆栈
	 */
	public SqlStack prepareCurrentStack() {
		if (_currStack == null) {
			// Operations that need an open scope, such as setStackAlias, fail here rather than
			// doing nothing.
			throw new RuntimeException("Current Stack is null");
		}
		return _currStack;
	}

	public List<SqlColumnInfo> getLstColumns() {
		return lstColumns;
	}

	public void setStackAlias(String alias) {
		prepareCurrentStack().setAlias(alias);
	}

	/**
	 * Unlike setStackAlias, this does nothing when no scope is open.
	 */
	public void setStackColumns(List<SqlColumnInfo> lstColumns) {
		if (_currStack != null) {
			_currStack.lstColumns = lstColumns;
		}
	}

	/**
	 * 查询根堆栈
	 */
	public SqlStack getRootStack() {
		if (parent == null) {
			return this;
		}
		return parent.getRootStack();
	}

	/**
	 * Depth-first preorder search that includes this node. It checks this node, then the open
	 * scope's subtree, then each history root, then the direct children, and the first node whose
	 * syntax matches any given class wins.
	 */
	public SqlStack getFirstStack(Class... targetClasses) {
		if (isSyntaxClass(targetClasses)) {
			return this;
		}
		if (_currStack != null) {
			SqlStack resOfCurrent = _currStack.getFirstStack(targetClasses);
			if (resOfCurrent != null) {
				return resOfCurrent;
			}
		}
		if (_hisStack != null) {
			for (SqlStack his : _hisStack) {
				SqlStack resOfHis = his.getFirstStack(targetClasses);
				if (resOfHis != null) {
					return resOfHis;
				}
			}
		}
		if (lstChild != null) {
			for (SqlStack child : lstChild) {
				SqlStack resOfChild = child.getFirstStack(targetClasses);
				if (resOfChild != null) {
					return resOfChild;
				}
			}
		}
		return null;
	}

	/**
	 * Same order as getFirstStack, but it never returns this node itself, only a descendant or a
	 * tree held by the driver.
	 */
	public SqlStack getChildFirstStack(Class... targetClasses) {
		if (_currStack != null) {
			if (_currStack.isSyntaxClass(targetClasses)) {
				return _currStack;
			}
			SqlStack resOfCurrent = _currStack.getChildFirstStack(targetClasses);
			if (resOfCurrent != null) {
				return resOfCurrent;
			}
		}
		if (_hisStack != null) {
			for (SqlStack his : _hisStack) {
				if (his.isSyntaxClass(targetClasses)) {
					return his;
				}
				SqlStack resOfHis = his.getChildFirstStack(targetClasses);
				if (resOfHis != null) {
					return resOfHis;
				}
			}
		}
		// 获取直属孩子最近的一个堆栈
		if (lstChild != null) {
			for (SqlStack child : lstChild) {
				if (child.isSyntaxClass(targetClasses)) {
					return child;
				}
				SqlStack resOfChild = child.getChildFirstStack(targetClasses);
				if (resOfChild != null) {
					return resOfChild;
				}
			}
		}
		return null;
	}

	/**
	 * 获取直属孩子的堆栈
	 * 
	 * @param alias 指定别名，如果传入空值，返回第一个孩子
	 */
	public SqlStack getChildStack(String alias) {
		if (lstChild != null) {
			for (SqlStack child : lstChild) {
				// An empty alias returns the first child even if that child has an alias of its
				// own.
				if (ToolUtilities.isStringEmpty(alias)) {
					return child;
				} else if (ToolUtilities.isStringEqual(alias, child.getAlias())) {
					return child;
				}
			}
		}
		return null;
	}

	public SqlStack findChildStackByColumnName(String tblName, String colName) {
		if (lstChild != null) {
			for (SqlStack childStk : lstChild) {
				// Delegates to getColumnInBody on each direct child, so the first child that owns
				// the column under that alias, or exposes it through its own select body, is
				// returned.
				if (childStk.getColumnInBody(tblName,colName) != null) {
					return childStk;
				}
			}
		}
		return null;
	}

	/**
	 * Matches when the syntax object's class inherits from any non-null given class, as decided by
	 * ToolUtilities.isInheritFrom; a null syntax matches nothing.
	 */
	public boolean isSyntaxClass(@SuppressWarnings("rawtypes") Class... targetClazz) {
		if (targetClazz == null) {
			return false;
		}
		for (@SuppressWarnings("rawtypes")
		Class parentClz : targetClazz) {
			if (parentClz != null && syntax != null && ToolUtilities.isInheritFrom(syntax.getClass(), parentClz)) {
				return true;
			}
		}
		return false;
	}

	public SqlColumnInfo getColumn(String name) {
		if (lstColumns != null) {
			for (SqlColumnInfo col : lstColumns) {
				// The first matching column in list order wins.
				if (ToolUtilities.isStringEqual(col.getFieldName(), name)) {
					return col;
				}
			}
		}
		return null;
	}

	public SqlColumnInfo getColumnInBody(String tblName, String name) {
		SqlColumnInfo col = getColumn(name);
		// A column held by this scope counts only when the requested table name equals this
		// scope's alias.
		if (col != null && ToolUtilities.isStringEqual(getAlias(), tblName)) {
			return col;
		}
		SqlStack childBody = getChildFirstStack(SelectBody.class);
		// The parent check limits the fallback to a select body directly below this scope. A
		// select body found deeper inside an earlier child is returned first, fails this check and
		// gives null.
		if (childBody != null && childBody.getParent() == this) {
			// An empty table name accepts the body's column without checking the alias.
			if (ToolUtilities.isStringEmpty(tblName) || ToolUtilities.isStringEqual(getAlias(), tblName)) {
				return childBody.getColumn(name);
			}
		}
		return null;
	}

	public String toString() {
		return (getAlias() == null ? "" : getAlias() + " = ") + (syntax == null ? "NULL" : syntax.toString());
	}

}
