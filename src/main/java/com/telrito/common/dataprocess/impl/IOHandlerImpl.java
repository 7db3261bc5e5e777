/*
 * Dispatches data-set work on the concrete IO parameter type. DBParam goes to the table-backed
 * data sets, RedisParam to a Redis list and HDFSFileParam to a file; both of the last two hold one
 * JSON row per list entry or line through JsonRowDataSet. Each entry point first checks the
 * parameter and its name, and rejects any other parameter type with DataProcessException. One
 * shared instance is reached through getInstance.
 */
package com.telrito.common.dataprocess.impl;

import com.telrito.common.dataprocess.DataProcessException;
import com.telrito.common.dataprocess.intf.DPInputDataSet;
import com.telrito.common.dataprocess.intf.DPOutputDataSet;
import com.telrito.common.dataprocess.meta.DBParam;
import com.telrito.common.dataprocess.meta.HDFSFileParam;
import com.telrito.common.dataprocess.meta.IOParam;
import com.telrito.common.dataprocess.meta.MetaColumn;
import com.telrito.common.dataprocess.meta.RedisParam;
import com.telrito.common.dataprocess.utils.DBUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import redis.clients.jedis.Jedis;

/**
 * Opens, reads and removes the data sets that IO parameters name: DB tables, Redis lists, HDFS
 * files.
 */
public class IOHandlerImpl {
	private static final IOHandlerImpl instance = new IOHandlerImpl();

	public static IOHandlerImpl getInstance() {
		return instance;
	}

	/**
	 * Rejects a null parameter, or a null or blank data set name, before any connection is opened.
	 */
	private static void checkName(IOParam param) throws DataProcessException {
		if (param == null)
			throw new DataProcessException("IO parameter is null");
		if (param.getDataSetName() == null || param.getDataSetName().trim().isEmpty())
			throw new DataProcessException("Data set has no name : " + param);
	}

	/**
	 * The columns fix the layout of the written rows. An output that is not appended starts empty:
	 * the table is rebuilt, the list key is deleted or the file is overwritten.
	 */
	public DPOutputDataSet openOutputDataset(IOParam param, List<MetaColumn> columns) throws DataProcessException {
		checkName(param);
		if (param instanceof DBParam)
			return new DBOutputDataSet((DBParam) param, columns);
		if (param instanceof RedisParam)
			return openRedisOutput((RedisParam) param, columns);
		if (param instanceof HDFSFileParam)
			return openHdfsOutput((HDFSFileParam) param, columns);
		throw new DataProcessException("Unsupported IO parameter : " + param);
	}

	/**
	 * For DB input the columns limit the SELECT; Redis and HDFS inputs ignore them and expose
	 * every field of each JSON row.
	 */
	public DPInputDataSet loadInputDataset(List<String> columns, IOParam param) throws DataProcessException {
		checkName(param);
		if (param instanceof DBParam)
			return new DBInputDataSet(columns, (DBParam) param);
		if (param instanceof RedisParam)
			return openRedisInput((RedisParam) param);
		if (param instanceof HDFSFileParam)
			return openHdfsInput((HDFSFileParam) param);
		throw new DataProcessException("Unsupported IO parameter : " + param);
	}

	/** Drops the table, deletes the key or the file; a missing data set is no error. */
	public void removeDataSet(IOParam param) throws DataProcessException {
		checkName(param);
		try {
			if (param instanceof DBParam) {
				DBParam db = (DBParam) param;
				// The existence check keeps a missing table from being an error; the connection
				// and statement close when the block ends.
				try (Connection conn = db.openConnection(); Statement st = conn.createStatement()) {
					if (DBUtils.isTableExist(conn, db.getSchemal(), db.getTableName()))
						st.executeUpdate("DROP TABLE " + db.getTableNameWithSchemal());
				}
			} else if (param instanceof RedisParam) {
				RedisParam rp = (RedisParam) param;
				try (Jedis jedis = new Jedis(rp.getIp(), rp.getPort())) {
					jedis.del(rp.getKey());
				}
			} else if (param instanceof HDFSFileParam) {
				HDFSFileParam hp = (HDFSFileParam) param;
				// Deletes non-recursively; the returned flag is not checked.
				hdfs(hp).delete(new Path(hp.getFilePath()), false);
			}
		} catch (Exception exp) {
			throw new DataProcessException("Failed to remove data set : " + param, exp);
		}
	}

	private DPOutputDataSet openRedisOutput(final RedisParam param, List<MetaColumn> columns) {
		// This connection stays open for the life of the data set and is closed by release.
		final Jedis jedis = new Jedis(param.getIp(), param.getPort());
		if (!param.isAppened())
			jedis.del(param.getKey());
		// Each executed batch is added to the tail of the list in one RPUSH, which keeps the rows
		// in order.
		return new JsonRowDataSet.Output(columns) {
			protected void writeLines(List<String> lines) {
				jedis.rpush(param.getKey(), lines.toArray(new String[0]));
			}

			protected void release() {
				jedis.close();
			}
		};
	}

	private DPInputDataSet openRedisInput(final RedisParam param) {
		final Jedis jedis = new Jedis(param.getIp(), param.getPort());
		return new JsonRowDataSet.Input() {
			protected Iterator<String> openLines() {
				// The range 0 to -1 fetches the whole list once, at the first next call, so
				// entries pushed later are not seen by this reader.
				return jedis.lrange(param.getKey(), 0, -1).iterator();
			}

			protected void release() {
				jedis.close();
			}
		};
	}

	private static FileSystem hdfs(HDFSFileParam param) throws Exception {
		return FileSystem.get(new URI(param.getFsUri()), new Configuration());
	}

	private DPOutputDataSet openHdfsOutput(final HDFSFileParam param, List<MetaColumn> columns) throws DataProcessException {
		try {
			FileSystem fs = hdfs(param);
			Path path = new Path(param.getFilePath());
			// Appends only when appending is asked for and the file already exists; otherwise the
			// file is created, replacing any old one.
			final org.apache.hadoop.fs.FSDataOutputStream out = param.isAppened() && fs.exists(path) ? fs.append(path) : fs.create(path, true);
			return new JsonRowDataSet.Output(columns) {
				protected void writeLines(List<String> lines) throws Exception {
					for (String line : lines)
						out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				}

				protected void flush() throws Exception {
					// At commit, hflush pushes the lines written so far out of the client buffer.
					out.hflush();
				}

				protected void release() throws Exception {
					out.close();
				}
			};
		} catch (Exception exp) {
			throw new DataProcessException("Failed to open HDFS file : " + param, exp);
		}
	}

	private DPInputDataSet openHdfsInput(final HDFSFileParam param) {
		return new JsonRowDataSet.Input() {
			BufferedReader reader = null;

			protected Iterator<String> openLines() throws Exception {
				// The file is opened at the first next call, and the reader is kept so that
				// release can close it; a release before any read does nothing.
				reader = new BufferedReader(new InputStreamReader(hdfs(param).open(new Path(param.getFilePath())), StandardCharsets.UTF_8));
				return reader.lines().iterator();
			}

			protected void release() throws Exception {
				if (reader != null)
					reader.close();
			}
		};
	}
}
