/*
 * Runs Client against a loopback ServerSocket under Robolectric and collects each event and
 * message its callback reports. It checks the events reported on connect, then checks that the
 * received bytes are cut into one message per packet using Content-Length. This holds when two
 * packets arrive in one write and when one packet arrives in two.
 */
package org.sylaza.android.tcp;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {

	/**
	 * Holds "event|message" strings so that the test thread can wait for each one with a timeout.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	@Test
	public void framesMessagesByContentLengthWhateverTheReads() throws Exception {
		// Port 0 picks a free port. The backlog of 1 is enough for the single client.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// The address is static, so it is set before the client thread starts, and it stays
			// set for later tests.
			Client.SERVERIP = "127.0.0.1";
			Client.SERVERPORT = server.getLocalPort();
			Client client = new Client(null, new Handler(Looper.getMainLooper()),
					(event, message) -> received.add(event + "|" + message));
			Thread thread = new Thread(client::run);
			thread.start();

			try (Socket socket = server.accept()) {
				assertEquals("configure|", next());
				assertEquals("connected|", next());
				OutputStream out = socket.getOutputStream();

				String first = packet("rtsp_getparams", "MRCP/1.0 1 200 COMPLETE\r\n\r\n");
				// "ž" makes the byte count differ from the char count, so framing by chars would
				// cut this packet short.
				String second = packet("rtsp_announce", "SPEAK-COMPLETE 1 COMPLETE\r\n\r\n<Data>ž</Data>\n");
				out.write((first + second).getBytes(StandardCharsets.UTF_8));
				out.flush();
				assertEquals("rtsp_getparams|" + first, next());
				assertEquals("rtsp_announce|" + second, next());

				byte[] split = packet("rtsp_setparams", "MRCP/1.0 1 200 COMPLETE\r\n\r\n").getBytes(StandardCharsets.UTF_8);
				// The content is 27 bytes long, and the header up to "Content-Length: " takes 39
				// bytes. The first 40 bytes therefore end after the "2" of "27". The sleep lets
				// this part arrive as a read of its own.
				out.write(split, 0, 40);
				out.flush();
				Thread.sleep(200);
				out.write(split, 40, split.length - 40);
				out.flush();
				assertEquals("rtsp_setparams|" + new String(split, StandardCharsets.UTF_8), next());
			}
			client.stopClient();
			thread.join(5000);
		}
	}

	/**
	 * Returns null after 5 seconds, which fails the assertEquals instead of hanging the test.
	 */
	private String next() throws InterruptedException {
		return received.poll(5, TimeUnit.SECONDS);
	}

	private static String packet(String event, String content) {
		return "RTSP/1.0 200\r\nCSeq: 1\r\nContent-Length: " + content.getBytes(StandardCharsets.UTF_8).length
				+ "\r\nEvent: " + event + "\r\n\r\n" + content;
	}
}
