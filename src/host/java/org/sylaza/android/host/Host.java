package org.sylaza.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.sylaza.android.DATAClient;
import org.sylaza.android.R;
import org.sylaza.android.tcp.Client;

import speechserver.SpeechServer;

/**
 * The start: runs DATAClient under Robolectric (the Android host here), pointed at the stand-in
 * speech server on 127.0.0.1, and does the host's part: a microphone that gives a raw 16-bit 8 kHz
 * mono file from its start at each press, a speaker that writes what the AudioTrack is given to a
 * raw file, and the typed lines press, release and quit. It prints what the screen shows.
 *
 * Arguments: control-port player-port recorder-port mic.raw speaker.raw [--no-server]
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty("host.args", String.join(" ", args));
		Result result = JUnitCore.runClasses(Host.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String[] args = System.getProperty("host.args").split(" ");
		SpeechServer server = null;
		if (!(args.length > 5 && args[5].equals("--no-server"))) {
			server = new SpeechServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), System.out);
			server.start();
		}
		Microphone microphone = new Microphone(args[3]);
		OutputStream speaker = new FileOutputStream(args[4]);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			try {
				// A device plays whole 16-bit samples only.
				speaker.write(data, 0, data.length & ~1);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});

		ShadowAudioRecord.setSource(microphone);
		ActivityController<DATAClient> controller = start(Integer.parseInt(args[0]));
		DATAClient activity = controller.get();

		BlockingQueue<String> typed = new LinkedBlockingQueue<>();
		Thread input = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null; )
					typed.add(line.trim());
			} catch (IOException e) {
			}
			typed.add("quit");
		});
		input.setDaemon(true);
		input.start();

		Screen screen = new Screen(activity);
		for (String line; !"quit".equals(line = typed.poll()); ) {
			if ("press".equals(line))
				touch(activity, MotionEvent.ACTION_DOWN, microphone);
			else if ("release".equals(line))
				touch(activity, MotionEvent.ACTION_UP, microphone);
			else if (line != null)
				System.out.println("host: type press, release or quit");
			idle(10);
			screen.print();
		}

		activity.finish();
		controller.pause().stop().destroy();
		idle(500);
		screen.print();
		speaker.close();
		if (server != null)
			server.stop();
	}

	/** Points the client at 127.0.0.1 and opens DATAClient. */
	public static ActivityController<DATAClient> start(int port) {
		Client.SERVERIP = "127.0.0.1";
		Client.SERVERPORT = port;
		return Robolectric.buildActivity(DATAClient.class).setup();
	}

	/** Touches the microphone button as a finger does; the user speaks while holding it. */
	public static void touch(DATAClient activity, int action, Microphone microphone) {
		long now = SystemClock.uptimeMillis();
		activity.findViewById(R.id.microphone_image).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
		if (microphone != null)
			microphone.pressed(action == MotionEvent.ACTION_DOWN);
	}

	/** Runs the main thread's posted work while the background threads run, for a while. */
	public static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		} while (System.currentTimeMillis() < end);
	}

	/** The name of the image that the microphone button shows. */
	public static String image(DATAClient activity) {
		ImageView button = activity.findViewById(R.id.microphone_image);
		return activity.getResources().getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	/** Prints the button's image and the log text as they change. */
	static class Screen {
		private final DATAClient activity;
		private String image = "", log = "";

		Screen(DATAClient activity) {
			this.activity = activity;
		}

		void print() {
			String nowImage = image(activity);
			EditText box = activity.findViewById(R.id.editText1);
			String nowLog = box.getText().toString();
			if (!nowImage.equals(image))
				System.out.println("screen: button shows " + nowImage);
			if (!nowLog.equals(log))
				System.out.println("screen: log box (" + (box.getVisibility() == View.VISIBLE ? "visible" : "invisible")
						+ "):\n    " + nowLog.trim().replace("\n", "\n    "));
			image = nowImage;
			log = nowLog;
		}
	}

	/**
	 * The device's microphone: reads take as long as the audio they return. While the button is
	 * held it gives the file from its start, otherwise silence, and silence after the file's end.
	 */
	public static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		private static final int BYTES_PER_SECOND = 16000;
		private final RandomAccessFile file;
		private volatile boolean pressed = false;
		private long position = 0;
		private long due = 0;

		public Microphone(String path) throws IOException {
			file = new RandomAccessFile(path, "r");
		}

		synchronized void pressed(boolean down) {
			pressed = down;
			position = 0;
		}

		@Override
		public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
			due = Math.max(due, System.nanoTime()) + sizeInBytes * 1_000_000_000L / BYTES_PER_SECOND;
			long wait = due - System.nanoTime();
			try {
				if (wait > 0)
					Thread.sleep(wait / 1_000_000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			java.util.Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
			synchronized (this) {
				if (pressed) {
					try {
						file.seek(position);
						int read = Math.max(0, file.read(audioData, offsetInBytes, sizeInBytes));
						position += read;
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			}
			return sizeInBytes;
		}
	}
}
