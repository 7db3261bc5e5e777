/*
 * Shared constants for Tiny Service: configuration keys named CONF_ with matching DEFAULT_ values,
 * the agent health codes and time splits, and runtime debug switches. Four getters read a setting
 * from MppContext and pass the matching default. All other getters return fixed literals and
 * ignore configuration.
 */
package tiny.service.cmn;

import com.telrito.common.util.MppContext;

/**
 * Tiny Service固定常量
 * 超过一种以上的配置类常量建议使用getXXXX（）方式，而所有常量名统一采用 CONF_XXXX定义并以此为命名。
 * 配置文件中以：tiny.service.xxxxxx作为配置键值。
 * 常量名CONF_XXXX=键值
 */
public class TsConst {
	/**
	 * Used as the log category for the startup messages in TsHelperOp.
	 */
	public final static String LOG = "Tiny Service";

	//注册表空键
	public final static String NULL_KEY = "[NULL]";

	//Chief服务员的通讯地址
	public static String CONF_CHIEF_URI = "tiny.service.chief.uri";

	//本服务员的地址，通常可以在启动时进行配置
	public static String CONF_MY_URI = "tiny.service.my.uri";

	//获取单例的固定方法名
	public final static String SINGLETON_METHOD = "getMe";

	//升级后是否立即发布的开关配置项目名称
	public static String CONF_AUTO_PUBLISH_AFTER_UPGRADE_PLUGIN = "auto.publish.after.upgrade.plugin";

	//默认升级插件自动发布开关的状态，true：默认自动发布；false:默认不发布
	public static boolean DEFAULT_AUTO_PUBLISH_PLUGIN = true;

	//服务总管服务注册点的名称
	public final static String REG_CHIEF_SERVICE_RDN = "TS_CHIEF_SERVICE_RDN";

	//存储注册表的全局命名空间Key
	public final static String GLOBAL_TS_REG_TABLE = "TINY_SERVICE_REG_TABLE";

	//记录Track中心的锁点名称
	public final static String KEY_TRACK_CENTER_LOCK = "TS_TRACK_CENTER";

	// 用于日志输出的模块名称
	public final static String MODULE_CHIEF = "tinyServiceChief";
	/**
	 * Module names for log output, alongside MODULE_CHIEF above.
	 */
	public final static String MODULE_SERVANT = "tinyServiceServant";
	public final static String MODULE_MEMBER = "tinyServiceMember";

	// 默认的通讯端口
	public final static int DEFAULT_NIO_PORT = 8001;
	public final static int DEFAULT_SSH_PORT = 22;

	// 默认的最大最小内存
	public final static int DEFAULT_MIN_MEM = 500;
	public final static int DEFAULT_MAX_MEM = 2000;

	//服务员健康状态参数
	//在线
	public final static int STATUS_OK = 0;
	//警告
	public final static int STATUS_WARN = 1;
	//危险
	public final static int STATUS_DANGER = 2;
	//失联
	public final static int STATUS_LOST = 3;

	//状态参数时间分割点，默认10秒钟
	public final static long THRESHOLD_OK = 10000;
	//状态参数时间分割点，默认30秒钟
	public final static long THRESHOLD_WARN = 30000;


	//Tiny集群插件描述
	public final static String TINY_SERVICE_CLUSTER_PLUGIN = "Cluster Plugin For Tiny Service";

	//集群与服务员联通性检查配置项目
	public final static String CONF_MEMBER_CONTACT_TIMEOUT = "tiny.service.member.contact.timeout";
	//集群与服务员联通性检查：配置数据无效时间，默认3秒钟
    public final static long DEFAULT_MEMBER_CONTACT_TIMEOUT = 3000;


	// 服务超时触发的阈值
	public final static String CONF_AGENT_ALIVE_TIME_THRESHOLD = "tiny.service.sync.servant.time.threshold";
	/**
	 * Default for the boundary between DANGER and LOST in TsAgentInfo.getStatus. Reports older
	 * than 30000 but no older than this value count as DANGER.
	 */
	public final static long DEFAULT_AGENT_ALIVE_TIME_THRESHOLD = 90000;


	//服务员轮询休眠时间（MS），默认5秒钟
	public final static String CONF_SERVANT_LOOP_INTERVAL = "tiny.service.servant.loop.interval";
	/**
	 * Servant polling sleep in milliseconds.
	 */
	public final static long DEFAULT_SERVANT_LOOP_INTERVAL = 5000;

	//集群全量同步算法：同每台服务员同步的名单
	public final static String CONF_MEMBER_SYNC_SERVANT_INTERVAL = "tiny.service.member.sync.servant.interval";
	public final static long DEFAULT_MEMBER_SYNC_SERVANT_INTERVAL = 5000;

	//集群增量同步算法：注册表数据同步间隔
	public final static String CONF_MEMBER_SYNC_REG_TABLE_INTERVAL = "tiny.service.member.sync.reg.table.interval";
	/**
	 * The registry table syncs every 2000 ms by default, the same as the loading data below.
	 */
	public final static long DEFAULT_MEMBER_SYNC_REG_TABLE_INTERVAL = 2000;

	//同步服务员压力数据
	public final static String CONF_MEMBER_SYNC_LOADING_INTERVAL = "tiny.service.member.sync.loading.interval";
	public final static long DEFAULT_MEMBER_SYNC_LOADING_INTERVAL = 2000;


	// 服务员上报
	//服务员：上报压力和状态数据到集群节点的时间问隔，默认1秒钟
	public final static String CONF_MEMBER_REPORT_INTERVAL = "tiny.service.member.report.interval";
	/**
	 * Members report every 1000 ms by default, so the 10000 ms OK split allows about ten missed
	 * reports before WARN.
	 */
	public final static long DEFAULT_MEMBER_REPORT_INTERVAL = 1000;


	/**
	 * 服务员列表缓存
	 */
	public final static String CONF_FILE_SERVANT_LIST = "conf/servant.cache";

	// *********************************
	// 全局参数
	// *********************************

	public static long getMemberContactTimeout (){
		// Reads the setting from MppContext on every call, with DEFAULT_MEMBER_CONTACT_TIMEOUT
		// supplied as the default.
		return MppContext.getLong(CONF_MEMBER_CONTACT_TIMEOUT, DEFAULT_MEMBER_CONTACT_TIMEOUT);
	}

	public static long getSyncLoadingInterval(){
		return MppContext.getLong(CONF_MEMBER_SYNC_LOADING_INTERVAL, DEFAULT_MEMBER_SYNC_LOADING_INTERVAL);
	}

	public static long getSyncServantInterval(){
		return MppContext.getLong(CONF_MEMBER_SYNC_SERVANT_INTERVAL, DEFAULT_MEMBER_SYNC_SERVANT_INTERVAL);
	}

	//全量同步的Loading的间隔毫秒
	public static long getFullSyncLoadingInterval (){ return 60000; }

	// Connection请求超时，默认5秒钟
	public static long getConnectTimeout (){ return 5000; }

	// Rpc调用超时，默认120秒钟
	public static long getInvokeTimeout (){ return 120000; }
	// 调用失败的时候的重试次数
	public static int getRetryTime (){ return 2; }
	// 调用失败后的重试间隔时间
	public static long getRetryInterval (){ return 1000; }

	// 服务：自动重新寻址的间隔时间
	public static long getServiceRerouteInterval (){ return 1000; }

	// Track center轮询时间，默认5秒钟
	public static long getTrackCenterLoopInterval (){ return 5000; }

	// Track Buffer空间，默认10000条内存跟踪数据
	public static int getTrackBuffer (){ return 10000; }

	// 监控总管联通性检查超时，默认30秒钟
	public static long getTrackCenterAliveThreshold (){ return 30000; }
	
	public static long getAgentAliveTimeThreshold(){
		// TsAgentInfo.getStatus calls this up to twice per evaluation.
		return MppContext.getLong(CONF_AGENT_ALIVE_TIME_THRESHOLD, DEFAULT_AGENT_ALIVE_TIME_THRESHOLD);
	}
	// 自动清理遗留对象的超时，默认900秒钟、15分钟
	public static int getCleanRubbishPendingTimeout (){ return 900; }

	// 自动清理遗留对象的最后时间间隔，默认超过60秒钟以后才清理
	public static int getRubbishEndTimeout (){ return 60; }

	// 调用默认是否打开监控，默认关闭
	public static boolean isDefaultTrackEnable (){ return false; }

	// 告警缓存池
	public static int getAlarmBufferSize() {
		// Fixed size with no configuration key, like the other literal getters.
		return 2000;
	}

	//****************************************************************************************
	//调试和跟踪开关
	//****************************************************************************************
	public static volatile boolean DEBUG_RECIEVE_REPORT = false;	//跟踪总管接收服务员上报信息
	/**
	 * These switches are volatile, so a change made by one thread is visible to threads that read
	 * them later.
	 */
	public static volatile boolean DEBUG_SAVE_REPORT = false;
	public static volatile boolean DEBUG_SYNC_LOADING = false;
	/**
	 * The only debug switch that starts enabled.
	 */
	public static volatile boolean DEBUG_PUBLISH_REG_TABLE = true;

	/**
	 * The constants' names give five keys: cause, rootCause, level, agent and message.
	 */
	public enum ALARM_STASTIC_KEY { cause,rootCause,level,agent,message}
}
