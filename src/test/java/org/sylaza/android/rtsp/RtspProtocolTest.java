/*
 * Feeds hand-written messages to RtspProtocol and reads back the header fields it keeps. It also
 * checks that Parse hands the text after the RTSP header to the MrcpProtocol given to its
 * constructor, and that sequence counters advance per resource type.
 */
package org.sylaza.android.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.sylaza.android.mrcp.MrcpProtocol;
import org.sylaza.android.mrcp.MrcpRequest;

public class RtspProtocolTest {

	private final MrcpProtocol mrcp = new MrcpProtocol();
	private final RtspProtocol rtsp = new RtspProtocol(mrcp);

	@Test
	public void parsesAStatusLineAndHandsTheBodyToMrcp() {
		// The message has two CSeq headers, and 42, the first, is expected. Each Transport range
		// gives its first port: 5000 and 6000.
		String body = rtsp.Parse("RTSP/1.0 404\r\nCSeq: 42\r\nCSeq: 43\r\nSession: 77\r\n"
				+ "Transport: RTP/AVP;unicast;client_port=5000-5001;server_port=6000-6001\r\n"
				+ "Content-Type: application/mrcp\r\nContent-Length: 30\r\nEvent: rtsp_setparams\r\n\r\n"
				+ "MRCP/1.0 77 200 COMPLETE\r\nVoice-gender:male\r\n\r\n<Data/>");

		assertEquals("1.0", rtsp.getVersion());
		assertEquals(404, rtsp.getRtspStatus());
		assertEquals(42, rtsp.getSynCseq());
		assertEquals("77", rtsp.getSynSessId());
		assertEquals("5000", rtsp.getClientSynRtpPort());
		assertEquals("6000", rtsp.getServerSynRtpPort());
		assertEquals("application/mrcp", rtsp.getContentType());
		assertEquals(30, rtsp.getContentLength());
		assertEquals("male", mrcp.getVoiceGender());
		// The returned text is expected to start at the line end after the last MRCP header, with
		// both CRLFs kept.
		assertEquals("\r\n\r\n<Data/>", body);
		// Text with no RTSP header is expected back unchanged.
		assertEquals("ok", rtsp.Parse("ok"));
	}

	@Test
	public void parsesARequestLineAndKeepsOldValuesForNonNumbers() {
		rtsp.Parse(new MrcpRequest().SetUp());
		assertEquals("1.0", rtsp.getVersion());
		assertEquals(200, rtsp.getRtspStatus());
		assertEquals("192.168.1.2", rtsp.getServerIp());
		assertEquals("45000", rtsp.getClientSynRtpPort());
		assertEquals(178, rtsp.getContentLength());

		rtsp.ParseData("RTSP/1.0 404\r\nCSeq: 42\r\n\r\n", true);
		// Status, CSeq and Content-Length are not numbers here, so the values from before are
		// expected to stay: 404 and 42 from the previous line, and 178 from the SETUP. Session, a
		// string, still becomes "5".
		rtsp.ParseData("RTSP/1.0 OK\r\nCSeq: x\r\nContent-Length: y\r\nSession: 5\r\n\r\nMRCP/1.0 5 COMPLETE", true);
		assertEquals(404, rtsp.getRtspStatus());
		assertEquals(42, rtsp.getSynCseq());
		assertEquals(178, rtsp.getContentLength());
		assertEquals("5", rtsp.getSynSessId());
	}

	@Test
	public void parseDataReadsTheHeaderOnly() {
		rtsp.ParseData("RTSP/1.0 200\r\nSession: 9\r\n\r\nMRCP/1.0 9 200 COMPLETE\r\nVoice-gender:male\r\n\r\n", false);
		assertEquals("9", rtsp.getSynSessId());
		// With false the MRCP part is not passed on, so mrcp keeps its defaults: female and a null
		// session id.
		assertEquals("female", mrcp.getVoiceGender());
		assertEquals(null, mrcp.getSynSessId());
	}

	@Test
	public void countsSequencesByResourceType() {
		rtsp.setResourceType(RtspProtocol.MEDIA_SYNTHESIZER);
		rtsp.seqIncr();
		rtsp.setResourceType(RTSP.MediaResource.MEDIA_RECOGNIZER);
		rtsp.seqIncr();
		rtsp.seqIncr();
		// Both counters start at 10000001, and seqIncr bumps only the counter of the current type:
		// synthesizer once gives 10000002, recognizer twice gives 10000003.
		assertEquals(10000002, rtsp.getSynCseq());
		assertEquals(10000003, rtsp.getRecCseq());

		assertEquals("10", RtspProtocol.increment("9"));
		assertThrows(NumberFormatException.class, () -> RtspProtocol.increment("nine"));
	}
}
