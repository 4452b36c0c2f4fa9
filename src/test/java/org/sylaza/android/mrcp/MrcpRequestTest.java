/*
 * Checks the text MrcpRequest builds for each request against fixed strings: the start line, the
 * Event header closing the header block, where each argument lands in the body, and that every
 * Content-Length equals the UTF-8 byte count after its blank line. The ANNOUNCE body is checked as
 * a message of its own, since it holds an inner header with its own Content-Length.
 * MrcpResponse.Confirmation is checked once alongside the requests.
 */
package org.sylaza.android.mrcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class MrcpRequestTest {

	/**
	 * JUnit 4 makes a new test object for each test method, so each test gets its own MrcpRequest.
	 */
	private final MrcpRequest request = new MrcpRequest();

	@Test
	public void buildsEachRequestWithItsStartLineAndEvent() {
		assertRequest(request.GetParams(), "GET-PARAMS rtsp://172.16.25.31:10000/synthesizer RTSP/1.0", "rtsp_getparams");
		assertRequest(request.SetParams(""), "SET-PARAMS rtsp://172.16.25.31:10000/synthesizer RTSP/1.0", "rtsp_setparams");
		// The expected SETUP event carries a space before its CRLF, and the match in assertRequest
		// is exact.
		assertRequest(request.SetUp(), "SETUP rtsp://172.16.25.31:10000/synthesizer RTSP/1.0", "rtsp_setup ");
		// Announce, TTSControl and APStatus all expect the same ANNOUNCE start line, with two
		// spaces before RTSP/1.0, and differ only in their Event.
		assertRequest(request.Announce(), "ANNOUNCE rtsp://172.16.25.31:10000/synthesizer  RTSP/1.0", "rtsp_announce");
		assertRequest(request.TTSControl("stop"), "ANNOUNCE rtsp://172.16.25.31:10000/synthesizer  RTSP/1.0", "rtsp_ttscontroller");
		assertRequest(request.APStatus("AP_STOPPED"), "ANNOUNCE rtsp://172.16.25.31:10000/synthesizer  RTSP/1.0", "rtsp_audioplayer");
		// TEARDOWN is compared whole, parenthesised numbers included, and ends at the blank line
		// with no body.
		assertEquals("TEARDOWN rtsp://(1):(2)/(3) RTSP/1.0\r\nCSeq: (4)\r\nSession: (5)\r\nEvent: rtsp_teardown\r\n\r\n", request.TearDown());
		// The argument "any" appears nowhere in the expected text, so the reply must not depend on
		// it; its CSeq is the fixed 10000001.
		assertEquals("RTSP/1.0 200\r\nCSeq: 10000001\r\nEvent: rtsp_confirmation\r\n\r\n", new MrcpResponse().Confirmation("any"));
	}

	@Test
	public void putsTheArgumentsWhereTheServerReadsThem() {
		// SetParams must append its argument unchanged after the constant header.
		assertEquals(MrcpRequest.setparams_rtsp_hdr + "<empty>\r\n\r\n", request.SetParams("<empty>\r\n\r\n"));
		assertTrue(request.TTSControl("pause").endsWith("\r\n\r\n<Data>\n\t<Module>\n\t\t<TTS name=\"Controller\" command=\"pause\" />\n\t</Module>\n</Data>\n"));
		assertTrue(request.APStatus("AP_STOPPED").endsWith("\r\n\r\n<Data>\n\t<Module>\n\t\t<AUDIO_PLAYER name=\"Status\" status=\"AP_STOPPED\" />\n\t</Module>\n</Data>\n"));
		assertEquals(MrcpRequest.announce_rtsp_hdr + MrcpRequest.XMLHeader + "\r\n", request.Announce());
		assertTrue(MrcpRequest.announce_rtsp_hdr.endsWith("SPEAK 10000001 MRCP/1.0\r\nKill-On-Barge-In: false\r\nContent-Type: application/sdp\r\nContent-Length: 100\r\n\r\n"));
	}

	@Test
	public void eachContentLengthCountsTheBytesAfterItsHeader() {
		assertContentLength(request.SetUp());
		String announce = request.Announce();
		assertContentLength(announce);
		// The text after the first blank line starts with the SPEAK header, whose Content-Length
		// of 100 must match the XML that follows it.
		assertContentLength(announce.substring(announce.indexOf("\r\n\r\n") + 4));
		// "ž" is two bytes in UTF-8, so a length counted in chars would come out one short.
		assertContentLength(request.TTSControl("ž"));
		assertContentLength(request.APStatus("AP_STOPPED"));
	}

	/**
	 * Takes the header up to the first blank line and compares its Content-Length with the UTF-8
	 * byte count after that line. A message with no blank line gives -1 from indexOf, and
	 * substring then throws.
	 */
	private static void assertContentLength(String message) {
		int end = message.indexOf("\r\n\r\n");
		// The search is kept to the header so that a Content-Length inside the body is not picked
		// up.
		Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(message.substring(0, end));
		assertTrue(message, length.find());
		assertEquals(message, message.substring(end + 4).getBytes(StandardCharsets.UTF_8).length, Integer.parseInt(length.group(1)));
	}

	/**
	 * The start line must be followed at once by CRLF, and Event must be the last header, directly
	 * before the blank line.
	 */
	private static void assertRequest(String text, String startLine, String event) {
		assertTrue(text, text.startsWith(startLine + "\r\n"));
		assertTrue(text, text.contains("\r\nEvent: " + event + "\r\n\r\n"));
	}
}
