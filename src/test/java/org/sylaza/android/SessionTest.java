package org.sylaza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.sylaza.android.Wait.until;

import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.sylaza.android.host.Host;
import org.sylaza.config.Parser;

import speechserver.SpeechServer;

/** DATAClient against the stand-in speech server, as the app joins its parts. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
	private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
	private SpeechServer server;
	private ActivityController<DATAClient> controller;
	private DATAClient activity;

	@Before
	public void start() throws Exception {
		// Autoflush makes each println reach the byte buffer at once, so the log can be read while
		// the server runs.
		server = new SpeechServer(0, 0, 0, new PrintStream(serverLog, true));
		server.start();
		// A microphone that always hears the sample 0x0101, in real time.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					// At 16000 bytes per second, 16 bytes take 1 ms; an 8000-byte read sleeps 500
					// ms.
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				Arrays.fill(data, offset, offset + size, (byte) 1);
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> speaker.write(data, 0, data.length));
		controller = Host.start(server.controlPort());
		activity = controller.get();
	}

	@After
	public void stop() {
		// closingStopsTheClientAndTheAudio destroys the activity itself, so teardown finishes it
		// only while it still lives.
		if (!activity.isDestroyed()) {
			activity.finish();
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	@Test
	public void setsUpTheSessionInOrderWithTheServersEndpoints() throws Exception {
		until(() -> log().contains("player endpoint connected") && log().contains("recorder endpoint connected"));

		// Only the first nine lines that start with "server: <-" or "server: ->" are compared,
		// after the 8-character "server: " prefix is cut off.
		assertEquals(Arrays.asList(
				"<- GET-PARAMS rtsp://172.16.25.31:10000/synthesizer RTSP/1.0 (Event: rtsp_getparams)",
				"-> rtsp_getparams",
				"<- SET-PARAMS rtsp://172.16.25.31:10000/synthesizer RTSP/1.0 (Event: rtsp_setparams)",
				"-> rtsp_setparams",
				"<- SETUP rtsp://172.16.25.31:10000/synthesizer RTSP/1.0 (Event: rtsp_setup)",
				"-> rtsp_configuration",
				"<- ANNOUNCE rtsp://172.16.25.31:10000/synthesizer  RTSP/1.0 (Event: rtsp_announce)",
				"-> rtsp_speakinprogress",
				"<- RTSP/1.0 200 (Event: rtsp_confirmation)"),
				Arrays.stream(log().split("\n")).filter(line -> line.startsWith("server: <-") || line.startsWith("server: ->"))
						.map(line -> line.substring(8)).limit(9).collect(Collectors.toList()));
		assertEquals("127.0.0.1", Parser.audio_player.ip);
		// The ports the server logs must match the ones Parser stored.
		assertTrue(log().contains("player " + Parser.audio_player.port + ", recorder " + Parser.audio_recorder.port));
	}

	@Test
	public void playsWhatTheServerSendsAndReportsItsEnd() throws Exception {
		until(() -> log().contains("-> rtsp_announce AR_ENABLE"));

		int prompt = log().indexOf("-> player: prompt, 16000 bytes, END");
		int stopped = log().indexOf("(Event: rtsp_audioplayer)");
		assertTrue(prompt >= 0 && prompt < stopped && stopped < log().indexOf("-> rtsp_announce AR_ENABLE"));
		// 16003 is the 16000-byte prompt plus the 3 bytes END, the whole of what the server
		// reports sending to the player.
		assertEquals(16003, speaker.size());
		assertTrue(speaker.toString().endsWith("END"));
	}

	@Test
	public void sendsSilenceWhilePausedAndTheMicrophoneWhileRecording() throws Exception {
		until(() -> Host.image(activity).equals("microphone_normal_image"));
		Host.idle(1200);
		// With the button up for 1.2 s, the server must log no utterance.
		assertFalse(log().contains("utterance"));

		Host.touch(activity, MotionEvent.ACTION_DOWN, null);
		Host.idle(1200);
		Host.touch(activity, MotionEvent.ACTION_UP, null);
		until(() -> log().contains("-> player: echo"));

		Matcher heard = Pattern.compile("utterance of (\\d+) bytes").matcher(log());
		assertTrue(heard.find());
		int bytes = Integer.parseInt(heard.group(1));
		// After a 1.2 s hold the utterance must be at least 16000 bytes and a whole multiple of
		// 8000, such as 16000 or 24000.
		assertTrue(bytes >= 16000 && bytes % 8000 == 0);
		until(() -> speaker.size() >= 16003 + 2 * bytes);
		// The echo is expected right after the 16003-byte prompt and twice the utterance's length.
		// Every byte must be 1, the microphone's fill value, so no silence may appear in it.
		byte[] echo = Arrays.copyOfRange(speaker.toByteArray(), 16003, 16003 + 2 * bytes);
		for (byte b : echo)
			assertEquals(1, b);
	}

	@Test
	public void pushToTalkFollowsTheFingerAndTheServer() throws Exception {
		until(() -> Host.image(activity).equals("microphone_normal_image"));

		Host.touch(activity, MotionEvent.ACTION_DOWN, null);
		assertEquals("microphone_pressed_image", Host.image(activity));
		Host.idle(1200);
		Host.touch(activity, MotionEvent.ACTION_UP, null);
		assertEquals("microphone_normal_image", Host.image(activity));
		// A gesture taken away from the button ends the press as a release does.
		Host.touch(activity, MotionEvent.ACTION_DOWN, null);
		Host.touch(activity, MotionEvent.ACTION_CANCEL, null);
		assertEquals("microphone_normal_image", Host.image(activity));

		// Later the server disables the microphone on its own, so a press is ignored until it
		// enables it again.
		until(() -> Host.image(activity).equals("microphone_disabled_image"));
		Host.touch(activity, MotionEvent.ACTION_DOWN, null);
		assertEquals("microphone_disabled_image", Host.image(activity));
		Host.touch(activity, MotionEvent.ACTION_UP, null);
		until(() -> Host.image(activity).equals("microphone_normal_image"));
	}

	@Test
	public void closingStopsTheClientAndTheAudio() throws Exception {
		until(() -> Host.image(activity).equals("microphone_normal_image"));

		// Made anew by the system (a rotation): the old session ends and the new activity's starts.
		controller.recreate();
		// recreate gives a new activity object, so the field is updated for the checks and the
		// teardown.
		activity = controller.get();
		until(() -> log().contains("control connection closed") && Host.image(activity).equals("microphone_normal_image"));

		activity.finish();
		controller.pause().stop().destroy();

		// Limit -1 counts matches as pieces minus 1, so 3 pieces mean two closes: one from the
		// recreation and one from this destroy.
		until(() -> log().split("control connection closed", -1).length == 3);
		until(() -> !DATAClientTest.audioThreadsAlive());

		// Opened again and closed before a session: the audio stopped above is not stopped twice.
		ActivityController<DATAClient> again = Host.start(DATAClientTest.unusedPort());
		// Nothing listens on the port, so the activity shows no connection before it closes.
		until(() -> Host.image(again.get()).equals("microphone_nowificonnection"));
		again.get().finish();
		again.pause().stop().destroy();
	}

	private String log() {
		return serverLog.toString();
	}
}
