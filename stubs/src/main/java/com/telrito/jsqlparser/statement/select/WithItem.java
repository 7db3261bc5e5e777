// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): the WITH item, here also an AST node holder.
package com.telrito.jsqlparser.statement.select;

import com.telrito.jsqlparser.parser.ASTNodeAccessImpl;

import java.util.List;

/** name [(columns)] AS (select). */
public class WithItem extends ASTNodeAccessImpl implements SelectBody {

	private String name;
	private List<SelectItem> withItemList;
	private SelectBody selectBody;
	private boolean recursive;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public SelectBody getSelectBody() {
		return selectBody;
	}

	public void setSelectBody(SelectBody selectBody) {
		this.selectBody = selectBody;
	}

	public List<SelectItem> getWithItemList() {
		return withItemList;
	}

	public void setWithItemList(List<SelectItem> withItemList) {
		this.withItemList = withItemList;
	}

	@Override
	public String toString() {
		return (recursive ? "RECURSIVE " : "") + name
				+ (withItemList == null ? "" : " " + PlainSelect.getStringList(withItemList, true, true)) + " AS (" + selectBody + ")";
	}

	@Override
	public void accept(SelectVisitor visitor) {
		visitor.visit(this);
	}
}
