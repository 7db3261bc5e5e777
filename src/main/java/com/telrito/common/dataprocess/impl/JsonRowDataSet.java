/*
 * Gives JSON-line storage the same row interfaces as database tables. Output collects cells by
 * column number and turns each row into a JSON object at addBatch. At executeBatch it hands the
 * pending lines to the subclass's writeLines; commit calls flush and close calls release. Input
 * asks the subclass for its lines at the first next call, parses one non-blank line per row and
 * serves cells by case-insensitive column name.
 */
package com.telrito.common.dataprocess.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telrito.common.dataprocess.DataProcessException;
import com.telrito.common.dataprocess.intf.DPInputDataSet;
import com.telrito.common.dataprocess.intf.DPOutputDataSet;
import com.telrito.common.dataprocess.meta.MetaColumn;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data sets whose rows are JSON objects (column name to value), one per line or list entry:
 * byte arrays are kept as Base64 text and dates as epoch milliseconds.
 */
public class JsonRowDataSet {
	/**
	 * serializeNulls keeps null cells as explicit keys, so a reader can tell a null column from a
	 * missing one; getObject throws only for a missing one.
	 */
	static final Gson GSON = new GsonBuilder().serializeNulls().create();

	/** Writes the rows of each executed batch through writeLines. */
	public abstract static class Output implements DPOutputDataSet {
		private final List<MetaColumn> columns;
		/**
		 * Cells of the row being built, indexed by column number minus one.
		 */
		private final Object[] cells;
		private final List<String> pending = new ArrayList<String>();

		protected Output(List<MetaColumn> columns) {
			this.columns = new ArrayList<MetaColumn>(columns);
			this.cells = new Object[columns.size()];
		}

		protected abstract void writeLines(List<String> lines) throws Exception;

		protected void flush() throws Exception {
		}

		protected abstract void release() throws Exception;

		public List<MetaColumn> getMetaData() {
			return columns;
		}

		public void setObject(int columnNo, Object value) {
			// A byte array {1,2,3} is stored as "AQID" and a Date as its epoch milliseconds, so
			// the row stays plain JSON.
			if (value instanceof byte[])
				value = Base64.getEncoder().encodeToString((byte[]) value);
			else if (value instanceof Date)
				value = ((Date) value).getTime();
			cells[columnNo - 1] = value;
		}

		public void setBytes(int columnNo, byte[] value) {
			setObject(columnNo, value);
		}

		public void addBatch() {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			for (int i = 0; i < cells.length; i++) {
				row.put(columns.get(i).getColumnName(), cells[i]);
				// Each cell is cleared after it is copied, so a column not set for the next row is
				// written as null rather than repeating the previous value.
				cells[i] = null;
			}
			// LinkedHashMap keeps the JSON keys in column order.
			pending.add(GSON.toJson(row));
		}

		public void executeBatch() throws DataProcessException {
			if (pending.isEmpty())
				return;
			try {
				writeLines(pending);
				// Pending lines are cleared only after writeLines succeeds, so a failed write
				// leaves them queued for the next executeBatch.
				pending.clear();
			} catch (Exception exp) {
				throw new DataProcessException("Failed to write rows", exp);
			}
		}

		public void commit() throws DataProcessException {
			try {
				flush();
			} catch (Exception exp) {
				throw new DataProcessException("Failed to commit rows", exp);
			}
		}

		public void close() throws DataProcessException {
			try {
				release();
			} catch (Exception exp) {
				throw new DataProcessException("Failed to close data set", exp);
			}
		}
	}

	/** Reads the rows from the lines of an iterator. */
	public abstract static class Input implements DPInputDataSet {
		private Iterator<String> lines = null;
		private final Map<String, Object> row = new LinkedHashMap<String, Object>();
		/**
		 * Keeps the original text of numeric cells because Gson reads numbers as Double: 12 comes
		 * back from getObject as 12.0, while getString returns "12".
		 */
		private final Map<String, String> numberText = new LinkedHashMap<String, String>();

		protected abstract Iterator<String> openLines() throws Exception;

		protected abstract void release() throws Exception;

		public boolean next() throws DataProcessException {
			try {
				if (lines == null)
					lines = openLines();
				row.clear();
				numberText.clear();
				while (lines.hasNext()) {
					String line = lines.next();
					if (line == null || line.trim().isEmpty())
						continue;
					JsonObject m = GSON.fromJson(line, JsonObject.class);
					for (Map.Entry<String, JsonElement> e : m.entrySet()) {
						// Keys are lower-cased both here and in getObject, which makes column
						// lookup case-insensitive.
						String key = e.getKey().toLowerCase();
						JsonElement v = e.getValue();
						row.put(key, GSON.fromJson(v, Object.class));
						if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber())
							numberText.put(key, v.getAsString());
					}
					// Each non-blank line is one row; blank lines are skipped, and running out of
					// lines ends the data set.
					return true;
				}
				return false;
			} catch (Exception exp) {
				throw new DataProcessException("Failed to read row", exp);
			}
		}

		public Object getObject(String columnName) throws DataProcessException {
			String key = columnName.toLowerCase();
			if (!row.containsKey(key))
				throw new DataProcessException("No column " + columnName);
			return row.get(key);
		}

		public String getString(String columnName) throws DataProcessException {
			Object v = getObject(columnName);
			String text = numberText.get(columnName.toLowerCase());
			// A null stays null; a number returns its JSON text, and any other value returns its
			// toString.
			return v == null ? null : text != null ? text : v.toString();
		}

		public void close() throws DataProcessException {
			try {
				release();
			} catch (Exception exp) {
				throw new DataProcessException("Failed to close data set", exp);
			}
		}
	}
}
