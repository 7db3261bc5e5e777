/*
 * Keeps one lazily built in-memory H2 data source and Nutz DAO for the track statistics table,
 * with openDao handing out transactional DAOs on it.
 */
package com.telrito.dfc.microService.track;

import com.telrito.dfc.microService.bean.MsTrackStasticBean;

import org.nutz.dao.DaoException;
import org.nutz.dao.impl.NutDao;
import org.nutz.dao.impl.NutTxDao;
import org.nutz.dao.impl.SimpleDataSource;
import org.nutz.dao.util.Daos;

/**
 * 监控中心的运行时数据，使用内存数据库来保存记录
 * 
 */
public class MsTrackMemDB {

	// MEM数据库管理
	final static String _memDbDriver = "org.h2.Driver";
	final static String _memDbUrl = "jdbc:h2:mem:MsTrackMemDB";
	final static String _memDbUser = "ms";
	static SimpleDataSource _ds;

	static NutDao _dao = null;

	/**
	 * 获取到内存数据库的Dao
	 * 
	 * @return
	 * @throws Exception
	 */
	protected static synchronized NutDao prepareMemDao() throws Exception {
		// Rebuilds both when either is missing, closing any old data source first. initMemDb calls
		// back into this method; both fields are set by then and the monitor is reentrant, so that
		// call returns the new DAO at once.
		if (_ds == null || _dao == null) {
			if (_ds != null)
				_ds.close();
			print("Init track memory DB");
			_ds = new SimpleDataSource();

			_ds.setDriverClassName(_memDbDriver);
			_ds.setUrl(_memDbUrl);
			_ds.setUsername(_memDbUser);
			_ds.setPassword("");
			_dao = new NutDao(_ds);
			initMemDb();
		}
		return _dao;
	}

	public static void print(String s) {
		System.out.println(s);
	}

	/*** 初始化数据库 ******/
	static NutTxDao _persisConn;

	protected static void initMemDb() throws Exception {
		NutDao dao = prepareMemDao();
		_persisConn = new NutTxDao(dao);
		_persisConn.beginRC();
		// Creates the statistics table without dropping an existing one, then migrates its columns
		// to match the bean.
		dao.create(MsTrackStasticBean.class, false);
		Daos.migration(dao, MsTrackStasticBean.class, true, true);
		_persisConn.commit();
		print("Finish init track memory DB : " + _persisConn);
	}

	public static NutTxDao openDao() throws DaoException,Exception {
		// The returned DAO already has a read-committed transaction open, and ending it is left to
		// the caller.
		NutTxDao dao = new NutTxDao(prepareMemDao());
		dao.beginRC();
		return dao;
	}

}
