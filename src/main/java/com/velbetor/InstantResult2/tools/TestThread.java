package com.velbetor.InstantResult2.tools;

import android.app.Activity;
import android.content.Context;

import com.velbetor.InstantResult2.MyData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The connection test: sends "ping" to my.getServerIP() on MyData.CHECK_PORT and waits for "ok".
 * On ok my.remoteInfo holds that IP and the listener gets my.getSSID(); on failure the listener
 * gets null. After closeSocket or interrupt the listener hears nothing.
 */
public class TestThread extends Thread {

	private final MyData my;
	private final OnTaskCompleted listener;

	private Socket socket;
	private volatile boolean isClosed;

	public TestThread(MyData my, Activity activity, Context context) {
		this(my, activity, context, null, false, 0);
	}

	/**
	 * A1 passes true and ui.scaleFont from onResume, false and 0 from its periodic test; the test
	 * runs the same either way.
	 */
	public TestThread(MyData my, Activity activity, Context context, OnTaskCompleted listener, boolean isResumeTest,
			float scaleFont) {
		this.my = my;
		this.listener = listener;
	}

	@Override
	public void run() {
		String ip = my.getServerIP();
		boolean isOk = false;
		try {
			Socket socket = new Socket();
			synchronized (this) {
				if (isClosed)
					return;
				this.socket = socket;
			}
			socket.connect(new InetSocketAddress(ip, MyData.CHECK_PORT), MyData.SOCKET_TIMEOUT);
			socket.setSoTimeout(MyData.SOCKET_TIMEOUT);
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out.println("ping");
			String line = reader.readLine();
			isOk = line != null && MyData.OK_STATE.equals(line.trim());
		} catch (IOException e) {
			isOk = false;
		} finally {
			closeSocket(false);
		}

		if (isClosed || isInterrupted())
			return;

		if (isOk) {
			if (my.remoteInfo == null || !ip.equals(my.remoteInfo.getIP()))
				my.remoteInfo = new RemoteInfo("<IP>" + ip + "</IP>");
			if (listener != null)
				listener.onTaskCompleted(my.getSSID());
		} else if (listener != null) {
			listener.onTaskCompleted(null);
		}
	}

	/**
	 * Ends the test: the socket closes and the listener is not called.
	 */
	public void closeSocket() {
		closeSocket(true);
	}

	private synchronized void closeSocket(boolean isEnding) {
		if (isEnding)
			isClosed = true;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}
}
