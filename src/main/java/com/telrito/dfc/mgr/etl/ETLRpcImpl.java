/*
 * Tracks one running data-processing job and serves its status over RMI. It holds a clone of the
 * main processor, a list of running executables (each with start and end times, an error and a
 * bounded trace log), and pause and terminate flags that callers poll. One ReentrantLock guards
 * most of the flags, the executable list, the thread maps and the waiter. Status changes are
 * pushed to a registered waiter through notifySignal, which retries. The constructor exports the
 * object over RMI. setResult records the outcome, stops any executables still running and sends
 * STATUS_STOPPED with an RpcResult snapshot. destroyThis releases the executables and unexports
 * the object.
 */
package com.telrito.dfc.mgr.etl;

import com.telrito.client.util.CmnEvent.CmnThreadPoolInfo;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.Pair;
import com.telrito.common.util.RuntimeContext;
import com.telrito.common.util.ServerRPC.RPCWaiterIntf;
import com.telrito.common.util.ServerRPC.RpcEnvInfo;
import com.telrito.common.util.ServerRPC.RpcResult;
import com.telrito.common.util.ServerRPC.RunLog;
import com.telrito.common.util.ServerRPC.RunningExeIntf;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.ServerRPC.ThreadStackInfo;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dataFlow.DFlowEngine;
import com.telrito.dfc.mgr.etl.Exception.TTerminatedException;
import com.telrito.gardian.GUDConst;
import com.telrito.jmxfw.util.rmi.RmiFactory;

import java.io.Serializable;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.mvel2.ParserContext;
import org.mvel2.TraceListener;

/**
 * The lock must be reentrant because locked methods call other locked methods: terminate calls
 * resume, setPrepareRunning and clearRuntimeDirtyFlag, and isTerminated calls isRunning.
 */
public class ETLRpcImpl extends RemoteObject implements ServerRPCIntf
{

	private static final long	serialVersionUID	= -2172432876330473288L;

	/**
	 * Holds the object returned by dpi.clone(), not the caller's instance, and can be set only
	 * once through setMainDpi.
	 */
	DataProcessorIntf			m_MainDpi			= null;

	/**
	 * Starts true so that isRunning reports true before any executable is registered. It is
	 * cleared by addRunningExe, terminate and setAllExeStopRunning.
	 */
	boolean						m_blPrepareRunning	= true;

	// 是否尝试过中止
	boolean						m_blTryTerminate	= false;

	// 是否尝试过暂停
	boolean						m_blTryPause		= false;

	// 暂停中的对象
	List						m_lstPausedObject	= null;

	/**
	 * Raw outcome set by setResult. It may be a Throwable or a non-serializable object, which
	 * getResult converts before returning it.
	 */
	Object						m_ObjResult			= null;

	// 跟踪-线程列表（Map{线程ID，线程堆栈信息}）
	Map<Long, ThreadStackInfo>	m_mapRuntimeThreadStack	= new TreeMap< Long, ThreadStackInfo >( );

	/**
	 * Thread ids added by putCurrentThread and removed by quitCurrentThread. This set is separate
	 * from m_mapRuntimeThreadStack and is the set that getThreadStacks reports.
	 */
	Set<Long>					m_setRunningThreads		= new TreeSet<>( );

	// 获取当前信息后，其他数据有改变
	boolean						m_blRuntimeDataDirty	= false;

	// 是否为系统级运行对象
	boolean						m_blSystem				= false;

	// 开始尝试中止任务的时间
	long						_startTerminateTime		= 0;

	// 上一次强杀时间
	long						_lastForceKillTime		= -1;

	/**
	 * Receiver of the status signals sent by notifySignal. While it is null, signals are dropped.
	 */
	RPCWaiterIntf							_waiter							= null;

	/**
	 * Created in the constructor with the RMI worker port. destroyThis sets it to null.
	 */
	RpcEnvInfo	_envInfo								= null;

	ReentrantLock _lock = new ReentrantLock();

	// 运行的最终信息
	volatile RuntimeContext _finalRC = null;

	// 执行开始时间
	long _startExecuteTime = -1;

	// 执行结束时间
	long _endExecuteTime = -1;

	/**
	 * @ClassName: RunningExe
	 * @Description: 运行的DPI对象，包括System-DPI和User-DPI
	 * 
	 */
	public static class RunningExe implements RunningExeIntf, TraceListener
	{

		/**
		 * Snapshots from getRunningExeClone set this to null through clearRealExe, so they do not
		 * carry the processor itself.
		 */
		DataProcessorIntf _realRunExe = null;

		String	m_sName			= "";

		String	m_sDesc			= "";

		long	m_lStartTime	= -1;

		long	m_lEndTime		= -1;

		/**
		 * Starts false so that the constructor's setRunning(true) passes the no-change check and
		 * records the start time.
		 */
		boolean	m_blRunning		= false;

		boolean	m_blError		= false;

		String	m_sError		= null;

		boolean	m_blSystem		= false;

		/**
		 * Separate from the object monitor, so appending traces does not wait on the synchronized
		 * getters.
		 */
		ReentrantLock _lockTraceList = new ReentrantLock();

		// 跟踪列表
		List< Pair< Long, String > >	m_lstTrace	= null;

		/**
		 * Equality uses the executable name only, so two entries with the same name are equal.
		 * addRunningExe relies on this to replace an earlier entry.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if ( obj != null && obj instanceof RunningExe )
			{
				RunningExe o = ( RunningExe ) obj;
				return ToolUtilities.isStringEqual( getExeName( ) , o.getExeName( ) );
			}
			return super.equals( obj );
		}

		/**
		 * Requires a non-null real executable because the constructor rejects null. The
		 * constructor stamps a fresh start time, which the copied m_lStartTime then overwrites.
		 * The trace list is a new copy from getTraceList.
		 */
		public RunningExe clone(){
			RunningExe clone = new RunningExe(getRealExe());
			clone.m_sName = m_sName;
			clone.m_sDesc = m_sDesc;
			clone._realRunExe = _realRunExe;
			clone.m_lStartTime = m_lStartTime;
			clone.m_lEndTime = m_lEndTime;
			clone.m_blRunning = m_blRunning;
			clone.m_blError = m_blError;
			clone.m_sError = m_sError;
			clone.m_blSystem = m_blSystem;
			clone.m_lstTrace = getTraceList( );
			return clone;
		}

		public RunningExe(DataProcessorIntf exe)
		{
			this( exe , false );
		}

		/**
		 * m_blSystem is set before the null check. setExe caches the name and description, and
		 * setRunning(true) stamps the current time as the start time.
		 */
		public RunningExe(DataProcessorIntf exe , boolean isSystem)
		{
			m_blSystem = isSystem;

			if ( exe == null )
			{
				throw new RuntimeException( "Can't start an NULL DPI." );
			}
			
			setExe( exe );

			setRunning( true );

		}

		/**
		 * <p>获取开始时间
		 * 
		 * @return long
		 */
		public synchronized long getStartTime( )
		{
			return m_lStartTime;
		}

		protected synchronized void setStartTime( long startTime )
		{
			m_lStartTime = startTime;
		}

		/**
		 * <p>获取结束时间
		 * 
		 * @return long
		 */
		public synchronized long getEndTime( )
		{
			return m_lEndTime;
		}

		protected synchronized void setEndTime( long endTime )
		{
			m_lEndTime = endTime;
		}

		/**
		 * <p>是否错误
		 * 
		 * @return boolean
		 */
		public synchronized boolean isError( )
		{
			return m_blError;
		}

		/**
		 * <p>设置内部错误消息和错误标记
		 * 
		 * @param errMsg
		 * @return void
		 */
		public synchronized void setError( String errMsg )
		{
			// An empty message clears both the error flag and the text, so this call also resets
			// an error.
			if ( ToolUtilities.isStringEmpty( errMsg ) )
			{
				m_blError = false;
				m_sError = null;
			}
			else
			{
				m_blError = true;
				m_sError = errMsg;
			}
		}

		public synchronized String getError( )
		{
			return m_sError;
		}

		/**
		 * <p>是否运行中
		 * 
		 * @return boolean
		 */
		public synchronized boolean isRunning( )
		{
			return m_blRunning;
		}

		/**
		 * <p>设置运行状态
		 * 
		 * @param running
		 * @return void
		 */
		public synchronized void setRunning( boolean running )
		{
			// Does nothing when the state is unchanged, so repeated setRunning(false) calls keep
			// the first end time.
			if ( m_blRunning == running )
			{
				return;
			}

			m_blRunning = running;
			if ( running )
			{
				setStartTime( System.currentTimeMillis( ) );
			}
			else
			{
				setEndTime( System.currentTimeMillis( ) );				
			}
		}

		// 返回实际运行对象，有可能会返回失效对象
		protected synchronized DataProcessorIntf getRealExe( )
		{
			return _realRunExe;
		}

		/**
		 * <p>清空实际运行对象，以便释放资源
		 * 
		 * @return void
		 */
		public synchronized void clearRealExe( )
		{
			_realRunExe = null;
		}

		/**
		 * <p>设置Exe和相关身份信息
		 * 
		 * @param exe
		 * @return void
		 */
		public synchronized void setExe( DataProcessorIntf exe )
		{
			_realRunExe = exe;

			// The name and description are cached here, so they remain readable after
			// clearRealExe.
			m_sName = exe.getName( );
			m_sDesc = exe.getDescription( );
		}

		@Override
		public synchronized String toString( )
		{
			// sTrace is never filled, so no trace text is appended. A finished run renders like
			// "\"load\" <Finished>(start  --  end,  1500ms)", with the labels taken from SrvRes.
			String sTrace = "";
			if ( isRunning( ) )
			{
				return "\"" + m_sName + "\" " + SrvRes.getString( "Is Running" ) + "("
						+ SrvRes.getString( "Run Time" ) + " : "
						+ ToolUtilities.time2String( getStartTime( ) , false )
						+ ")" + sTrace;
			}
			else
			{
				return "\"" + m_sName + "\" " + SrvRes.getString( "Finished" ) + "("
						+ ToolUtilities.time2String( getStartTime( ) , false )
						+ "  --  "
						+ ToolUtilities.time2String( getEndTime( ) , false )
						+ ",  " + ( getEndTime( ) - getStartTime( ) ) + "ms)"
						+ sTrace;
			}
		}

		public synchronized String getExeDescription( )
		{
			return m_sDesc;
		}

		public synchronized String getExeName( )
		{
			return m_sName;
		}

		public boolean isSystem( )
		{
			return m_blSystem;
		}

		/**
		 * <p>获取跟踪信息
		 * 
		 * @return List< Pair< Long, String > >
		 */
		public List getTraceList( )
		{
			// Returns a copy made under the lock, so callers can iterate without holding it.
			// Returns null when nothing has been traced yet.
			_lockTraceList.lock( );
			try{
				if ( m_lstTrace == null )
				{
					return null;
				}
				return new ArrayList( m_lstTrace );
			}
			finally
			{
				_lockTraceList.unlock( );
			}
		}

		public void addTrace( Long time , String msg )
		{
			_lockTraceList.lock( );
			try{
				if ( m_lstTrace == null ){
					m_lstTrace = new ArrayList<Pair<Long, String>>();
				}
				
				// trim removes the "\n" that trace appends. The loop then drops the oldest lines:
				// with a maximum of 3, adding a fourth line removes index 0. The maximum is read
				// from MppContext on every call.
				m_lstTrace.add(new Pair<Long, String>(time, msg.trim()));
	
				while ( m_lstTrace.size( ) > MppContext.getTraceMaxLine( ) ){
					m_lstTrace.remove( 0 );
				}
			}finally {
				_lockTraceList.unlock( );
			}
		}

		public void trace( String msg ) throws RemoteException
		{
			// A null message is ignored and adds no line.
			if ( msg == null )
				return;
			addTrace( System.currentTimeMillis( ) , msg + "\n" );
		}

		public String getTrace( )
		{
			return getTrace( true );
		}

		/**
		 * <p>以字符串方式输出跟踪
		 * 
		 * @param withTime
		 * @return String
		 */
		public String getTrace( boolean withTime )
		{
			// Returns null for a missing or empty trace. Otherwise lines are joined by "\n", each
			// prefixed with "[time] " when withTime is true.
			List< Pair< Long , String > > lst = getTraceList( );
			if ( ToolUtilities.isObjectEmpty( lst ) )
				return null;
			StringBuffer ss = new StringBuffer( );
			for ( Pair< Long , String > one : lst )
			{
				if ( ss.length( ) > 0 )
				{
					ss.append( "\n" );
				}
				if ( withTime )
				{
					ss.append( "[" )
							.append( ToolUtilities.time2String( one.left , true ) )
							.append( "] " );
				}
				ss.append( one.right );
			}
			return ss.toString( );
		}

		@Override
		public void destroySelf( ){
			// Delegates to the real executable, which is null after clearRealExe.
			getRealExe( ).destroySelf( );
		}

		/**
		 * Prefers the description and falls back to the name when the description is empty.
		 */
		public String getExeNameText( )
		{
			if ( !ToolUtilities.isStringEmpty( getExeDescription( ) ) )
			{
				return getExeDescription( );
			}
			else
			{
				return getExeName( );
			}
		}

	}

	/**
	 * Passed by reference into every RunLog, so snapshots see later changes to this map.
	 */
	volatile ConcurrentHashMap<String, String> m_RunExtInfo = new ConcurrentHashMap<>();
	/**
	 * A Vector. destroyRunExe iterates it without taking _lock.
	 */
	List<RunningExeIntf>						m_lstRunningExe				= new Vector<>();

	/**
	 * RunningExe entries are cloned and stripped of their processor. Other RunningExeIntf
	 * implementations go into the list unchanged.
	 */
	public RunLog getRunningExeClone()
	{
		_lock.lock( );
		try{
			List<RunningExeIntf> lstClone = new ArrayList<>();

			for(RunningExeIntf realExe : m_lstRunningExe) {
				if(realExe instanceof RunningExe) {
					RunningExe exeClone = ((RunningExe)realExe).clone();
					exeClone.clearRealExe();
					lstClone.add(exeClone);
				}else{
					lstClone.add(realExe);
				}
			}
			return new RunLog( lstClone, getEnvInfo(), m_RunExtInfo, getRcPrepareTime( ) );

		}finally {
			_lock.unlock( );
		}
	}

	/**
	 * Only the list is copied. Its elements are the live registered objects, so setting one to
	 * stopped through this list changes the real entry.
	 */
	public RunLog getRunningExe()
	{
		_lock.lock( );
		try{
			return new RunLog( new ArrayList<>( m_lstRunningExe ), getEnvInfo(), m_RunExtInfo, getRcPrepareTime( ) );
		}finally {
			_lock.unlock( );
		}
	}

	/**
	 * <p>获取准备时间(单位:毫秒)
	 * 
	 * @return long
	 */
	public long getRcPrepareTime(){
		// Read from the "$RC_PREPARE_TIME$" global parameter of the final runtime context, with -1
		// as the fallback. Also -1 when no context is set.
		if ( _finalRC != null ){
			return ToolBasic.getLong(_finalRC.getGlobalParam( "$RC_PREPARE_TIME$" ), -1);
		}
		return -1;
	}

	/**
	 * Registering an executable ends the preparing phase. Removing and then re-adding moves a
	 * same-named entry to the end of the list and replaces the old object.
	 */
	public void addRunningExe( RunningExeIntf exe )
	{
		_lock.lock( );
		try{
			setPrepareRunning( false );

			if ( m_lstRunningExe.contains( exe ) ){
				m_lstRunningExe.remove( exe );
			}

			m_lstRunningExe.add( exe );
		}finally {
			_lock.unlock( );
		}
	}

	public void setPrepareRunning( boolean isPrepRunning )
	{
		_lock.lock( );
		try{
			m_blPrepareRunning = isPrepRunning;
		}finally {
			_lock.unlock( );
		}
	}

	public boolean isPrepareRunning( )
	{
		_lock.lock( );
		try{
			return m_blPrepareRunning;
		}finally {
			_lock.unlock( );
		}
	}

	public ETLRpcImpl(DataProcessorIntf mainDpi) throws RemoteException
	{
		this( mainDpi , false );
	}

	/**
	 * The main processor and environment info are set before the object is exported, so remote
	 * callers never see them unset.
	 */
	public ETLRpcImpl(DataProcessorIntf mainDpi , boolean isSystem) throws RemoteException
	{
		m_blSystem = isSystem;
		setMainDpi( mainDpi );
		_envInfo = new RpcEnvInfo( );
		_envInfo.setWorkerPort( MppContext.getRmiPort( ) );
		RmiFactory.getInstance( ).UnicastRemoteObject( this );
	}

	/**
	 * A second call throws, even with null. Passing null leaves no main processor, and getName
	 * then returns "".
	 */
	public void setMainDpi( DataProcessorIntf dpi )
	{
		if ( m_MainDpi != null )
		{
			throw new RuntimeException( "Duplicate main Job in running stack." );
		}

		if ( dpi == null )
		{
			m_MainDpi = null;
		}
		else
		{
			m_MainDpi = ( DataProcessorIntf ) dpi.clone( ); // 克隆对象
		}
	}

	/**
	 * Checks termination first, so a terminated run yields TTerminatedException even when a result
	 * was stored. A Throwable is converted for remote transfer, and a non-serializable result is
	 * sent as its string form.
	 */
	synchronized public Object getResult( ) throws RemoteException{
		_lock.lock( );
		try{
			if ( isTerminated( ) ){
				return new TTerminatedException( getName( ) );
			}
	
			if ( m_ObjResult != null && m_ObjResult instanceof Throwable ){
				return ToolUtilities.convertException2Remote( (Throwable) m_ObjResult );
			}
	
			if ( m_ObjResult != null && !ToolUtilities.isObjectSerializable( m_ObjResult ) ){
				return "" + m_ObjResult;
			}
			return m_ObjResult;
		}finally {
			_lock.unlock( );
		}
	}

	// 清除脏标记
	public void clearRuntimeDirtyFlag( ) throws RemoteException
	{
		_lock.lock( );
		try{
			m_blRuntimeDataDirty = false;
		}finally {
			_lock.unlock( );
		}
	}

	public boolean isRuntimeDataDirty( ) throws RemoteException
	{
		_lock.lock( );
		try{
			return m_blRuntimeDataDirty;
		}finally {
			_lock.unlock( );
		}
	}

	/**
	 * Marks the runtime data dirty and records the calling thread together with rtData in the
	 * thread-stack map.
	 */
	public void setRuntimeData( Object rtData )
	{
		_lock.lock( );
		try{
			m_blRuntimeDataDirty = true;

			addCurrentThread(rtData);
		}finally {
			_lock.unlock( );
		}
	}

	/**
	 * True only while a pause is requested and the job still counts as running.
	 */
	public boolean isPause( ) throws RemoteException
	{
		_lock.lock( );
		try{
			return isTryPause( ) && isRunning( );
		}finally {
			_lock.unlock( );
		}
	}

	/**
	 * <p>正在准备运行或存在正在运行的DPI即为true
	 * 
	 * @return boolean
	 */
	public boolean isRunning( ) throws RemoteException{
		/*防止获取不稳定*/
		if ( isPrepareRunning( ) ){
			return true;
		}

		// Copies the list under the lock, then checks each executable outside it. The preparing
		// phase above already counts as running.
		List< RunningExeIntf > lstRunExes = null;

		_lock.lock( );
		try{
			lstRunExes = new ArrayList< RunningExeIntf >( m_lstRunningExe );
		}finally{
			_lock.unlock( );
		}

		if ( !ToolUtilities.isObjectEmpty( lstRunExes ) )
		{
			for ( RunningExeIntf exe : lstRunExes )
			{
				if ( exe.isRunning( ) )
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * True only after terminate was requested and nothing counts as running. terminate clears the
	 * preparing flag, so preparation alone does not block this result.
	 */
	public boolean isTerminated( ) throws RemoteException{
		_lock.lock( );
		try{
			return !isRunning( ) && isTryTerminate( );
		}finally {
			_lock.unlock( );
		}
	}

	/**
	 * The flag changes under the lock, but the waiter is notified after the lock is released.
	 */
	public void pause( ) throws RemoteException{
		_lock.lock( );
		try{
			m_blTryPause = true;
		}finally {
			_lock.unlock( );
		}

		notifySignal( "STATUS_PAUSE", null );
	}

	public boolean isTryPause( ){
		_lock.lock( );
		try{
			return m_blTryPause;
		}finally {
			_lock.unlock( );
		}
	}

	public void resume( ) throws RemoteException
	{
		_lock.lock( );
		try{
			m_blTryPause = false;

			clearRuntimeDirtyFlag( );
		}finally
		{
			_lock.unlock( );
		}

		notifySignal( "STATUS_RESUME", null );
	}

	/**
	 * A paused run is resumed first, so the waiter gets STATUS_RESUME before STATUS_TERMINATING.
	 * _startTerminateTime is set only on the first call, so repeated calls do not restart the kill
	 * and interrupt timers.
	 */
	public void terminate( ) throws RemoteException
	{
		_lock.lock( );
		try{
			// 处理pause状态
			if ( isTryPause( ) )
			{
				resume( );
			}

			m_blTryTerminate = true;
			setPrepareRunning( false );
			// 设置开始尝试中止任务的时间
			if ( _startTerminateTime <= 0 ){
				_startTerminateTime = System.currentTimeMillis( );
			}

			clearRuntimeDirtyFlag( );			
		}finally {
			_lock.unlock( );
		}

		notifySignal( "STATUS_TERMINATING", null );

		return;
	}

	String _resUuid = null;
	/**
	 * 设置ResourceUuid
	 */
	public void setResourceUuid( String resUuid ){
		_resUuid = resUuid;
	}

	@Override
	public String getResourceUuid(){
		return _resUuid;
	}

	
	/**
	 * Stores the result, stops executables still marked running and logs their run log when any
	 * were found. It then always tries to send STATUS_STOPPED to the waiter.
	 */
	public void setResult( Object obj ){
		_lock.lock( );
		try{
			m_ObjResult = obj;
		}finally{
			_lock.unlock( );
		}

		try{
			if ( setAllExeStopRunning( ) ){
				ToolUtilities.error( "ETLRpcImpl" , "Some Running EXE was not stopped normally. \n\n--- EXE Run Log---:\n" + RunLog.format( getRunningExe( ) ) );
			}
		}catch ( RemoteException exp ){
			throw new RuntimeException( exp );
		}
		finally{
			try {
				notifySignal( "STATUS_STOPPED", getRpcResult() );
			}catch(Throwable err) {
				ToolUtilities.error( "ETLRpcImpl" , "Failed to report result : " , err);

				// If building or sending the full result fails, a minimal RpcResult holding the
				// converted error is sent instead. If the conversion fails too, it holds that
				// second error as is.
				RpcResult rs = new RpcResult();
				try{
					rs.setResult(ToolUtilities.convertException2Remote(err));
				}catch(Throwable err2) {
					ToolUtilities.error( "ETLRpcImpl" , "Failed to convert exception to remote : " , err2);
					rs.setResult(err2);
				}
				notifySignal( "STATUS_STOPPED", rs );
			}
		}

	}

	/**
	 * A RemoteException from getResult is swallowed and leaves the result unset. The run log is
	 * the processor-free clone from getRunningExeClone.
	 */
	public RpcResult getRpcResult() {
		RpcResult rs = new RpcResult();
		try {
			rs.setResult((Serializable) getResult());
		} catch (RemoteException e) {
		}
		rs.setResourceUuid(getResourceUuid());
		rs.setStartTime(getStartExecuteTime());
		rs.setEndTime(getEndExecuteTime());
		rs.setRunLog(getRunningExeClone());

		// Mirror nodes are copied only when the "$mirror_nodes$" parameter is a Set.
		if (_finalRC != null && _finalRC.getGlobalParam( "$mirror_nodes$" ) instanceof Set) {
			rs.setMirrorNodes((Set) _finalRC.getGlobalParam( "$mirror_nodes$" ));
		}

		return rs;
	}
	
	/**
	 * Returns true when at least one executable was still running and was switched off here.
	 * Switching it off stamps its end time.
	 */
	public boolean setAllExeStopRunning( ) throws RemoteException{
		boolean hasRunning = false;
		if ( isRunning( ) ){
			setPrepareRunning( false );
			List< RunningExeIntf > lstRunningExe = getRunningExe().getListRunnExe();
			for ( RunningExeIntf exe : lstRunningExe ){
				if ( exe.isRunning( ) ){
					hasRunning = true;
					exe.setRunning( false );
				}
			}
		}
		return hasRunning;
	}

	// 获取中止标记
	public boolean isTryTerminate( )
	{
		_lock.lock( );
		try{
			return m_blTryTerminate;
		}finally {
			_lock.unlock( );
		}
	}

	// 清除中止标记
	public void clearTerminateFlag( )
	{
		_lock.lock( );
		try{
			m_blTryTerminate = false;
		}finally {
			_lock.unlock( );
		}
	}

	/**
	 * <p>添加线程堆栈信息，用于线程manage
	 * 
	 * @param threadInfo
	 * @return void
	 */
	public void addThreadStackInfo( ThreadStackInfo threadInfo )
	{
		_lock.lock( );
		try{
			m_blRuntimeDataDirty = true;
			// Keyed by thread id, so a later call from the same thread replaces its earlier entry.
			m_mapRuntimeThreadStack.put( new Long( threadInfo.getThreadId( ) ) , threadInfo );
		}finally {
			_lock.unlock( );
		}
	}

	/**
	 * <p>移除线程堆栈信息
	 * 
	 * @param threadId
	 * @return void
	 */
	public void removeThreadStackInfo( long threadId )
	{
		_lock.lock( );
		try{
			Long Key = new Long( threadId );
			// The dirty flag is raised only when an entry is actually removed.
			if ( m_mapRuntimeThreadStack.containsKey( Key ) )
			{
				m_blRuntimeDataDirty = true;
				m_mapRuntimeThreadStack.remove( new Long( threadId ) );
			}
		}finally {
			_lock.unlock( );
		}
	}

	public ThreadStackInfo getThreadStackInfo( long threadId ) throws RemoteException
	{
		_lock.lock( );
		try{
			return m_mapRuntimeThreadStack.get( new Long( threadId ) );
		}finally {
			_lock.unlock( );
		}
	}

	/**
	 * <p>当前线程堆栈信息是否存在
	 * 
	 * @return boolean
	 */
	public boolean containThreadStackInfo( )
	{
		_lock.lock( );
		try{
			return m_mapRuntimeThreadStack.containsKey( new Long( Thread.currentThread( ).getId( ) ) );
		}finally {
			_lock.unlock( );
		}
	}

	/**
	 * <p>添加当前线程，用于线程manage
	 * 
	 * @param runtimeObject
	 * @return void
	 */
	public void addCurrentThread( Object runtimeObject )
	{
		addThreadStackInfo( new ThreadStackInfo( Thread.currentThread( ) , runtimeObject ) );
	}

	/**
	 * <p>移除当前线程，用于线程manage
	 * 
	 * @return void
	 */
	public void removeCurrentThread( )
	{
		removeThreadStackInfo( Thread.currentThread( ).getId( ) );
	}

	public Set< Long > getThreadIds( ) throws RemoteException
	{
		_lock.lock( );
		try{
			return new TreeSet< Long >( m_mapRuntimeThreadStack.keySet( ) );
		}finally {
			_lock.unlock( );
		}
	}

	public String getName( ) throws RemoteException
	{
		// The job name is the main processor's description, or "" when there is no main processor.
		return m_MainDpi == null ? "" : m_MainDpi.getDescription( );
	}

	/**
	 * Clones the stored clone, then empties it: TJob instances get clearAll, all other processors
	 * get clear.
	 */
	public DataProcessorIntf getRunningDpiAndClone( )
	{
		if ( !hasMainDpi( ) )
		{
			return null;
		}

		DataProcessorIntf cloneJob = ( DataProcessorIntf ) getRunningDpi( ).clone( );

		if ( cloneJob instanceof TJob )
			( ( TJob ) cloneJob ).clearAll( );
		else
			cloneJob.clear( );

		return cloneJob;
	}

	public DataProcessorIntf getRunningDpi( )
	{
		return m_MainDpi;
	}

	public boolean hasMainDpi( )
	{
		return m_MainDpi != null;
	}

	public long getEndTime( ) throws RemoteException
	{
		// Takes the latest end time. Running entries still hold -1, so ends of 100 and -1 give
		// 100, and an empty list gives 0.
		long lEndTime = 0;
		List< RunningExeIntf > lstRun = getRunningExe( ).getListRunnExe();
		for ( int i = 0; i < lstRun.size( ); i++ )
			lEndTime = Math.max( lstRun.get( i ).getEndTime( ) , lEndTime );
		return lEndTime;
	}

	public long getStartTime( ) throws RemoteException
	{
		// Takes the earliest start time. An empty list returns Long.MAX_VALUE.
		long lStartTime = Long.MAX_VALUE;
		List< RunningExeIntf > lstRun = getRunningExe( ).getListRunnExe();
		for ( int i = 0; i < lstRun.size( ); i++ )
			lStartTime = Math.min( lstRun.get( i ).getStartTime( ) , lStartTime );
		return lStartTime;
	}

	public String getClassName( ) throws RemoteException
	{
		return getRunningDpi( ) == null ? "" : getRunningDpi( ).getClass( ).getName( );
	}

	public boolean isSystem( ) throws RemoteException
	{
		return m_blSystem;
	}

	public void setWaiter(RPCWaiterIntf waiterRmi) throws RemoteException {

		_lock.lock( );
		try{
			_waiter = waiterRmi;
		}finally {
			_lock.unlock( );
		}
	}
	
	public String getWaiterStatus() throws RemoteException
	{
		_lock.lock( );
		try{
			if ( _waiter == null ){
				return null;
			}
			
			// Calls the waiter while holding _lock, so a slow waiter blocks the other locked
			// methods.
			return _waiter.getStatus();
		}finally {
			_lock.unlock( );
		}
	}

	public RPCWaiterIntf getWaiter(){
		_lock.lock( );
		try{
			return _waiter;
		}finally {
			_lock.unlock( );
		}
	}

	protected void notifySignal(String sStatus, RpcResult rpcResult){
		RPCWaiterIntf waiter = getWaiter();
		if ( waiter == null ){
			return;
		}
		
		// The counter is checked before it is decremented, so a failing waiter is tried six times,
		// with five sleeps between tries, before the last RemoteException is thrown wrapped in a
		// RuntimeException.
		int netFailTime = 5;
		while ( true )
		{
			try
			{
				waiter.notifySignal( sStatus, rpcResult );
				// 正常完成状态
				return;
			}
			catch ( RemoteException networkExp )
			{
				if ( netFailTime-- <= 0 ){
					throw new RuntimeException( networkExp );
				}

				// 等待短时间后重试
				ToolUtilities.sleep( GUDConst.RMI_FAIL_RETRY_INTERVAL );
			}
		}		

	}
	
	/**
	 * <p>尝试中止任务击杀时间到
	 * 
	 * @return boolean
	 */
	public boolean isKillDelayTimeOut( ) throws RemoteException
	{
		// Measured from the first terminate call and compared with the engine's kill delay.
		long ltime = System.currentTimeMillis( ) - _startTerminateTime;
		return ltime > DFlowEngine.getTerminateKillDelay( );
	}

	/**
	 * <p>获取上次强杀时间
	 * 
	 * @return long
	 */
	public long getLastForceKillTime( )
	{
		return _lastForceKillTime;
	}

	/**
	 * <p>设置上次强杀时间
	 * 
	 * @param lastForceKillTime
	 */
	public void setLastForceKillTime( long lastForceKillTime )
	{
		_lastForceKillTime = lastForceKillTime;
	}

	/**
	 * <p>强杀时间间隔到
	 * 
	 * @return boolean
	 */
	public boolean isForceKillIntervalTimeOut( ) throws RemoteException
	{
		// With the initial -1, the difference is the current time plus one, so the first check
		// passes for any realistic interval.
		long ltime = System.currentTimeMillis( ) - _lastForceKillTime;
		return ltime > DFlowEngine.getForceKillInterval( );
	}

	/**
	 * <p>尝试中止后，强行中断的延时时间到
	 * 
	 * @return boolean
	 * @throws RemoteException
	 */
	public boolean isInterruptDelayTimeOut( ) throws RemoteException
	{
		// Uses the same terminate start time as isKillDelayTimeOut, but compares it with the
		// interrupt delay.
		long ltime = System.currentTimeMillis( ) - _startTerminateTime;
		return ltime > DFlowEngine.getTerminateInterruptDelay( );
	}

	public RpcEnvInfo getEnvInfo( )
	{
		return _envInfo;
	}

	public void setEnvInfo( RpcEnvInfo envInfo )
	{
		_envInfo = envInfo;
	}

	/**
	 * Always returns null.
	 */
	public CmnThreadPoolInfo getThreadPoolInfo( ) throws RemoteException
	{
		return null;
	}

	/**
	 * Each failure is logged and the loop continues, so one broken executable does not stop the
	 * others from being destroyed.
	 */
	public void destroyRunExe( ){
		if ( m_lstRunningExe != null )
		{
			for ( RunningExeIntf exe : m_lstRunningExe )
			{
				try
				{	
					if ( exe instanceof RunningExe ){
						( ( RunningExe ) exe ).destroySelf( );
					}
				}catch ( Throwable err ){
					ToolUtilities.error( "ETL Rpc Impl", err );
				}
			}
		}
	}
	
	/**
	 * After this call getRcPrepareTime returns -1 and getEnvInfo returns null. force is passed on
	 * to the RMI unexport.
	 */
	public void destroyThis(boolean force) throws NoSuchObjectException {
		_finalRC = null;
		_envInfo = null;

		destroyRunExe();

		RmiFactory.getInstance( ).unexportObject( this, force );
	}

	@Override
	public String getCurrentLine()
	{
		_lock.lock( );
		try
		{
			// Returns null until setMvelParserContext has supplied a parser context.
			if ( _mvelPCtx == null )
				return null;
			return LvLJava.getCurrentRunInfo(_mvelPCtx);
		}
		finally{
			_lock.unlock( );
		}
	}

	ParserContext _mvelPCtx = null;

	public void setMvelParserContext( ParserContext pCtx )
	{
		_lock.lock( );
		try
		{
			_mvelPCtx = pCtx;	
		}
		finally{
			_lock.unlock( );
		}
	}

	public void putCurrentThread( )
	{
		_lock.lock( );
		try{
			m_setRunningThreads.add( Thread.currentThread( ).getId( ) );
		}finally {
			_lock.unlock( );
		}
	}

	public void quitCurrentThread( )
	{
		_lock.lock( );
		try{
			m_setRunningThreads.remove( Thread.currentThread( ).getId( ) );
		}finally {
			_lock.unlock( );
		}
	}

	public Set<Long> getAllThreadIds() {
		_lock.lock( );
		try{
			return new TreeSet<Long>(m_setRunningThreads);
		}finally {
			_lock.unlock( );
		}
	}

	/**
	 * Reports only tracked ids that match a live JVM thread, so threads that have ended drop out.
	 * Entries carry no runtime object. Every tracked id is compared with every live thread.
	 */
	@Override
	public Map<Long, ThreadStackInfo> getThreadStacks()
	{
		Map<Long, ThreadStackInfo> mapRet = new TreeMap<Long, ThreadStackInfo>( );

		Set<Long> thrdIDs = getAllThreadIds();
		Map<Thread, StackTraceElement[]> mapThrds = Thread.getAllStackTraces( );

		for(Long id : thrdIDs) {
			for(Map.Entry<Thread, StackTraceElement[]> entry : mapThrds.entrySet()) {
				if ( entry.getKey( ).getId( ) == id){
					mapRet.put(id, new ThreadStackInfo(entry.getKey(), null));
				}
			}
		}

		return mapRet;
	}

	@Override
	public Map<String, String> getExtendInfo() {
		return m_RunExtInfo;
	}

	@Override
	public synchronized void setExtendInfo(String key, String text) {
		getExtendInfo().put(key, text);
	}

	@Override
	public synchronized void addExtendInfo(String key, String text) {

		// Appends to the stored text: "a" followed by "b" gives "ab". Both methods synchronize on
		// this object, so the read and the write happen under one monitor.
		String oldInfo = getExtendInfo().get(key);
		if(oldInfo == null){
			oldInfo = "";
		}

		oldInfo += text;

		setExtendInfo(key, oldInfo);
	}

	public void setFinalRC( RuntimeContext rc ) {
		_finalRC = rc;
	}

	@Override
	public Object gui_getFinalRC( String key ) {
		// Returns null when no final context is set. Otherwise returns the value for key from all
		// of its parameters.
		return ( _finalRC == null ? _finalRC : _finalRC.getAllParams() .get( key ) );
	}

	public Set<String> gui_getFinalRcKeys( ) throws RemoteException {
		return ( _finalRC == null ? null : new TreeSet<String>(_finalRC.getAllParams( ).keySet() ) );
	}

	/**
	 * Both execute times stay -1 until they are set, and getRpcResult copies them into the result.
	 */
	@Override
	public long getStartExecuteTime() {
		return _startExecuteTime;
	}

	public void setStartExecuteTime( long startExecuteTime ) {
		_startExecuteTime = startExecuteTime;
	}

	@Override
	public long getEndExecuteTime() {
		return _endExecuteTime;
	}

	public void setEndExecuteTime( long endExecuteTime ) {
		_endExecuteTime = endExecuteTime;
	}
}
