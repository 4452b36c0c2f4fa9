/*
 * Builds RTSP request texts that carry MRCP messages for a synthesizer resource. They are a SETUP
 * with an SDP body, an ANNOUNCE wrapping a SPEAK message, a TEARDOWN template with "(n)" markers,
 * GET-PARAMS and SET-PARAMS, and two ANNOUNCE variants whose XML body is generated from an
 * argument. Each instance method builds a new string from literals and returns it. XMLHeader is
 * the only state any method reads, so calls can come in any order. Apart from TearDown's markers
 * and the Content-Length that TTSControl and APStatus compute, every header value is a literal,
 * and most methods return the text of the public constant with the matching name, some with a body
 * appended.
 */
package org.sylaza.android.mrcp;

import java.nio.charset.StandardCharsets;

public class MrcpRequest {

	public final static String LINE_END = "\r\n";
	/**
	 * HEADER_END ends the last header line and adds the empty line that separates headers from a
	 * body, so any text concatenated after it is read as the body.
	 */
	public final static String HEADER_END = "\r\n\r\n";
	
	/**
	 * The speech body that Announce appends after the SPEAK headers: one paragraph holding an
	 * empty element. It is static and not final, so an assignment to it changes what every later
	 * Announce call returns.
	 */
	public static String XMLHeader = 	"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"+LINE_END+
			 							"<speak>"+LINE_END+
			 							"<paragraph>"+LINE_END+
			 							"<empty>"+LINE_END+
			 							"</paragraph>"+LINE_END+
			 							"</speak>"+HEADER_END;
	
	public String SetUp()
	{
		// Content-Length is a literal and is not counted from the body, so it has to be updated by
		// hand whenever the SDP lines change: it counts every byte after the empty line.
		String RtspSetup = "SETUP rtsp://172.16.25.31:10000/synthesizer RTSP/1.0"+LINE_END+
							"CSeq: 10000001"+LINE_END+
							"Transport: RTP/AVP;unicast;destination=192.168.1.2;client_port=45000-4500;mode=play"+LINE_END+
							"Content-Type: application/sdp"+LINE_END+
							"Content-Length: 178  "+LINE_END+
							"Event: rtsp_setup "+LINE_END+
							LINE_END+
							"v=0"+LINE_END+
							"o=usr 1371235074182 1371235074182 IN IP4 192.168.1.2"+LINE_END+
							"s=SIPINA Mrcp Client"+LINE_END+
							"p=+1-555-0100-1234"+LINE_END+
							"c=IN IP4 192.168.1.2"+LINE_END+
							"t=0 0"+LINE_END+
							"m=audio 45000 RTP/AVP 0"+LINE_END+
							"a=rtpmap:0 pcm/8000"+HEADER_END;
		
		return RtspSetup;
	}
    
    /**
     * Holds the same text that SetUp() builds, so an edit to one must be copied to the other for
     * the two to stay equal.
     */
    public final static String setup_rtsp_hdr = 	"SETUP rtsp://172.16.25.31:10000/synthesizer RTSP/1.0"+LINE_END+
													"CSeq: 10000001"+LINE_END+
													"Transport: RTP/AVP;unicast;destination=192.168.1.2;client_port=45000-4500;mode=play"+LINE_END+
													"Content-Type: application/sdp"+LINE_END+
													"Content-Length: 178  "+LINE_END+
													"Event: rtsp_setup "+LINE_END+
													LINE_END+
													"v=0"+LINE_END+
													"o=usr 1371235074182 1371235074182 IN IP4 192.168.1.2"+LINE_END+
													"s=SIPINA Mrcp Client"+LINE_END+
													"p=+1-555-0100-1234"+LINE_END+
													"c=IN IP4 192.168.1.2"+LINE_END+
													"t=0 0"+LINE_END+
													"m=audio 45000 RTP/AVP 0"+LINE_END+
													"a=rtpmap:0 pcm/8000"+HEADER_END;
    
    /**
     * The RTSP body is an MRCP SPEAK message whose own headers end with HEADER_END, so the speech
     * content must follow directly, as Announce does with XMLHeader.
     */
    public final static String announce_rtsp_hdr = 	"ANNOUNCE rtsp://172.16.25.31:10000/synthesizer  RTSP/1.0"+LINE_END+
													"CSeq: 10000001"+LINE_END+
													"Session: 1371235074792"+LINE_END+
													"Content-Type: application/mrcp"+LINE_END+
													"Content-Length: 204   "+LINE_END+
													"Event: rtsp_announce"+LINE_END+
													LINE_END+
													"SPEAK 10000001 MRCP/1.0"+LINE_END+
													"Kill-On-Barge-In: false"+LINE_END+
													"Content-Type: application/sdp"+LINE_END+
													"Content-Length: 100"+HEADER_END;
    
    /**
     * A header-only ANNOUNCE whose Event value selects the TTS controller; TTSControl starts from
     * the same text and rewrites the literal 169 to the real body length.
     */
    public final static String announce_ttscontroller = "ANNOUNCE rtsp://172.16.25.31:10000/synthesizer  RTSP/1.0"+LINE_END+
													"CSeq: 10000001"+LINE_END+
													"Session: 1371235074792"+LINE_END+
													"Content-Type: application/mrcp"+LINE_END+
													"Content-Length: 169   "+LINE_END+
													"Event: rtsp_ttscontroller"+HEADER_END;
    
    /**
     * Differs from announce_ttscontroller only in its Event value; APStatus builds the same header
     * and rewrites the length.
     */
    public final static String announce_audioplayer = "ANNOUNCE rtsp://172.16.25.31:10000/synthesizer  RTSP/1.0"+LINE_END+
													"CSeq: 10000001"+LINE_END+
													"Session: 1371235074792"+LINE_END+
													"Content-Type: application/mrcp"+LINE_END+
													"Content-Length: 169   "+LINE_END+
													"Event: rtsp_audioplayer"+HEADER_END;
    
    public String Announce()
    {
    	// Both Content-Length values here, the outer 204 and the inner SPEAK 100, are literals and
    	// do not follow the size of the XMLHeader appended below.
    	String AnnounceRTSP = "ANNOUNCE rtsp://172.16.25.31:10000/synthesizer  RTSP/1.0"+LINE_END+
    					"CSeq: 10000001"+LINE_END+
    					"Session: 1371235074792"+LINE_END+
    					"Content-Type: application/mrcp"+LINE_END+
    					"Content-Length: 204   "+LINE_END+
    					"Event: rtsp_announce"+LINE_END+
    					LINE_END+
    					"SPEAK 10000001 MRCP/1.0"+LINE_END+
    					"Kill-On-Barge-In: false"+LINE_END+
    					"Content-Type: application/sdp"+LINE_END+
    					"Content-Length: 100"+HEADER_END;

    	
    	// XMLHeader already ends with HEADER_END, so with this extra LINE_END the returned text
    	// ends in three CRLF pairs.
    	AnnounceRTSP = AnnounceRTSP + XMLHeader + LINE_END;
    		
    	return AnnounceRTSP;
    }
    
    /**
     * The markers sit in the host (1), port (2) and path (3) positions of the URL and in the CSeq
     * (4) and Session (5) values, the same layout as RTSP.Header.teardown_rtsp_hdr.
     */
    public final static String teardown_rtsp_hdr = 	"TEARDOWN rtsp://(1):(2)/(3) RTSP/1.0"+LINE_END+
														"CSeq: (4)"+LINE_END+
														"Session: (5)"+LINE_END+
														"Event: rtsp_teardown"+HEADER_END;
    
    public String TearDown()
    {
    	// Returned with the markers still in place; nothing in this method substitutes them.
    	String rtsp_TearDown = 	"TEARDOWN rtsp://(1):(2)/(3) RTSP/1.0"+LINE_END+
    							"CSeq: (4)"+LINE_END+
    							"Session: (5)"+LINE_END+
    							"Event: rtsp_teardown"+HEADER_END;

    	return rtsp_TearDown;
    }
    
    /**
     * An RTSP header, an empty line, then an MRCP GET-PARAMS message that lists voice headers with
     * empty values. The RTSP part has no Content-Length line, so the body length is not declared.
     */
    public final static String getparams_rtsp_hdr = "GET-PARAMS rtsp://172.16.25.31:10000/synthesizer RTSP/1.0"+LINE_END+
													"CSeq: 10000002"+LINE_END+
													"Session: 1"+LINE_END+
													"Event: rtsp_getparams"+LINE_END+
													LINE_END+
													 "GET-PARAMS 10000001 MRCP/1.0"+LINE_END+
													 "Voice-gender:"+LINE_END+
													 "Voice-category:"+LINE_END+
													 "Voice-variant:"+LINE_END+
													 "Vendor-Specific-Parameters:umb"+HEADER_END;
    
    public String GetParams()
    {
    	String rtsp_GetParams = "GET-PARAMS rtsp://172.16.25.31:10000/synthesizer RTSP/1.0"+LINE_END+
								"CSeq: 10000002"+LINE_END+
								"Session: 1"+LINE_END+
								"Event: rtsp_getparams"+LINE_END+
								LINE_END+
								 "GET-PARAMS 10000001 MRCP/1.0"+LINE_END+
								 "Voice-gender:"+LINE_END+
								 "Voice-category:"+LINE_END+
								 "Voice-variant:"+LINE_END+
								 "Vendor-Specific-Parameters:umb"+HEADER_END;
    	
    	
    	return rtsp_GetParams;
    }
    

    /**
     * Same layout as getparams_rtsp_hdr, but the MRCP message sets fixed voice values instead of
     * asking for them.
     */
    public final static String setparams_rtsp_hdr = "SET-PARAMS rtsp://172.16.25.31:10000/synthesizer RTSP/1.0"+LINE_END+
			"CSeq: 10000002"+LINE_END+
			"Session: 1"+LINE_END+
			"Event: rtsp_setparams"+LINE_END+
			LINE_END+
			 "SET-PARAMS 10000001 MRCP/1.0"+LINE_END+
			 "Voice-gender:female"+LINE_END+
			 "Voice-category:adult"+LINE_END+
			 "Voice-variant:3"+HEADER_END;

    
    /**
     * Params is appended after the MRCP headers' closing empty line, so it becomes the MRCP body.
     * A null Params appends the four characters "null" by Java string concatenation.
     */
    public String SetParams(String Params)
    {
    	String rtsp_SetParams = "SET-PARAMS rtsp://172.16.25.31:10000/synthesizer RTSP/1.0"+LINE_END+
    							"CSeq: 10000002"+LINE_END+
    							"Session: 1"+LINE_END+
    							"Event: rtsp_setparams"+LINE_END+
    							LINE_END+
    							 "SET-PARAMS 10000001 MRCP/1.0"+LINE_END+
    							 "Voice-gender:female"+LINE_END+
    							 "Voice-category:adult"+LINE_END+
    							 "Voice-variant:3"+HEADER_END;
    			

    		rtsp_SetParams = rtsp_SetParams + Params;
    		

    	return rtsp_SetParams;
    }
    
    /**
     * The action is inserted as given between the double quotes of the command attribute of a TTS
     * element, and the header's Content-Length is rewritten to match the resulting body.
     */
    public String TTSControl(String action)
    {
    	String rtsp_TTSControl = "ANNOUNCE rtsp://172.16.25.31:10000/synthesizer  RTSP/1.0"+LINE_END+
				"CSeq: 10000001"+LINE_END+
				"Session: 1371235074792"+LINE_END+
				"Content-Type: application/mrcp"+LINE_END+
				"Content-Length: 169   "+LINE_END+
				"Event: rtsp_ttscontroller"+LINE_END+
				LINE_END;
    	
    	// The XML body uses "\n" line ends rather than CRLF, so each line end counts as one byte
    	// toward Content-Length.
    	String val =  "<Data>"+"\n"+
    				"\t<Module>"+"\n";
    				
    	val = val+ "\t\t<TTS name=\"Controller\" command=\""+action+"\" />"+"\n";
    	val = val+ "\t</Module>"+"\n";
    	val = val+ "</Data>" + "\n";
    	
    	
    	// The header's Content-Length counts this body, whose length varies with the action.
    	rtsp_TTSControl = rtsp_TTSControl.replace("Content-Length: 169", "Content-Length: " + val.getBytes(StandardCharsets.UTF_8).length) + val;
    	
    	// For action "stop" the body is 79 bytes, 75 fixed plus the 4 bytes of the action, so the
    	// header line reads "Content-Length: 79" followed by the three spaces the replace leaves
    	// untouched.
    	return rtsp_TTSControl;
    }
    
    public String APStatus(String status)
    {
    	String rtsp_APStatus = "ANNOUNCE rtsp://172.16.25.31:10000/synthesizer  RTSP/1.0"+LINE_END+
								     "CSeq: 10000001"+LINE_END+
								     "Session: 1371235074792"+LINE_END+
								     "Content-Type: application/mrcp"+LINE_END+
								     "Content-Length: 169   "+LINE_END+
								     "Event: rtsp_audioplayer"+LINE_END+
								     LINE_END;
    	
    	// Same body layout as TTSControl, with an AUDIO_PLAYER element carrying status instead of
    	// a TTS command.
    	String val =  "<Data>"+"\n"+
						"\t<Module>"+"\n";
    				
    	val = val+ "\t\t<AUDIO_PLAYER name=\"Status\" status=\""+status+"\" />"+"\n";
    	val = val+ "\t</Module>"+"\n";
    	val = val+ "</Data>" + "\n";
    			  
    			    	
    	// The length counts UTF-8 bytes, not characters. With status "play" the body is 83 bytes,
    	// 79 fixed plus 4, and a status with "é" would add 2 bytes for that one character.
    	rtsp_APStatus = rtsp_APStatus.replace("Content-Length: 169", "Content-Length: " + val.getBytes(StandardCharsets.UTF_8).length) + val;

    	
    	return rtsp_APStatus;
    }
    
}
