package org.sylaza.android.tcp;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.sylaza.android.rtsp.RTSP;

/**
 * TCP client of the speech server's RTSP control connection. run() blocks for the whole
 * connection and hands on each received message with the value of its Event header.
 */
public class Client {

	// Speech server address, a setting: runs and tests point it at this machine.
	public static String SERVERIP = "172.16.25.31";
	public static int SERVERPORT = 10000;
	
	private ClientInterface client_interface = null;
	private Handler mHandler_msg = null;
	private OnMessageReceived mMessageListener = null;
	
	private volatile Socket socket = null;
	private volatile boolean mRun = false;
	
	// sendMessage is called on the main thread, so the writes are done on this one.
	private ExecutorService sender = Executors.newSingleThreadExecutor();
	
	public interface OnMessageReceived {
		public void messageReceived(String event, String message);
	}
	
	public Client(ClientInterface client_interface, Handler mHandler_msg, OnMessageReceived listener) {
		
		this.client_interface = client_interface;
		this.mHandler_msg = mHandler_msg;
		this.mMessageListener = listener;
	}
	
	/**
	 * Connects, then receives messages until stopClient() or the end of the stream.
	 */
	public void run() {
		
		mRun = true;
		mMessageListener.messageReceived("configure", "");
		
		try {
			
			socket = new Socket(SERVERIP, SERVERPORT);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			
			mMessageListener.messageReceived("connected", "");
			
			String message;
			while (mRun && (message = readMessage(in)) != null)
				mMessageListener.messageReceived(header(message, RTSP.KeyWords.EVENT), message);
			
			if (mRun)
				SysMsg("# Client's socket exception: connection closed by the server");
			
		} catch (IOException e) {
			if (mRun)
				SysMsg("# Client's socket exception: " + e.toString());
		} finally {
			stopClient();
		}
	}
	
	/**
	 * Sends the text as given, off the calling thread.
	 */
	public void sendMessage(final String message) {
		
		if (!mRun)
			return;
		
		sender.execute(new Runnable() {
			
			public void run() {
				try {
					OutputStream out = socket.getOutputStream();
					out.write(message.getBytes("UTF-8"));
					out.flush();
				} catch (IOException e) {
					if (mRun)
						SysMsg("# Client's socket exception: " + e.toString());
				}
			}
		});
	}
	
	public void stopClient() {
		
		mRun = false;
		sender.shutdown();
		
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * One RTSP message: the header up to the empty line, then Content-Length bytes. Null at the
	 * end of the stream.
	 */
	private static String readMessage(InputStream in) throws IOException {
		
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		
		while (!message.toString("UTF-8").endsWith(RTSP.HEADER_END)) {
			int b = in.read();
			if (b == -1)
				return null;
			message.write(b);
		}
		
		String length = header(message.toString("UTF-8"), RTSP.KeyWords.CONTENTLENGTH);
		int remaining = length.equals("") ? 0 : Integer.parseInt(length);
		
		byte[] body = new byte[remaining];
		for (int n = 0; n < remaining; ) {
			int read = in.read(body, n, remaining - n);
			if (read == -1)
				return null;
			n += read;
		}
		message.write(body);
		
		return message.toString("UTF-8");
	}
	
	/**
	 * The value of a header line of the RTSP header, or "" when there is none.
	 */
	private static String header(String message, String name) {
		
		String head = message.substring(0, message.indexOf(RTSP.HEADER_END));
		
		for (String line : head.split(RTSP.LINE_END))
			if (line.startsWith(name + ":"))
				return line.substring(name.length() + 1).trim();
		
		return "";
	}
	
	private void SysMsg(final String s) {
		
		mHandler_msg.post(new Runnable() {
			
			public void run() {
				client_interface.SysMsg(s);
			}
		});
	}
	
}
