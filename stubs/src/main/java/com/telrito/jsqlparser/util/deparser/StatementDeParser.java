// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): writes a parsed statement as SQL for the database the Configuration
// names (through the served Querydsl SQL templates, relocated to com.telrito.dsl).
package com.telrito.jsqlparser.util.deparser;

import com.telrito.dsl.sql.Configuration;
import com.telrito.jsqlparser.SqlVisitException;
import com.telrito.jsqlparser.expression.Expression;
import com.telrito.jsqlparser.schema.Column;
import com.telrito.jsqlparser.statement.*;
import com.telrito.jsqlparser.statement.alter.Alter;
import com.telrito.jsqlparser.statement.create.index.CreateIndex;
import com.telrito.jsqlparser.statement.create.table.CreateTable;
import com.telrito.jsqlparser.statement.create.view.AlterView;
import com.telrito.jsqlparser.statement.create.view.CreateView;
import com.telrito.jsqlparser.statement.delete.Delete;
import com.telrito.jsqlparser.statement.drop.Drop;
import com.telrito.jsqlparser.statement.execute.Execute;
import com.telrito.jsqlparser.statement.insert.Insert;
import com.telrito.jsqlparser.statement.merge.Merge;
import com.telrito.jsqlparser.statement.replace.Replace;
import com.telrito.jsqlparser.statement.select.PlainSelect;
import com.telrito.jsqlparser.statement.select.Select;
import com.telrito.jsqlparser.statement.truncate.Truncate;
import com.telrito.jsqlparser.statement.update.Update;
import com.telrito.jsqlparser.statement.upsert.Upsert;
import com.telrito.jsqlparser.util.SelectUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Visit a statement with it, then getSQL(). SELECT, INSERT, UPDATE and DELETE are converted;
 * other statements are written as parsed.
 */
public class StatementDeParser implements StatementVisitor {

	private final StringBuilder buffer;
	private final SelectDeParser<Object> deparser;
	private String sql;
	private SqlVisitException error;

	public StatementDeParser() {
		this(null, null, null);
	}

	/** buffer, if given, also receives the SQL. A null conf means Configuration.Default(). */
	public StatementDeParser(StringBuilder buffer, Configuration conf, Variable2Value v2v) {
		// A null buffer is allowed here, and the SQL then reaches the caller only through getSQL,
		// whereas JSqlParser's own StatementDeParser writes its output into the buffer it holds.
		this.buffer = buffer;
		this.deparser = new SelectDeParser<>(conf, v2v);
	}

	/** The SQL of the visited statement; the conversion's failure, if it failed. */
	public String getSQL() throws SqlVisitException {
		if (error != null) {
			throw error;
		}
		return sql;
	}

	private void done(String s) {
		sql = s;
		if (buffer != null) {
			buffer.append(s);
		}
	}

	private interface SqlSupplier {
		String get() throws SqlVisitException;
	}

	/**
	 * Any failure of a conversion, checked or runtime, is stored and thrown later by getSQL rather
	 * than escaping visit, whereas JSqlParser's own deparser lets exceptions propagate out of
	 * visit.
	 */
	private void run(SqlSupplier p) {
		try {
			done(p.get());
		} catch (SqlVisitException e) {
			error = e;
		} catch (RuntimeException e) {
			error = new SqlVisitException(e.getMessage(), e);
		}
	}

	private String text(com.telrito.dsl.core.types.Expression<?> e) {
		return SelectUtils.toString(new SelectUtils.Configured(e, deparser.getConfiguration()));
	}

	private String where(Expression<?> where) throws SqlVisitException {
		return where == null ? "" : "\nwhere " + text(deparser.convert(where));
	}

	@Override
	public void visit(Select select) {
		run(() -> select.getSelectBody() instanceof PlainSelect
				? deparser.convertPlainSelect((PlainSelect) select.getSelectBody(), select.getWithItemsList()).getSQL().getSQL()
				: text(deparser.convertSelectBody(select.getSelectBody(), select.getWithItemsList())));
	}

	@Override
	public void visit(Insert insert) {
		run(() -> {
			StringBuilder sb = new StringBuilder("insert into ").append(text(deparser.tableName(insert.getTable())));
			if (insert.getColumns() != null) {
				List<com.telrito.dsl.core.types.Expression<?>> cols = new ArrayList<>();
				for (Column c : insert.getColumns()) {
					cols.add(ExpressionDeParser.identifier(null, c.getColumnName()));
				}
				sb.append(" (").append(text(ExpressionDeParser.list(cols))).append(')');
			}
			if (insert.getSelect() != null) {
				StatementDeParser sel = new StatementDeParser(null, deparser.getConfiguration(), deparser.getVariable2Value());
				sel.visit(insert.getSelect());
				sb.append('\n').append(sel.getSQL());
			} else {
				sb.append("\nvalues ").append(text(deparser.itemsList(insert.getItemsList())));
			}
			return sb.toString();
		});
	}

	@Override
	public void visit(Delete delete) {
		run(() -> "delete from " + text(deparser.tableName(delete.getTable())) + where(delete.getWhere()));
	}

	@Override
	public void visit(Update update) {
		run(() -> {
			if (update.getTables() == null || update.getTables().size() != 1 || update.getExpressions() == null || update.isUseSelect()
					|| update.getFromItem() != null || update.getJoins() != null) {
				return update.toString();
			}
			StringBuilder sb = new StringBuilder("update ").append(text(deparser.tableName(update.getTables().get(0)))).append("\nset ");
			for (int i = 0; i < update.getColumns().size(); i++) {
				sb.append(i > 0 ? ", " : "").append(text(deparser.convert(update.getColumns().get(i)))).append(" = ")
						.append(text(deparser.convert(update.getExpressions().get(i))));
			}
			return sb + where(update.getWhere());
		});
	}

	private void asParsed(Statement st) {
		done(String.valueOf(st));
	}

	@Override
	public void visit(Commit commit) {
		asParsed(commit);
	}

	@Override
	public void visit(Replace replace) {
		asParsed(replace);
	}

	@Override
	public void visit(Drop drop) {
		asParsed(drop);
	}

	@Override
	public void visit(Truncate truncate) {
		asParsed(truncate);
	}

	@Override
	public void visit(CreateIndex createIndex) {
		asParsed(createIndex);
	}

	@Override
	public void visit(CreateTable createTable) {
		asParsed(createTable);
	}

	@Override
	public void visit(CreateView createView) {
		asParsed(createView);
	}

	@Override
	public void visit(AlterView alterView) {
		asParsed(alterView);
	}

	@Override
	public void visit(Alter alter) {
		asParsed(alter);
	}

	@Override
	public void visit(Statements stmts) {
		done(String.valueOf(stmts));
	}

	@Override
	public void visit(Execute execute) {
		asParsed(execute);
	}

	@Override
	public void visit(SetStatement set) {
		asParsed(set);
	}

	@Override
	public void visit(Merge merge) {
		asParsed(merge);
	}

	@Override
	public void visit(Upsert upsert) {
		asParsed(upsert);
	}

	@Override
	public void visit(UseStatement use) {
		asParsed(use);
	}

	@Override
	public void visit(Block block) {
		asParsed(block);
	}
}
