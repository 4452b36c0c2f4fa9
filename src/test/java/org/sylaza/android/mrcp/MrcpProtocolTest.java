/*
 * Plain JUnit tests that pin down how MrcpProtocol reads MRCP text: Parse takes header fields from
 * the start line and the header lines, and the speak status follows SPEAK-COMPLETE and
 * SPEECH-MARKER lines. ParseData stores the XML section and writes the speech text to
 * log/outputData.coded. It appends to the file when its flag is true and replaces the file when
 * the flag is false.
 */
package org.sylaza.android.mrcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MrcpProtocolTest {

	private final MrcpProtocol mrcp = new MrcpProtocol();

	@Test
	public void parsesTheHeaderAndReturnsTheData() {
		String data = mrcp.Parse("MRCP/1.0 543257 200 IN-PROGRESS\r\nContent-Type: application/ssml\r\n"
				+ "Content-Length: 10\r\nContent-Length: 20\r\nKill-On-Barge-In: true\r\nVoice-gender:male\r\n"
				+ "Voice-category:child\r\nVoice-variant:2\r\nVendor-Specific-Parameters:umb\r\n\r\n<speak/>");

		// The data starts at the blank line that ends the header, blank line included; of two
		// Content-Length lines, the first one, 10, is kept.
		assertEquals("\r\n\r\n<speak/>", data);
		assertEquals("1.0", mrcp.getVersion());
		assertEquals("543257", mrcp.getSynSessId());
		assertEquals("application/ssml", mrcp.getContentType());
		assertEquals(10, mrcp.getContentLength());
		assertEquals("true", mrcp.getKillOnBargeIn());
		assertEquals("male", mrcp.getVoiceGender());
		assertEquals("child", mrcp.getVoiceCategory());
		assertEquals("2", mrcp.getVoiceVariant());
		assertEquals("umb", mrcp.getVendorParameters());
	}

	@Test
	public void rejectsANonNumericStatusAndTakesContentWithoutHeaderAsData() {
		// COMPLETE stands where the numeric status should be, so Parse throws, yet the session id
		// 7 is already stored. Text without an MRCP start line comes back whole.
		assertThrows(NumberFormatException.class, () -> mrcp.Parse("MRCP/1.0 7 COMPLETE\r\n\r\n"));
		assertEquals("7", mrcp.getSynSessId());
		assertEquals("<Data/>\r\n", mrcp.Parse("<Data/>\r\n"));
	}

	@Test
	public void readsTheSpeakStatusWithSpeechMarkerWinning() {
		mrcp.Parse("SPEAK-COMPLETE 11 COMPLETE\r\n\r\n");
		assertEquals("11", mrcp.getSynSessId());
		assertEquals(MRCP.SpeakStatus.COMPLETE, mrcp.getSpeakStatus());

		// When both lines appear, the SPEECH-MARKER line decides: session 13, status IN_PROGRESS.
		mrcp.Parse("SPEAK-COMPLETE 12 COMPLETE\r\nSPEECH-MARKER 13 IN-PROGRESS\r\n\r\n");
		assertEquals("13", mrcp.getSynSessId());
		assertEquals(MRCP.SpeakStatus.IN_PROGRESS, mrcp.getSpeakStatus());
	}

	@Test
	public void writesTheSpeechTextToTheLogFile() throws Exception {
		File log = new File("log");
		File coded = new File(log, "outputData.coded");
		log.mkdir();
		try {
			// The sections are split at blank lines: the one after media is the XML, and the text
			// sections after it are joined, so "Hello" and " world" give "Hello world".
			mrcp.ParseData("MRCP/1.0 1 200 COMPLETE\r\n\r\nmedia\r\n\r\n<xml/>\r\n\r\nHello\r\n\r\n world", false);
			assertEquals("<xml/>", mrcp.getData());
			assertEquals("Hello world", new String(Files.readAllBytes(coded.toPath())));

			mrcp.ParseData("\r\n\r\nmedia\r\n\r\n<xml/>\r\n\r\n!", true);
			assertEquals("Hello world!", new String(Files.readAllBytes(coded.toPath())));

			mrcp.ParseData("\r\n\r\nmedia\r\n\r\n<xml/>\r\n\r\nBye", false);
			assertEquals("Bye", new String(Files.readAllBytes(coded.toPath())));
		} finally {
			// The file goes first, because a directory is deleted only when it is empty.
			coded.delete();
			log.delete();
		}
		// A message with no data sections must throw an Error, not an Exception.
		assertThrows(Error.class, () -> mrcp.ParseData("MRCP/1.0 1 200 COMPLETE\r\n\r\n", false));
	}
}
