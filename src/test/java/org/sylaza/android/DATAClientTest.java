package org.sylaza.android;

import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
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

			server.accept().close();
			until(() -> log(activity).startsWith("# Client's socket exception"));
		}
	}

	@Test
	public void withoutServerShowsNoConnectionIgnoresTouchesAndCloses() throws Exception {
		ActivityController<DATAClient> controller = Host.start(unusedPort());
		DATAClient activity = controller.get();

		until(() -> Host.image(activity).equals("microphone_nowificonnection"));
		assertTrue(log(activity).startsWith("# Client's socket exception: java.net.ConnectException"));

		Host.touch(activity, MotionEvent.ACTION_DOWN, null);
		assertEquals("microphone_nowificonnection", Host.image(activity));
		assertEquals(DATAClient.MIC_STATE_DISABLED, activity.getMicrophoneState());

		activity.finish();
		controller.pause().stop().destroy();
	}

	@Test
	public void logShowsParserAudioAndClientMessagesNewestFirst() throws Exception {
		try (ServerSocket server = listen()) {
			DATAClient activity = Host.start(server.getLocalPort()).get();
			try (Socket socket = server.accept()) {
				Parser.Endpoint player = Parser.audio_player;
				send(socket, "rtsp_getparams", "<Data>\n\t<Module>\n");
				until(() -> log(activity).startsWith("# ParserMSG ..."));
				assertSame(player, Parser.audio_player);

				String closed = "ip=\"127.0.0.1\" port=\"" + unusedPort() + "\"";
				send(socket, "rtsp_setparams", "");
				send(socket, "rtsp_configuration", "<Data><Module><AUDIO_PLAYER " + closed + "/><AUDIO_RECORDER " + closed + "/></Module></Data>");
				send(socket, "rtsp_speakinprogress", "");
				send(socket, "rtsp_announce", "");
				until(() -> log(activity).startsWith("# AudioPlayer::init: java.net.ConnectException"));
			}
			until(() -> log(activity).startsWith("# Client's socket exception"));

			String[] lines = log(activity).split("\n");
			assertEquals(3, lines.length);
			assertTrue(lines[1].startsWith("# AudioPlayer::init"));
			assertTrue(lines[2].startsWith("# ParserMSG ..."));
		}
	}

	static String log(DATAClient activity) {
		return ((EditText) activity.findViewById(R.id.editText1)).getText().toString();
	}

	private static ServerSocket listen() throws IOException {
		return new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	}

	static int unusedPort() throws IOException {
		try (ServerSocket socket = listen()) {
			return socket.getLocalPort();
		}
	}

	private static void send(Socket socket, String event, String body) throws IOException {
		byte[] content = ("MRCP/1.0 1 200 COMPLETE\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8);
		socket.getOutputStream().write(("RTSP/1.0 200\r\nCSeq: 1\r\nContent-Length: " + content.length
				+ "\r\nEvent: " + event + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		socket.getOutputStream().write(content);
	}
}
