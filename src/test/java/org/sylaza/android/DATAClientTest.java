/*
 * Robolectric tests of DATAClient against bare loopback ServerSockets that stand in for the
 * control connection and the two audio endpoints. Each test opens the activity through Host.start,
 * accepts its control connection and writes framed RTSP messages with send. It then checks the
 * button image, the log box text or which audio threads are alive, while Wait.until runs the main
 * looper as the background threads work. unusedPort gives a port whose listener has just closed,
 * so that connections to it fail.
 */
package org.sylaza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.sylaza.android.Wait.until;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.sylaza.android.audio.AudioPlayer;
import org.sylaza.android.audio.AudioRecorder;
import org.sylaza.android.host.Host;
import org.sylaza.android.tcp.Client;
import org.sylaza.config.Parser;

@RunWith(RobolectricTestRunner.class)
public class DATAClientTest {

	@Test
	public void opensWithTheDisabledButtonTheHiddenLogAndTheSettingsItem() throws Exception {
		try (ServerSocket server = listen()) {
			DATAClient activity = Host.start(server.getLocalPort()).get();

			assertEquals("microphone_disabled_image", Host.image(activity));
			assertEquals(View.INVISIBLE, activity.findViewById(R.id.editText1).getVisibility());
			RoboMenu menu = new RoboMenu(activity);
			assertTrue(activity.onCreateOptionsMenu(menu));
			assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
			assertEquals("127.0.0.1", Client.SERVERIP);

			// Accepting and closing at once makes the client read end of stream, which it reports
			// as a socket exception in the log.
			server.accept().close();
			until(() -> log(activity).startsWith("# Client's socket exception"));
		}
	}

	@Test
	public void withoutServerShowsNoConnectionIgnoresTouchesAndCloses() throws Exception {
		ActivityController<DATAClient> controller = Host.start(unusedPort());
		DATAClient activity = controller.get();

		// Nothing listens on the port, so opening the Socket fails with ConnectException, and
		// Client posts that to the log through SysMsg.
		until(() -> Host.image(activity).equals("microphone_nowificonnection"));
		assertTrue(log(activity).startsWith("# Client's socket exception: java.net.ConnectException"));

		// A null microphone makes touch skip the Microphone; the press while disconnected must
		// change neither the image nor the state.
		Host.touch(activity, MotionEvent.ACTION_DOWN, null);
		assertEquals("microphone_nowificonnection", Host.image(activity));
		assertEquals(DATAClient.MIC_STATE_DISABLED, activity.getMicrophoneState());

		activity.finish();
		controller.pause().stop().destroy();
	}

	@Test
	public void logShowsParserAudioAndClientMessagesNewestFirst() throws Exception {
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown on any thread, the audio threads included, are collected here and must
		// be empty later; the previous handler is restored in the finally block.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try (ServerSocket server = listen()) {
			DATAClient activity = Host.start(server.getLocalPort()).get();
			try (Socket socket = server.accept()) {
				Parser.Endpoint player = Parser.audio_player;
				// The body is unclosed XML, so it fails to parse, and audio_player must stay the
				// same object.
				send(socket, "rtsp_getparams", "<Data>\n\t<Module>\n");
				until(() -> log(activity).startsWith("# ParserMSG ..."));
				assertSame(player, Parser.audio_player);

				// Endpoint attributes pointing at a port with no listener.
				String closed = "ip=\"127.0.0.1\" port=\"" + unusedPort() + "\"";
				send(socket, "rtsp_setparams", "");
				send(socket, "rtsp_configuration", "<Data><Module><AUDIO_PLAYER " + closed + "/><AUDIO_RECORDER " + closed + "/></Module></Data>");
				send(socket, "rtsp_speakinprogress", "");
				send(socket, "rtsp_announce", "");
				until(() -> log(activity).startsWith("# AudioPlayer::init: java.net.ConnectException"));
				// Audio endpoints that can't be reached end the audio threads without a crash.
				until(() -> !audioThreadsAlive());
				assertEquals(Collections.emptyList(), uncaught);

				// A parser and a client message that arrive together both show.
				send(socket, "rtsp_announce", "<Data>");
			}
			// Gives the client time to read the last message and see the close before the log is
			// checked.
			Thread.sleep(300);
			until(() -> log(activity).contains("# Client's socket exception"));

			// The newest entry is on top: four lines, one for each message, with the first
			// ParserMSG at the bottom.
			String[] lines = log(activity).split("\n");
			assertEquals(4, lines.length);
			assertTrue(lines[0].startsWith("# ParserMSG ..."));
			assertTrue(lines[1].startsWith("# Client's socket exception"));
			assertTrue(lines[2].startsWith("# AudioPlayer::init"));
			assertTrue(lines[3].startsWith("# ParserMSG ..."));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void theServersLastCommandHoldsWhenCommandsComeTogether() throws Exception {
		try (ServerSocket server = listen()) {
			DATAClient activity = Host.start(server.getLocalPort()).get();
			try (Socket socket = server.accept()) {
				// Both endpoints are unreachable, yet the commands must still take effect.
				setUp(socket, unusedPort(), unusedPort());
				command(socket, "AR_ENABLE");
				until(() -> Host.image(activity).equals("microphone_normal_image"));

				// Sent back to back; once both are handled, the image must match the last command,
				// enable.
				command(socket, "AR_DISABLE");
				command(socket, "AR_ENABLE");
				Thread.sleep(300);
				Host.idle(100);
				assertEquals("microphone_normal_image", Host.image(activity));
			}
		}
	}

	@Test
	public void aBrokenPlayerConnectionEndsItsThreadWithOneMessage() throws Exception {
		try (ServerSocket server = listen(); ServerSocket player = listen(); ServerSocket recorder = listen()) {
			DATAClient activity = Host.start(server.getLocalPort()).get();
			try (Socket socket = server.accept()) {
				setUp(socket, player.getLocalPort(), recorder.getLocalPort());
				Socket playing = accept(player);
				// Linger 0 makes close send a reset, so the player's next socket call fails with
				// SocketException instead of seeing end of stream.
				playing.setSoLinger(true, 0);
				playing.close();

				// Waits without running the main thread, which a player that read on would flood.
				for (long end = System.currentTimeMillis() + 5000; playerAlive() && System.currentTimeMillis() < end; )
					Thread.sleep(20);
				assertFalse(playerAlive());
				Host.idle(100);
				// Splitting with limit -1 gives one more piece than there are matches, so length
				// minus 1 is the count; it must be exactly 1.
				assertEquals(1, log(activity).split("# AudioPlayer::run> java.net.SocketException", -1).length - 1);
			}
		}
	}

	@Test
	public void closingEndsBothAudioStreams() throws Exception {
		try (ServerSocket server = listen(); ServerSocket player = listen(); ServerSocket recorder = listen()) {
			ActivityController<DATAClient> controller = Host.start(server.getLocalPort());
			try (Socket socket = server.accept()) {
				setUp(socket, player.getLocalPort(), recorder.getLocalPort());
				try (Socket playing = accept(player); Socket recording = accept(recorder)) {
					controller.get().finish();
					controller.pause().stop().destroy();

					playing.setSoTimeout(5000);
					recording.setSoTimeout(5000);
					// The player connection must end with no data. The recorder may still be
					// sending, so its data is drained until -1. The 5 s timeouts make a hang fail
					// with SocketTimeoutException.
					assertEquals(-1, playing.getInputStream().read());
					while (recording.getInputStream().read(new byte[8000]) != -1)
						;
				}
			}
		}
	}

	private static boolean playerAlive() {
		// Scans the live threads; AudioPlayer threads are found by type.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread instanceof AudioPlayer);
	}

	static boolean audioThreadsAlive() {
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(thread -> thread instanceof AudioPlayer || thread instanceof AudioRecorder);
	}

	/** Answers the client's set-up up to the start of its audio, with the given endpoints. */
	private static void setUp(Socket socket, int player, int recorder) throws IOException {
		send(socket, "rtsp_getparams", "");
		send(socket, "rtsp_setparams", "");
		send(socket, "rtsp_configuration", "<Data><Module><AUDIO_PLAYER ip=\"127.0.0.1\" port=\"" + player
				+ "\"/><AUDIO_RECORDER ip=\"127.0.0.1\" port=\"" + recorder + "\"/></Module></Data>");
		send(socket, "rtsp_speakinprogress", "");
		send(socket, "rtsp_announce", "");
	}

	/** Accepts the app's connection to an endpoint, running the main thread meanwhile. */
	private static Socket accept(ServerSocket endpoint) throws Exception {
		// A one-element array holds the result because the lambda may only capture effectively
		// final locals.
		Socket[] socket = new Socket[1];
		// Each accept waits 1 ms, then throws SocketTimeoutException, which is an IOException and
		// is swallowed, so until keeps running the main looper between tries.
		endpoint.setSoTimeout(1);
		until(() -> {
			try {
				socket[0] = endpoint.accept();
			} catch (IOException e) {
			}
			return socket[0] != null;
		});
		return socket[0];
	}

	private static void command(Socket socket, String command) throws IOException {
		// Parser reads only the command attribute; the name is ignored.
		send(socket, "rtsp_announce", "<Data><Module><AR_CONTROLLER name=\"Controller\" command=\"" + command + "\"/></Module></Data>");
	}

	static String log(DATAClient activity) {
		return ((EditText) activity.findViewById(R.id.editText1)).getText().toString();
	}

	private static ServerSocket listen() throws IOException {
		// Port 0 picks a free port, backlog 1, bound to loopback only.
		return new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	}

	static int unusedPort() throws IOException {
		// The socket closes on return, so the port has no listener afterward and connections to it
		// are refused.
		try (ServerSocket socket = listen()) {
			return socket.getLocalPort();
		}
	}

	private static void send(Socket socket, String event, String body) throws IOException {
		// The body starts with an MRCP status line and a blank line. Content-Length counts the
		// UTF-8 bytes of that whole content, which is what Client.readMessage reads after the
		// header's blank line. With an empty body the length is 27.
		byte[] content = ("MRCP/1.0 1 200 COMPLETE\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8);
		socket.getOutputStream().write(("RTSP/1.0 200\r\nCSeq: 1\r\nContent-Length: " + content.length
				+ "\r\nEvent: " + event + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		socket.getOutputStream().write(content);
	}
}
