/*
 * STAND-IN SPEECH SERVER. The speech server that DATAClient talks to can't be had here; this is a
 * small replacement for runs and tests, on 127.0.0.1: RTSP/MRCP control on one port, the audio
 * player and recorder endpoints on two others. Every answer is computed from what the client
 * sends. It plays a generated tone as its prompt and echoes what it hears as its reply.
 *
 * Usage: java speechserver.SpeechServer <control-port> <player-port> <recorder-port>
 */
package speechserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeechServer {

	private static final String CRLF = "\r\n";
	private static final int FRAME = 8000;
	private static final int PLAYER_RATE = 16000;

	// A message of the client starts with a request line or a status line.
	private static final Pattern START = Pattern.compile("(?m)^(?=[A-Z-]+ rtsp://|RTSP/1\\.0 )");

	private final PrintStream log;
	private final ServerSocket control, player, recorder;
	private final Map<String, String> voice = new LinkedHashMap<>();

	private volatile Socket controlSocket, playerSocket, recorderSocket;
	private String sessionId = "0";
	private int confirmations = 0;

	public SpeechServer(int controlPort, int playerPort, int recorderPort, PrintStream log) throws IOException {
		this.log = log;
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		control = new ServerSocket(controlPort, 1, loopback);
		player = new ServerSocket(playerPort, 1, loopback);
		recorder = new ServerSocket(recorderPort, 1, loopback);
		voice.put("Voice-gender", "male");
		voice.put("Voice-category", "adult");
		voice.put("Voice-variant", "1");
		voice.put("Vendor-Specific-Parameters", "umb");
	}

	public static void main(String[] args) throws IOException {
		new SpeechServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), System.out).start();
	}

	public void start() {
		thread(() -> accept(control, "control", socket -> {
			controlSocket = socket;
			confirmations = 0;
			try {
				readControl(socket.getInputStream());
			} finally {
				print("control connection closed");
				endSession();
			}
		}));
		thread(() -> accept(player, "player endpoint", socket -> {
			playerSocket = socket;
			play(socket, tone(0.5), "prompt");
		}));
		thread(() -> accept(recorder, "recorder endpoint", socket -> {
			recorderSocket = socket;
			listen(new DataInputStream(socket.getInputStream()));
		}));
		print("listening on 127.0.0.1:" + control.getLocalPort() + ", player " + player.getLocalPort()
				+ ", recorder " + recorder.getLocalPort());
	}

	public int controlPort() {
		return control.getLocalPort();
	}

	public void stop() {
		close(control);
		close(player);
		close(recorder);
		endSession();
	}

	private void print(String line) {
		log.println("server: " + line);
	}

	/* ---------------------------- control ---------------------------- */

	// The client's GET-PARAMS and SET-PARAMS carry a body without a Content-Length, so a message
	// runs up to the start of the next one, or to the end of what has arrived.
	private void readControl(InputStream in) throws IOException {
		byte[] buffer = new byte[4096];
		StringBuilder pending = new StringBuilder();
		int n;
		while ((n = in.read(buffer)) != -1) {
			pending.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
			if (in.available() > 0)
				continue;
			for (String request : START.split(pending))
				handle(request);
			pending.setLength(0);
		}
	}

	private void handle(String request) throws IOException {
		String event = header(request, "Event");
		String cseq = header(request, "CSeq");
		String session = header(request, "Session");
		print("<- " + request.substring(0, request.indexOf(CRLF) < 0 ? request.length() : request.indexOf(CRLF))
				+ " (Event: " + event + ")");

		switch (event) {
			case "rtsp_getparams":
				send("rtsp_getparams", cseq, session, "", mrcp("200 COMPLETE") + voiceHeaders(), "");
				break;
			case "rtsp_setparams":
				for (String line : request.split(CRLF)) {
					int colon = line.indexOf(':');
					if (colon > 0 && voice.containsKey(line.substring(0, colon)))
						voice.put(line.substring(0, colon), line.substring(colon + 1).trim());
				}
				send("rtsp_setparams", cseq, session, "", mrcp("200 COMPLETE") + voiceHeaders(), "");
				break;
			case "rtsp_setup":
				sessionId = Long.toString(System.currentTimeMillis());
				Matcher client = Pattern.compile("client_port=([0-9-]+)").matcher(request);
				send("rtsp_configuration", cseq, sessionId,
						"Transport: RTP/AVP;unicast;client_port=" + (client.find() ? client.group(1) : "")
								+ ";server_port=" + player.getLocalPort() + "-" + recorder.getLocalPort() + CRLF,
						mrcp("200 COMPLETE"),
						element("AUDIO_PLAYER", "Config", "ip=\"127.0.0.1\" port=\"" + player.getLocalPort() + "\"")
								+ element("AUDIO_RECORDER", "Config", "ip=\"127.0.0.1\" port=\"" + recorder.getLocalPort() + "\""));
				break;
			case "rtsp_announce":
				send("rtsp_speakinprogress", cseq, session, "", mrcp("200 IN-PROGRESS"), "");
				break;
			case "rtsp_confirmation":
				if (++confirmations == 1)
					send("rtsp_announce", cseq, sessionId, "",
							"SPEAK-COMPLETE " + sessionId + " COMPLETE MRCP/1.0" + CRLF + "Completion-Cause: 000 normal" + CRLF, "");
				break;
			case "rtsp_audioplayer":
				if (request.contains("status=\"AP_STOPPED\""))
					microphone("AR_ENABLE");
				break;
			default:
				print("   not answered");
		}
	}

	private void microphone(String command) throws IOException {
		send("rtsp_announce", "10000001", sessionId, "", mrcp("200 COMPLETE"),
				element("AR_CONTROLLER", "Controller", "command=\"" + command + "\""));
	}

	private String mrcp(String status) {
		return "MRCP/1.0 " + sessionId + " " + status + CRLF;
	}

	private String voiceHeaders() {
		StringBuilder headers = new StringBuilder();
		for (Map.Entry<String, String> entry : voice.entrySet())
			headers.append(entry.getKey()).append(':').append(entry.getValue()).append(CRLF);
		return headers.toString();
	}

	private static String element(String name, String kind, String attributes) {
		return "<Data>\n\t<Module>\n\t\t<" + name + " name=\"" + kind + "\" " + attributes + " />\n\t</Module>\n</Data>\n";
	}

	/** RTSP header, then the MRCP header, an empty line and the XML body. */
	private synchronized void send(String event, String cseq, String session, String headers, String mrcpHeader,
			String body) throws IOException {
		byte[] content = (mrcpHeader + CRLF + body).getBytes(StandardCharsets.UTF_8);
		String packet = "RTSP/1.0 200" + CRLF + "CSeq: " + cseq + CRLF + "Session: " + session + CRLF + headers
				+ "Content-Type: application/mrcp" + CRLF + "Content-Length: " + content.length + CRLF
				+ "Event: " + event + CRLF + CRLF;
		if (controlSocket == null)
			return;
		OutputStream out = controlSocket.getOutputStream();
		out.write(packet.getBytes(StandardCharsets.UTF_8));
		out.write(content);
		out.flush();
		print("-> " + event + (body.contains("command=") ? " " + body.replaceAll("(?s).*command=\"([^\"]*)\".*", "$1") : ""));
	}

	private static String header(String request, String name) {
		Matcher value = Pattern.compile("(?m)^" + name + ":[ \t]*(\\S*)").matcher(request);
		return value.find() ? value.group(1) : "";
	}

	/* ----------------------------- audio ----------------------------- */

	private interface Connection {
		void serve(Socket socket) throws IOException;
	}

	/** Serves one connection at a time until the server socket is closed. */
	private void accept(ServerSocket server, String name, Connection connection) {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				print(name + " connected");
				connection.serve(socket);
			} catch (IOException e) {
				if (!server.isClosed())
					print(name + ": " + e);
			}
		}
	}

	// Non-zero frames followed by a zero frame make one utterance, which is echoed on the player.
	private void listen(DataInputStream in) throws IOException {
		byte[] frame = new byte[FRAME];
		ByteArrayOutputStream utterance = new ByteArrayOutputStream();
		while (true) {
			in.readFully(frame);
			if (!silent(frame)) {
				utterance.write(frame);
			} else if (utterance.size() > 0) {
				final byte[] heard = utterance.toByteArray();
				utterance.reset();
				print("<- recorder: utterance of " + heard.length + " bytes");
				microphone("AR_DISABLE");
				final Socket socket = playerSocket;
				thread(() -> {
					try {
						play(socket, upsample(heard), "echo");
					} catch (IOException e) {
						print("player: " + e);
					}
				});
			}
		}
	}

	private static boolean silent(byte[] frame) {
		for (byte b : frame)
			if (b != 0)
				return false;
		return true;
	}

	/** Streams 16-bit mono 16 kHz audio in real time, then END. */
	private void play(Socket socket, byte[] audio, String what) throws IOException {
		if (socket == null)
			return;
		print("-> player: " + what + ", " + audio.length + " bytes, END");
		synchronized (socket) {
			OutputStream out = socket.getOutputStream();
			int chunk = PLAYER_RATE / 10 * 2;
			for (int offset = 0; offset < audio.length; offset += chunk) {
				out.write(audio, offset, Math.min(chunk, audio.length - offset));
				out.flush();
				pause(100);
			}
			pause(100);
			out.write("END".getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}
	}

	private static byte[] tone(double seconds) {
		int samples = (int) (PLAYER_RATE * seconds);
		byte[] audio = new byte[samples * 2];
		for (int i = 0; i < samples; i++)
			putSample(audio, i, (int) (8000 * Math.sin(2 * Math.PI * 440 * i / PLAYER_RATE)));
		return audio;
	}

	/** 8 kHz to 16 kHz: each sample, then the mean of it and the next. */
	private static byte[] upsample(byte[] audio) {
		int samples = audio.length / 2;
		byte[] out = new byte[samples * 4];
		for (int i = 0; i < samples; i++) {
			int sample = getSample(audio, i);
			int next = i + 1 < samples ? getSample(audio, i + 1) : sample;
			putSample(out, 2 * i, sample);
			putSample(out, 2 * i + 1, (sample + next) / 2);
		}
		return out;
	}

	private static int getSample(byte[] audio, int i) {
		return (short) ((audio[2 * i] & 0xff) | (audio[2 * i + 1] << 8));
	}

	private static void putSample(byte[] audio, int i, int sample) {
		audio[2 * i] = (byte) sample;
		audio[2 * i + 1] = (byte) (sample >> 8);
	}

	/* ----------------------------- misc ------------------------------ */

	private synchronized void endSession() {
		close(controlSocket);
		close(playerSocket);
		close(recorderSocket);
		controlSocket = playerSocket = recorderSocket = null;
	}

	private static void close(java.io.Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void thread(Runnable body) {
		new Thread(body).start();
	}
}
