/*
 * Owns the codec and the server's WebSocket listener. startNioService starts the server and waits
 * up to 30 s on a latch that onStart, or a server-level error, counts down. Only after a good
 * start are _port and _server set, so isStarted and getPort report a listener that is running.
 * Each binary message is copied, run by CRpcServer.handle on a pool thread, and answered on the
 * same connection if it is still open.
 */
package com.telrito.nio.crpc;

import com.telrito.common.util.MppContext;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * The WebSocket listener of the RPC (ws://host:port, port from com.telrito.nio.port); each binary
 * message is one call, run on a pool thread and answered on the same connection.
 */
public class NioService {

	private static final NioService _me = new NioService();

	private final CRpcCodec _codec = new CRpcCodec();

	private volatile WebSocketServer _server;

	/**
	 * Stays -1 until a start succeeds; CRpcServer.getNioPort then falls back to the configured
	 * port.
	 */
	private volatile int _port = -1;

	/**
	 * The cached pool reuses idle threads and adds one for each further concurrent call. They are
	 * daemon threads, so they do not keep the JVM alive.
	 */
	private final ExecutorService _pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "CRpc call");
		t.setDaemon(true);
		return t;
	});

	public static NioService getInstance() {
		return _me;
	}

	public CRpcCodec getCodec() {
		return _codec;
	}

	public boolean isStarted() {
		return _server != null;
	}

	/** The port listened on, -1 before the start. */
	public int getPort() {
		return _port;
	}

	/**
	 * Starts on the configured port; false when none is configured or the start failed.
	 */
	public boolean startNioService() {
		return startNioService(MppContext.getInt(CRpcServer.CONF_NIO_PORT, -1));
	}

	public synchronized boolean startNioService(int port) {
		// A second start returns true without looking at the port asked for.
		if (_server != null)
			return true;
		if (port <= 0) {
			System.err.println("CRpc: no NIO port configured (" + CRpcServer.CONF_NIO_PORT + ")");
			return false;
		}
		final CountDownLatch started = new CountDownLatch(1);
		// An array, so the anonymous server can store the error; the latch await makes that write
		// visible here.
		final Exception[] failure = new Exception[1];
		WebSocketServer srv = new WebSocketServer(new InetSocketAddress(port)) {
			@Override
			public void onStart() {
				started.countDown();
			}

			@Override
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
			}

			@Override
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			@Override
			public void onMessage(WebSocket conn, String message) {
			}

			@Override
			public void onMessage(final WebSocket conn, ByteBuffer message) {
				// Copied so the pool thread works on its own array, whatever happens to the
				// library's buffer afterwards.
				final byte[] data = new byte[message.remaining()];
				message.get(data);
				_pool.execute(() -> {
					byte[] answer = CRpcServer.handle(data, conn.getRemoteSocketAddress());
					// On a closed connection the answer is dropped; the client's own close
					// handling or time-out ends its wait.
					if (conn.isOpen())
						conn.send(answer);
				});
			}

			@Override
			public void onError(WebSocket conn, Exception ex) {
				// A null connection marks an error of the server itself, such as a failed bind,
				// which must also release the waiting start.
				if (conn == null) {
					failure[0] = ex;
					started.countDown();
				}
			}
		};
		srv.setReuseAddr(true);
		srv.start();
		try {
			// After a time-out or failure, _server stays null, so a later start may try again.
			if (!started.await(30, TimeUnit.SECONDS) || failure[0] != null) {
				System.err.println("CRpc: failed to listen on port " + port + " : " + failure[0]);
				try {
					srv.stop();
				} catch (Exception exp) {
					// ignore
				}
				return false;
			}
		} catch (InterruptedException exp) {
			Thread.currentThread().interrupt();
			return false;
		}
		_port = port;
		_server = srv;
		System.out.println("CRpc service listens on port " + port);
		return true;
	}
}
