/*
 * Exercises the bundled SQL parser with $name$ placeholders used as identifiers. test first parses
 * two placeholder queries and discards the results, so an unsupported form shows up only as an
 * exception. It then builds a select by hand and prints its deparsed text. main runs test and
 * prints any exception.
 */
package com.telrito.dfc.test;

import com.telrito.jsqlparser.expression.Expression;
import com.telrito.jsqlparser.parser.CCJSqlParserManager;
import com.telrito.jsqlparser.schema.Column;
import com.telrito.jsqlparser.schema.Table;
import com.telrito.jsqlparser.statement.Statement;
import com.telrito.jsqlparser.statement.alter.AlterExpression;
import com.telrito.jsqlparser.statement.create.table.ColDataType;
import com.telrito.jsqlparser.statement.select.PlainSelect;
import com.telrito.jsqlparser.statement.select.Select;
import com.telrito.jsqlparser.statement.select.SelectExpressionItem;
import com.telrito.jsqlparser.statement.select.SelectItem;
import com.telrito.jsqlparser.util.deparser.StatementDeParser;

public class TestSqlParser
{
	static CCJSqlParserManager parser = new CCJSqlParserManager();
	
	public static void test() throws Exception
	{
		String sql = "select $data$ from $ttt$";
		Statement sts = parser.parse( sql );
		
		sql = "select max($aa$, $bb$+'sdf'+$cc$) from $ttt$";
		sts = parser.parse( sql );
		
		Select sel = new Select();
		PlainSelect psel = new PlainSelect();
		sel.setSelectBody( psel );
		
		Table tbl = new Table("$ttt$");
		psel.setFromItem( tbl );
		
		// This column and the alter data type built next are not attached to the statement, so
		// they do not affect the printed SQL.
		Column col = new Column( "sdf" );
		col.setTable(tbl);
		
		ColDataType colDataType = new ColDataType();
		colDataType.setDataType("STRING");
		new AlterExpression.ColumnDataType("col1", colDataType, null);
		
		SelectExpressionItem item = new SelectExpressionItem();
		item.setExpression( (Expression) new Column("$data$") );
		psel.addSelectItems( new SelectItem[]{ (SelectItem) item } );
		
		// This local shadows the static parser field for the rest of test.
		StatementDeParser parser = new StatementDeParser();
		sel.accept( parser );
		System.out.println( parser.getSQL() );
	}
	
	public static void main(String args[])
	{
		try
		{
			test();
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}
}
