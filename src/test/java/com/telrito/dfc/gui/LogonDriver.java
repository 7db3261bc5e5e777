package com.telrito.dfc.gui;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import com.project.gui.common.DockMainFrame;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.component.JPasswordEditorPanel;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.MppContext;
import com.telrito.dfc.SubjectView.gui.DevMainFrame;
import com.telrito.dfc.mgr.dfcApp;
import com.telrito.dfc.mgr.starter.CDaoStarter;
import com.telrito.model.main.DBInitializer;
import com.telrito.model.main.Startup;
import com.telrito.nio.crpc.CRpcServer;

/**
 * For the clients' log-on tests: the server's RMI side in this process (as the start modules set it
 * up after their checks), and a user at the screen who fills the log-on window, presses "Log In"
 * (or "Exit" once a refusal was shown), gives a new password where the first log-on asks, and closes and records each error message.
 */
public class LogonDriver extends Thread {

	/** The in-memory database, the registry with the session service, the dfc services; returns the RMI port. */
	public static int startServer(String db) throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
		int port = freePort();
		MppContext.setString("base.rmi.port", String.valueOf(port));
		DBInitializer.initDB(false);
		Startup.startRMIService_Q();
		dfcApp.initRMI();
		return port;
	}

	/** The main client's log-on as root, a user at the screen filling its window. */
	public static void logOnAsRoot(int port) throws Exception {
		LogonDriver user = new LogonDriver(port, "root", "public");
		try {
			assertTrue(DFCMainFrame.logon(null));
		} finally {
			user.interrupt();
		}
	}

	/**
	 * The developer client as its main starts it: the server's RMI, NIO and dao sides in this
	 * process, the log-on as root, then the workbench, keeping its local files in localInfoPath.
	 */
	public static DevMainFrame startDevMainFrame(String db, String localInfoPath) throws Exception {
		DockMainFrame.setLocalInfoPath(localInfoPath);
		int port = startServer(db);
		MppContext.setString(CRpcServer.CONF_NIO_PORT, String.valueOf(freePort()));
		assertTrue(dfcApp.tryStartNioService());
		new CDaoStarter().start();
		LogonDriver user = new LogonDriver(port, "root", "public");
		try {
			assertTrue(DevMainFrame.logon(null, false));
			return DevMainFrame.showMainFrame(); // as main does, from its own thread
		} finally {
			user.interrupt();
		}
	}

	/**
	 * What importer imports (a PIM), once the client has the import's notice: an editor open
	 * before it would reload on it.
	 */
	public static <T> T importedPim(Component frm, Callable<T> importer) throws Exception {
		CountDownLatch notified = new CountDownLatch(1);
		GuiEventListener lsnr = new GuiEventListener() {
			public boolean handleEvent(GuiEvent evt) {
				notified.countDown();
				return false;
			}

			public Component getBindComponent() {
				return frm;
			}
		};
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.PIM_MODIFIED, lsnr);
		try {
			T pim = importer.call();
			assertTrue(notified.await(30, TimeUnit.SECONDS));
			return pim;
		} finally {
			EvtNotifyReceiver.getInstance().removeListener(AllSrvEvents.PIM_MODIFIED, lsnr);
		}
	}

	public static int freePort() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	/** The password given when the first log-on asks for a new one. */
	public static final String NEW_PWD = "public2";

	final String host, port, user, pwd;
	/** Texts of the error messages shown, in order. */
	public final List<String> errors = new CopyOnWriteArrayList<String>();

	public LogonDriver(int port, String user, String pwd) {
		this.host = "127.0.0.1";
		this.port = String.valueOf(port);
		this.user = user;
		this.pwd = pwd;
		setDaemon(true);
		start();
	}

	public void run() {
		try {
			while (true) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(this::handleWindows);
			}
		} catch (Exception exp) {
			// test over
		}
	}

	void handleWindows() {
		for (Window w : Window.getWindows()) {
			if (!w.isShowing() || !(w instanceof JDialog))
				continue;
			Container content = ((JDialog) w).getContentPane();
			if (content instanceof JLogonPanel) {
				JLogonPanel p = (JLogonPanel) content;
				if (!errors.isEmpty()) {
					p.jBtn_cancel.doClick();
					continue;
				}
				p.jTxt_MoIP.setText(host);
				p.jTxt_MoPort.setText(port);
				p.jTxt_MoUser.setText(user);
				p.jTxt_MoPwd.setText(pwd);
				p.jBtn_login.doClick();
			} else if (w instanceof GuiUtil.JSimpleDialog && find(content, JPasswordEditorPanel.class) != null) {
				// first log-on of a user: the new password, twice
				List<JPasswordField> fields = new ArrayList<JPasswordField>();
				collect(content, fields);
				fields.get(0).setText(pwd);
				fields.get(1).setText(NEW_PWD);
				fields.get(2).setText(NEW_PWD);
				((GuiUtil.JSimpleDialog) w).getOkButton().doClick();
			} else if (find(content, JOptionPane.class) != null) {
				JLabel msg = find(content, JLabel.class);
				errors.add(msg == null ? "" : msg.getText());
				w.dispose();
			}
		}
	}

	static void collect(Component c, List<JPasswordField> out) {
		if (c instanceof JPasswordField)
			out.add((JPasswordField) c);
		else if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				collect(child, out);
	}

	@SuppressWarnings("unchecked")
	public static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return (T) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T t = find(child, type);
				if (t != null)
					return t;
			}
		return null;
	}
}
