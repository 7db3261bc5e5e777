/*
 * Sends serialized requests over one WebSocket and matches each binary answer to its waiting call
 * by the 8-byte request ID at the front of the message. call puts a CompletableFuture into
 * _pending under the request ID, sends, blocks on it and removes it again in finally. received
 * runs from the socket's binary callback and completes the future it finds. onClose fails every
 * call still waiting. connect must succeed before call can send; text messages and socket errors
 * are not acted on.
 */
package com.telrito.nio.crpc;

import com.telrito.common.nio.CNioConnectionException;
import com.telrito.nio.crpc.exception.CRpcDecodeException;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * One WebSocket connection to an RPC server; calls on it wait for their answer.
 */
public class CRpcClient {

	private final URI _uri;

	/**
	 * Shared by the calling threads and the socket thread. An entry lives only while its call
	 * waits, so an answer that arrives after a time-out finds nothing and is dropped.
	 */
	private final ConcurrentHashMap<Long, CompletableFuture<CRpcResponse>> _pending = new ConcurrentHashMap<Long, CompletableFuture<CRpcResponse>>();

	private final WebSocketClient _ws;

	CRpcClient(URI uri) {
		this._uri = uri;
		this._ws = new WebSocketClient(uri) {
			@Override
			public void onOpen(ServerHandshake handshake) {
			}

			@Override
			public void onMessage(String message) {
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				received(bytes);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				// Fails every waiting call at once, instead of each running into its time-out, or
				// waiting forever when its timeout is 0 or less.
				failAll("Connection closed (" + code + " " + reason + ") : " + _uri);
			}

			@Override
			public void onError(Exception ex) {
			}
		};
		_ws.setTcpNoDelay(true);
		_ws.setDaemon(true);
	}

	void connect(long timeout) throws CNioConnectionException {
		boolean ok;
		try {
			// A false result or an interrupt both lead to close and a connection error; the
			// interrupt flag is set again for the caller.
			ok = _ws.connectBlocking(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException exp) {
			Thread.currentThread().interrupt();
			ok = false;
		}
		if (!ok) {
			_ws.close();
			throw connError("Failed to connect RPC server : " + _uri, null);
		}
	}

	public URI getUri() {
		return _uri;
	}

	public boolean isOpen() {
		return _ws.isOpen();
	}

	public void close() {
		_ws.close();
	}

	/**
	 * Sends req and waits up to timeout ms (0 or less: no limit) for its answer; the remote
	 * error, if the call threw, is thrown here.
	 */
	public Object call(CRpcRequest req, long timeout) throws Exception {
		CRpcCodec codec = NioService.getInstance().getCodec();
		byte[] data = CRpcServer.frame(req.getReqID(), codec.convertToBytes(req));
		CompletableFuture<CRpcResponse> fut = new CompletableFuture<CRpcResponse>();
		// Registered before the send, so an answer that arrives at once still finds its future.
		_pending.put(req.getReqID(), fut);
		try {
			if (!_ws.isOpen())
				throw connError("Connection is closed : " + _uri, null);
			try {
				_ws.send(data);
			} catch (Exception exp) {
				throw connError("Failed to send to : " + _uri, exp);
			}
			CRpcResponse resp;
			try {
				resp = timeout > 0 ? fut.get(timeout, TimeUnit.MILLISECONDS) : fut.get();
			} catch (TimeoutException exp) {
				throw new CRpcTimeoutException("No answer within " + timeout + " ms from " + _uri + " for " + req);
			} catch (ExecutionException exp) {
				// Only failAll and received complete a future exceptionally, each with an
				// Exception, so this cast holds.
				throw (Exception) exp.getCause();
			}
			// sneaky rethrows the server's Throwable as it is, even an Error or an undeclared
			// checked exception.
			if (resp.error != null)
				throw sneaky(resp.error);
			return resp.result;
		} finally {
			// Runs on answer, time-out and failure alike, so _pending does not grow with abandoned
			// calls.
			_pending.remove(req.getReqID());
		}
	}

	void received(ByteBuffer bytes) {
		byte[] data = new byte[bytes.remaining()];
		bytes.get(data);
		// The first 8 bytes (big-endian) are the ID written by CRpcServer.frame, and decoding
		// starts after them; a 108-byte message decodes 100 bytes.
		long reqID = ByteBuffer.wrap(data).getLong();
		CompletableFuture<CRpcResponse> fut = _pending.get(reqID);
		if (fut == null)
			return;
		try {
			fut.complete((CRpcResponse) NioService.getInstance().getCodec().convertToObject(null, data, Long.BYTES, data.length - Long.BYTES));
		} catch (CRpcDecodeException exp) {
			fut.completeExceptionally(exp);
		}
	}

	void failAll(String msg) {
		for (CompletableFuture<CRpcResponse> fut : _pending.values())
			fut.completeExceptionally(connError(msg, null));
	}

	static CNioConnectionException connError(String msg, Throwable cause) {
		CNioConnectionException exp = new CNioConnectionException();
		// The message is carried only in the cause: with a given cause, msg is not kept.
		exp.initCause(cause != null ? cause : new IOException(msg));
		return exp;
	}

	@SuppressWarnings("unchecked")
	static <E extends Throwable> E sneaky(Throwable err) throws E {
		throw (E) err;
	}

	@Override
	public String toString() {
		return "CRpcClient(" + _uri + ")";
	}
}
