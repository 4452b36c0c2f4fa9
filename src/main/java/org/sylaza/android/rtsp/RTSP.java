/*
 * Shared RTSP vocabulary for building and parsing messages. Header holds request and response
 * templates whose varying parts are "(n)" tokens from Markers. KeyWords lists the header names and
 * parameters that RtspProtocol recognises, plus the punctuation stripped after them before a
 * header is split into tokens. MediaResource names the resource paths, and Packet gives small
 * integer codes for message kinds. Every member is a constant.
 */
package org.sylaza.android.rtsp;

public interface RTSP {
	
	public static final String FRAME_NAME = "Rtsp";
	
	/**
	 * Distinct integer codes, 1 through 4, for the message kinds named; they are plain ints, so
	 * nothing stops other values from being used.
	 */
	interface Packet
	{
		public static final int SETUP = 1;
		public static final int ANNOUNCE = 2;
		public static final int TEARDOWN =3;
		public static final int RTSP= 4;
	}
	
	public static final String LINE_END = "\r\n";
	public static final String HEADER_END = "\r\n\r\n";
	public static final String PING ="PING";
	
	/**
	 * Placeholder tokens written into the Header templates where per-message values go. Each is
	 * its number in parentheses, so "(1)" is also a prefix of "(10)" through "(14)", which matters
	 * to any plain text replacement that handles lower numbers first.
	 */
	public interface Markers {
		public static final String MARKER_1 = "(1)";
		public static final String MARKER_2 = "(2)";
		public static final String MARKER_3 = "(3)";
		public static final String MARKER_4 = "(4)";
		public static final String MARKER_5 = "(5)";
		public static final String MARKER_6 = "(6)";
		public static final String MARKER_7 = "(7)";
		public static final String MARKER_8 = "(8)";
		public static final String MARKER_9 = "(9)";
		public static final String MARKER_10 = "(10)";
		public static final String MARKER_11 = "(11)";
		public static final String MARKER_12 = "(12)";
		public static final String MARKER_13 = "(13)";
		public static final String MARKER_14 = "(14)";
	}
	
	/**
	 * Resource names that can appear as the last URL segment, where Header templates put MARKER_3.
	 */
	public interface MediaResource {
		public static final String MEDIA_SYNTHESIZER = "synthesizer";
		public static final String MEDIA_RECOGNIZER = "recognizer";
		public static final String MEDIA_RECORD = "record";
		public static final String MEDIA_PLAY = "play";

	}
	
	/**
	 * Templates in which every host, port, resource, CSeq, session and length value is a marker,
	 * so one template serves any server and session once the markers are filled.
	 */
	interface Header {
		
	    /**
	     * A response status line: MARKER_1 follows "RTSP/" as the version, MARKER_2 is the status
	     * code and MARKER_3 the CSeq.
	     */
	    public final static String 	confirmation_rtsp_hdr =  "RTSP/"+Markers.MARKER_1 +" "+ Markers.MARKER_2+LINE_END
														 + "CSeq: "+ Markers.MARKER_3+LINE_END
														 + "Event: rtsp_confirmation"+HEADER_END;
	    /**
	     * Ends with a single empty line after the last header, like HEADER_END; the SDP body goes
	     * after it, and MARKER_8 must hold its byte length.
	     */
	    public final static String setup_rtsp_hdr = "SETUP rtsp://"+Markers.MARKER_1+
														":"+Markers.MARKER_2+"/"+Markers.MARKER_3+" RTSP/1.0"+LINE_END
														+"CSeq: "+Markers.MARKER_4+LINE_END
														+"Transport: RTP/AVP;unicast;destination="+Markers.MARKER_5+";client_port="+Markers.MARKER_6+";mode="+Markers.MARKER_7+LINE_END
														+"Content-Type: application/sdp"+LINE_END
														+"Content-Length: "+Markers.MARKER_8+"  "+LINE_END
														+"Event: rtsp_setup "+LINE_END
														+LINE_END;
 
	    /**
	     * Like the other templates without Content-Length, this one declares no body; MARKER_4 is
	     * the CSeq and MARKER_5 the session id.
	     */
	    public final static String getparams_rtsp_hdr = "GET-PARAMS rtsp://"+Markers.MARKER_1+":"+Markers.MARKER_2+"/"+Markers.MARKER_3+" RTSP/1.0"+LINE_END+
														"CSeq: "+Markers.MARKER_4+LINE_END+
														"Session: "+Markers.MARKER_5+LINE_END+
														"Event: rtsp_getparams"+HEADER_END;
	    
	    public final static String setparams_rtsp_hdr = "SET-PARAMS rtsp://"+Markers.MARKER_1+":"+Markers.MARKER_2+"/"+Markers.MARKER_3+" RTSP/1.0"+LINE_END+
														"CSeq: "+Markers.MARKER_4+LINE_END+
														"Session: "+Markers.MARKER_5+LINE_END+
														"Event: rtsp_setparams"+HEADER_END;
	    
	    public final static String getaudio_rtsp_hdr = "GET-AUDIO rtsp://"+Markers.MARKER_1+":"+Markers.MARKER_2+"/"+Markers.MARKER_3+" RTSP/1.0"+LINE_END+
														"CSeq: "+Markers.MARKER_4+LINE_END+
														"Session: "+Markers.MARKER_5+LINE_END+
														"Event: rtsp_getaudio"+HEADER_END;
	    
	    public final static String rfid_rtsp_hdr = "RFID-TAG rtsp://"+Markers.MARKER_1+":"+Markers.MARKER_2+"/"+Markers.MARKER_3+" RTSP/1.0"+LINE_END+
														"CSeq: "+Markers.MARKER_4+LINE_END+
														"Session: "+Markers.MARKER_5+LINE_END+
														"Event: rtsp_rfid"+HEADER_END;
	    
		public final static String teardown_rtsp_hdr = 	"TEARDOWN rtsp://"+Markers.MARKER_1+":"+Markers.MARKER_2+"/"+Markers.MARKER_3+" RTSP/1.0"+LINE_END+
														"CSeq: "+Markers.MARKER_4+LINE_END+
														"Session: "+Markers.MARKER_5+LINE_END+
														"Event: rtsp_teardown"+HEADER_END;
		
		/**
		 * The only template besides SETUP that declares a body, with MARKER_6 as its length; the
		 * two spaces before RTSP/1.0 are part of the request line.
		 */
		public final static String announce_rtsp_hdr = 	"ANNOUNCE rtsp://"+Markers.MARKER_1+":"+Markers.MARKER_2+"/"+Markers.MARKER_3+"  RTSP/1.0"+LINE_END+
		"CSeq: "+Markers.MARKER_4+LINE_END+
		"Session: "+Markers.MARKER_5+LINE_END+
		"Content-Type: application/mrcp"+LINE_END+
		"Content-Length: "+Markers.MARKER_6+"   "+LINE_END+
		"Event: rtsp_announce"+HEADER_END;
	}
	
	/**
	 * Names recognised by RtspProtocol when it parses a header. They are matched case-sensitively,
	 * so "seq" and "CSeq" are different keywords.
	 */
	interface KeyWords {
		
		public static final String ANNOUNCE = "ANNOUNCE";
		public static final String CLIENTPORT = "client_port";
	    public static final String CONTENTLENGTH = "Content-Length";
	    public static final String CONTENTTYPE = "Content-Type";
	    public static final String CSEQ = "CSeq";
	    public static final String DESTINATION = "destination";
	    public static final String EVENT = "Event";
	    public static final String GETPARAMS = "GET-PARAMS";
	    public static final String MODE = "mode";
	    public static final String RTPINFO = "RTP-Info";
	    public static final String RTPTIME = "rtptime";
	    public static final String RTSP = "RTSP";
	    public static final String SEQ = "seq";
	    public static final String SERVERPORT = "server_port";
	    public static final String SESSION = "Session";
	    public static final String SETPARAMS = "SET-PARAMS";
	    public static final String SETUP = "SETUP";
	    public static final String TEARDOWN = "TEARDOWN";
	    public static final String TRANSPORT = "Transport";
	    public static final String URL = "url";
		
	    /**
	     * RtspProtocol.parseHeader walks this list to clear each keyword's values and strip
	     * punctuation after it. A name added here is recognised as a keyword by parseLine only if
	     * it also has a list in RtspProtocol's map.
	     */
	    public String[] KeyWordsList = { 
	    		RTSP,
	    		CSEQ,
	    		TRANSPORT,
	    		SESSION,
	    		CONTENTLENGTH,
	    		CONTENTTYPE,
	    		SETUP,
	    		ANNOUNCE,
	    		TEARDOWN,
	    		DESTINATION,
	    		CLIENTPORT,
	    		MODE,
	    		SERVERPORT,
	    		RTPINFO,
	    		URL,
	    		SEQ,
	    		RTPTIME,	    		
	    		GETPARAMS,
	    		SETPARAMS,
	    		EVENT
	    };
	    
	    /**
	     * Characters removed when they directly follow a keyword, so "CSeq:" and "client_port="
	     * become the keyword plus a space; they are used inside a regular expression, so a
	     * punctuation mark with regex meaning would need escaping.
	     */
	    public String KeyWordPunctuations[] = {":",
	    									 "=",
	    									 "/"};

	}

	

}
