/*
 * Checks on demand that a server answers. On the service's worker thread it connects to the host
 * and port passed in the intent, sends a ping line, reads one reply line, holds the connection for
 * two seconds and closes it. Intents are handled one after another, and failures are only printed.
 */
package com.velbetor.InstantResult2;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class ConnectTestService extends IntentService {
    private static final boolean isDebug = false;
    private static final String TAG = "ConnectTestService";
    private static final int SOCKET_TIMEOUT = 4000;
    public static final String IP = "ip";
    public static final String PORT = "port";
    public static final String NOTIFICATION = "com.velbetor.InstantResult2";

    public ConnectTestService() {
        super("ConnectTestService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        /* Invoked on the worker thread */
        String ip = intent.getStringExtra(IP);
        // Callers put the host under IP and may omit PORT, in which case MyData.CHECK_PORT is
        // used.
        int port = intent.getIntExtra(PORT, MyData.CHECK_PORT);
        SocketAddress serverAddress = new InetSocketAddress(ip, port);

        Socket socket = new Socket();

        try {
            socket.connect(serverAddress, SOCKET_TIMEOUT);
            // The same 4000 ms limit applies to the connect and to each read.
            socket.setSoTimeout(SOCKET_TIMEOUT);

            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Auto-flush makes println send the ping at once instead of leaving it in the buffer.
            PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);

            writer.println("ping");

            // Gives up after 4000 ms without a line with SocketTimeoutException; the stream's end
            // returns null.
            String message = reader.readLine();

            if (message != null && message.equals("ok")) {
            }

            Thread.sleep(2000);
            reader.close();
            writer.close();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // This runs on every path, including a failed connect, so the socket is always closed.
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
