/*
 * Client-side session and permission helper. logon signs in through the server, may force a
 * first-logon password change, stores the session and admin flag, and starts a ping thread. logout
 * stops that thread, ends the server session and resets the cached state. hasPrivilege answers
 * from a privilege set cached under _lockPrvList, which is refreshed from the server when empty
 * or, by the ping thread, when older than a minute. Any failure while checking or pinging raises a
 * REQUIRE_RELOGON GUI event.
 */
package com.telrito.dfc.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.component.JPasswordEditorPanel;

import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCoreRoot;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class smGuiUtil {

	public static boolean isNormalWritable() {
		return dfcutil.isNormalWritable();
	}

	public static boolean isAllowDeleteDCorePool() {
		return isNormalWritable();
	}

	public static boolean canImportData() {
		// 非监控模式下可以导入数据
		return isNormalWritable() && hasPrivilege(smConst.IMPORT_TOTAL_PACKAGE);
	}

	/**
	 * SVDCoreRoot flows are capped at 20 and every other flow at 10000.
	 */
	public static int getMaxPoolSize(DCoreRoot flow) {
		if (flow instanceof SVDCoreRoot) {
			return 20;
		}
		return 10000;
	}

	public static int getMaxQueueSize(DCoreQueue queue) {
		return 10000;
	}

	public static boolean canCreateDeleteFlowNodeRelation() {
		return isNormalWritable() && hasPrivilege(smConst.FLOW_NODE_RELATION_CREATE_DELETE);
	}

	/**
	 * Cached flag set once per logon from isAdministrators and reset by clearCache, so reading it
	 * costs no server call.
	 */
	public static boolean isAdmin() {
		return _isAdmin;
	}

	/**
	 * Asks the server on each call; any failure is printed and rethrown unchecked.
	 */
	public static boolean isAdministrators() {
		try {
			return (dfcutil.getSmIntf().isAdministrator(CNClientUtil.getSessionID()));
		} catch (Exception exp) {
			exp.printStackTrace();
			throw new RuntimeException(exp);
		}
	}

	/**
	 * Debug mode or the admin flag grants everything without touching the cache. Otherwise an
	 * empty cache is reloaded while the lock is held, and a set still empty after that means no
	 * privilege. Any failure is printed, raises a relogin event and returns false. A non-empty
	 * cache is used as is here, even when it is older than the timeout.
	 */
	public static boolean hasPrivilege(String privligeName) {
		if (ToolUtilities.isDebug() || isAdmin()) { // 管理员开放所有权限
			return true;
		}
		_lockPrvList.lock();
		try {
			if (ToolUtilities.isObjectEmpty(_cachePrvList)) {
				updateCache();
			}// 为空，更新一下
			if (ToolUtilities.isObjectEmpty(_cachePrvList)) {
				return (false);
			}
			return (_cachePrvList.contains(privligeName));
		} catch (Throwable exp) {
			exp.printStackTrace();
			dfcutil.printlnConsoleError(dfcutil.getString("Privilege verify failed or session is invalid")+" : " + exp.getMessage());
			fireReloginRequire(exp);
			return false;
		} finally {
			_lockPrvList.unlock();
		}
	}

	/**
	 * 更高级的权限验证，除基本权限外还要通过插件的验证，或者是管理员
	 *
	 * @param privligeName
	 * @param advParams 其它参数，一个或多个
	 * @return
	 */
	public static boolean hasPrivilege(String privligeName, Object... advParams) {
		// Only the admin flag skips the plugin step; debug mode passes the basic check but still
		// goes on to the plugin.
		if (isAdmin()) { // 管理员开放所有权限
			return true;
		}
		if (!hasPrivilege(privligeName)) {
			return false;
		}

		// 再做高级权限的验证

		return hasPrivilege_Plugin(privligeName, advParams);
	}

	/**
	 * 判断是否有指定权限通过插件
	 * @param privligeName
	 * @param advParams
	 * @return
	 */
	public static boolean hasPrivilege_Plugin(String privligeName, Object... advParams) {
		// A new checker instance is made on every call.
		PluginPrivilegeChecker pluginChecker = GuiPluginMgr.newInstance(PluginPrivilegeChecker.class);
		return pluginChecker.hasPrivilege(privligeName, advParams);
	}

	static ReentrantLock _lockTime = new ReentrantLock();
	protected static long _lastOperatTime = System.currentTimeMillis(); // 最近一次操作时间

	/**
	 * Feeds the ping thread's check for recent activity.
	 */
	public static void updateOperateTime() {
		_lockTime.lock();
		try {
			_lastOperatTime = System.currentTimeMillis();
		} finally {
			_lockTime.unlock();
		}
	}

	public static long getLastOperateTime() {
		_lockTime.lock();
		try {
			return (_lastOperatTime);
		} finally {
			_lockTime.unlock();
		}
	}

	/**
	 * Guards the privilege set and its load time. The lock is reentrant, so hasPrivilege can call
	 * updateCache and replaceCache while it already holds it.
	 */
	static ReentrantLock _lockPrvList = new ReentrantLock();
	static Set<String> _cachePrvList = null;
	static long _lastTime = System.currentTimeMillis();
	/**
	 * The cache lives 60000 ms against a 59000 ms ping sleep. A ping that comes less than a minute
	 * after a reload keeps the set, so the ping thread usually reloads on every second pass.
	 */
	static long _cacheTimeout = 1000 * 60; // 超时一分钟要重新加载一次
	static final long _poolingInterval = 59000L; // Ping 间隔

	/**
	 * The freshness check is made under the lock, but the server call is not, unless the caller
	 * already holds the lock as hasPrivilege does. Checked exceptions come out wrapped in
	 * RuntimeException.
	 */
	protected static void updateCache() {
		_lockPrvList.lock();
		try {
			// 缓存如果在超时之前，直接返回即可，不用更新缓存

			if (!ToolUtilities.isObjectEmpty(_cachePrvList) && System.currentTimeMillis() < (_lastTime + _cacheTimeout)) {
				return;
			}
		} finally {
			_lockPrvList.unlock();
		}
		try {
			replaceCache(dfcutil.getSmIntf().listPrivilege(CNClientUtil.getSessionID()));
		} catch (RuntimeException exp) {
			exp.printStackTrace();
			throw exp;
		} catch (Exception exp) {
			exp.printStackTrace();
			throw new RuntimeException(exp);
		}
	}

	protected static void replaceCache(Set<String> prvList) {
		_lockPrvList.lock();
		try {
			_cachePrvList = prvList;
			_lastTime = System.currentTimeMillis();
		} finally {
			_lockPrvList.unlock();
		}
	}

	/**
	 * Empties the set in place, drops the admin flag and sets the last operation time to -1. Since
	 * -1 + 59000 is below any current time, the ping thread then skips isValid.
	 */
	protected static void clearCache() {
		_lockPrvList.lock();
		try {
			if (_cachePrvList != null) {
				_cachePrvList.clear();
			}
			_isAdmin = false;
			_lastOperatTime = -1;
		} finally {
			_lockPrvList.unlock();
		}
	}

	static class PingThread extends Thread {
		public PingThread() {
			super("SM/LM GUI Cache Thread");
		}

		@Override
		public void run() {
			while (true) { // 异常时通知重新登录并继续，被中断时退出
				try {
					updateCache();
					long now = System.currentTimeMillis();
					// Validates the session only after recent use. With the last operation at T
					// and now at T + 30000, T + 59000 >= T + 30000 holds and isValid runs; at T +
					// 60000 it does not.
					if ((smGuiUtil.getLastOperateTime() + _poolingInterval) >= now) {
						dfcutil.getSmIntf().isValid(CNClientUtil.getSessionID());
					}
				} catch (Throwable err) {
					err.printStackTrace();
					fireReloginRequire(err);
				}
				// An interrupt that arrives while the loop is working leaves the flag set, so this
				// sleep throws at once and the thread still exits.
				try {
					sleep(_poolingInterval);
				} catch (InterruptedException exp) {
					System.out.println("Quit thread : " + getName());
					break; // 被打成退出模式
				}
			}
		}
	}

	public static void fireReloginRequire(Throwable err) {
		dfcutil.fireAsyncGuiEvent("REQUIRE_RELOGON", err);
	}

	static ReentrantLock _lockThread = new ReentrantLock();
	static PingThread _pingThread = null;

	/**
	 * Replaces any previous thread, which is interrupted but not waited for. The lock is
	 * reentrant, so calling quitPingThread while holding it is allowed.
	 */
	public static void startPingThread() {
		_lockThread.lock();
		try {
			quitPingThread();
			_pingThread = new PingThread();
			_pingThread.start();
			System.out.println("Start thread : " + _pingThread.getName());
		} finally {
			_lockThread.unlock();
		}
	}

	public static void quitPingThread() {
		_lockThread.lock();
		try {
			if (_pingThread != null) {
				_pingThread.interrupt();
				_pingThread = null;
			}
		} finally {
			_lockThread.unlock();
		}
	}

	private static volatile boolean _isAdmin = false;

	/**
	 * Session, user, password and admin flag are stored only after login and any forced password
	 * change succeed. After a change, the stored password is the new one.
	 */
	public static void logon(String user, String pwd) throws Exception {
		String thisIP = dfcutil.getDfcIntf().getClientHostByRmi();
		String sID = dfcutil.getSmIntf().login(user, pwd, thisIP);
		// 检测用户初始时是否更改密码
		if (dfcutil.getSmIntf().isFirstLoginWithNoPasswordChanged(sID)) {
			JPasswordEditorPanel pwdEditor = new JPasswordEditorPanel(pwd, true) {
				@Override
				public void assertNewPasswordValid(String sNewPwd) throws Exception {
					if (sNewPwd == null) {
						return;
					}
					// A null password skips the check; fewer than 6 characters is rejected, so
					// exactly 6 passes.
					if (sNewPwd.length() < 6) {
						throw new Exception(dfcutil.getString("Length of password should be larger than 6"));
					}
				}

			};
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(pwdEditor, CNClientUtil.getTopoWindow(),
					dfcutil.getInstance(), true);
			dlg.setTitle(dfcutil.getString("First logon need to change the password"));
			dlg.pack();
			// 最多尝试3次
			for (int iTryTime = 3;; iTryTime--) {
				if (iTryTime <= 0) { // 3次尝试失败
					dfcutil.getSmIntf().logout(sID); // 终止异常
					throw new Exception(dfcutil.getString("Failed to change password 3 times, please contact administrator"));
				}
				if (!dlg.showModel()) { // 取消改密退出登录
					dfcutil.getSmIntf().logout(sID); // 终止异常
					throw new Exception(dfcutil.getString("First logon need to change the password"));
				}
				// 看看密码是不是正确的
				if (!pwdEditor.isOldPasswordValid()) { // 密码输入错误
					DetailErrorMsg.showError(CNClientUtil.getTopoWindow(),
							dfcutil.getString("Please input correct old password"), "");
					continue;
				}
				try {
					String sNewPwd = pwdEditor.getNewPassword();
					dfcutil.getSmIntf().changeUserPassword(sID, pwd, sNewPwd);
					pwd = sNewPwd;
					break; // 成功跳出循环
				} catch (JPasswordEditorPanel.PasswordComfirmException pwdExp) {
					DetailErrorMsg.showError(CNClientUtil.getTopoWindow(),
							dfcutil.getString("Please input twice same password"), "");
				} catch (Throwable exp) {
					DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
				}
			} // end of for
		} // end of if
		CNClientUtil.setSessionID(sID); // 设置登录信息
		CNClientUtil.setUser(user);
		CNClientUtil.setPassword(pwd);
		_isAdmin = isAdministrators();
		startPingThread(); // 防止超时，定时Ping一下
	}

	/**
	 * The ping thread stops first so it does not validate a session being ended. The cache and
	 * the session ID are reset even if the server logout throws.
	 */
	public static void logout() {
		quitPingThread(); // 退出检测权限更新线程
		try {
			// An empty session ID skips the server call. Setting it to empty below makes a second
			// logout do the same.
			if (!ToolUtilities.isStringEmpty(CNClientUtil.getSessionID()))
				dfcutil.getSmIntf().logout(CNClientUtil.getSessionID());
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		clearCache();
		CNClientUtil.setSessionID("");
	}

}
