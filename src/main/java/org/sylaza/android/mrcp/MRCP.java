/*
 * Holds the constants used to build and read MRCP and SDP text messages: terminators, packet ids,
 * a default speak body, status strings, header keywords, resource names, numbered slot markers and
 * templates that use those markers. MrcpProtocol keeps a map keyed by the same names as
 * KeyWords.KeyWordsList and clears each list as it walks KeyWordsList. It rewrites each keyword
 * followed by one of KeyWordPunctuations as the keyword plus a space, so "v=0" becomes "v 0" and
 * "MRCP/1.0" becomes "MRCP 1.0" before lines are split on spaces.
 */
package org.sylaza.android.mrcp;

/** Constants used in the library. */
public interface MRCP {
  //
  // GENERAL
  //
  public final static String FRAME_NAME = "Mrcp";

  /**
   * Lines end in CR LF; the parser gives this string to StringTokenizer as a set of delimiters, so
   * CR and LF each split on their own and empty lines are skipped.
   */
  public final static String LINE_END = "\r\n";
  /**
   * Two line ends in a row form the blank line that ends a header. Parse stops the header at the
   * first occurrence, while ParseData splits on every occurrence with String.split, where CR and
   * LF match literally.
   */
  public final static String HEADER_END = LINE_END + LINE_END;

  /**
   * MRCP packet id.
   */
  public interface Packet {
    /**
     * General packet type.
     */
    public final static int GENERAL = 1;
    /**
     * Speak packet type.
     */
    public final static int SPEAK = 2;
    /**
     * Mrcp data packet type.
     */
    public final static int MRCP = 3;
    /**
     * Xml data packet type.
     */
    public final static int XML = 4;
    
    /**
     * Packet ids run from 1 to 6 with no gaps or repeats; a new type needs a fresh number to stay
     * distinct.
     */
    public final static int SPEECH_MARKER = 5;
    
    public final static int SPEAK_COMPLETE = 6;
  }
  
  /**
   * MRCP default data.
   */
  public interface Data {
    //
    // HEADER DATA
    //
    /**
     * No client data.
     */
    public final static String NODATA = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" 
		                	 + LINE_END
		                	 + "<speak>" 
		                	 + LINE_END
		                	 + "<paragraph>" 
		                	 + LINE_END
		                	 + "\t\t" 
		                	 + "<sentence>"
		                	 + "NoMrcpData"
		                	 + "</sentence>"
		                	 + LINE_END
		                	 + "</paragraph>" 
		                	 + LINE_END
		                	 + "</speak>"
		                	 + HEADER_END;
  }
  
  /**
   * MrcpProtocol stores the speak state as a plain String, taken from the second token after
   * SPEAK-COMPLETE or SPEECH-MARKER on a parsed line, and does not check it against these values.
   */
  public interface SpeakStatus {
	  /**
	   * In Progress
	   */
	  public final static String IN_PROGRESS = "IN-PROGRESS";
	  /**
	   * Complete
	   */
	  public final static String COMPLETE = "COMPLETE";
  }
  
  /**
   * Status.
   */
  public interface Status {
    /**
     * Close session message.
     */
    public final static String CLOSE_SESSION = "<CloseSession>";
    /**
     * Close socket message.
     */
    public final static String CLOSE_SOCKET = "<CloseSocket>";
  }
 
  /**
   *  XML Speak
   */
  public interface XMLKeyWords {
    /**
     * XML keyword.
     */
    public final static String XML = "<?xml";
    /**
     * SPEAK keyword.
     */
    public final static String SPEAK = "<speak>";
    /**
     * SENTENCE keyword.
     */
    public final static String SENTENCE = "<sentence>";
  }
  
  /**
   * MRCP KeyWords
   */
  public interface KeyWords {
    //
    // SPEAK METHODS
    //
    /**
     * SPEAK KeyWord
     */
    public final static String SPEAK = "SPEAK";
    /**
     * Kill On Barge-In KeyWord
     */
    public final static String KILLONBARGEIN = "Kill-On-Barge-In";
    /**
     * Voice Gender KeyWord
     */
    public final static String VOICEGENDER = "Voice-gender";
    /**
     * Voice category KeyWord
     */
    public final static String VOICECATEGORY = "Voice-category";
    /**
     * Prosody Volume KeyWord
     */
    public final static String PROSODYVOLUME = "Prosody-volume";
    
    /**
     * After the colon is turned into a space, the first token after this name replaces ContentType
     * as given, overwriting its default application/sdp.
     */
    public final static String CONTENTTYPE = "Content-Type";
    
    /**
     * The first value goes through Integer.parseInt, so a value such as 12a throws
     * NumberFormatException out of the parse; a header with no value leaves the earlier length
     * unchanged.
     */
    public final static String CONTENTLENGTH = "Content-Length";
    /**
     * Speak Complete KeyWord
     */
    public final static String SPEAKCOMPLETE = "SPEAK-COMPLETE";
    /**
     * Speech Marker KeyWord
     */
    public final static String SPEECHMARKER = "SPEECH-MARKER";
    
    /**
     * This differs from SPEECHMARKER only in letter case, and map lookups are case sensitive, so
     * the two collect separate lists; the session id and status are read only from the
     * SPEECH-MARKER list.
     */
    public final static String SPEECHMARKERNAME = "Speech-Marker";
    
    /**
     * Set parameters KeyWord
     */
    public final static String SETPARAMS = "SET-PARAMS";
    /**
     * Get parameters KeyWord
     */
    public final static String GETPARAMS = "GET-PARAMS";
    /**
     * Voice variant KeyWord
     */
    public final static String VOICEVARIANT = "Voice-variant";
    
    /**
     * The first token after this keyword replaces VendorParameters. Semicolons become spaces and
     * values are cut at spaces, so only the first word of a longer value is kept.
     */
    public final static String VENDORSPECIFICPARAMETERS = "Vendor-Specific-Parameters";
    
    //
    // SPEAK COMMANDS
    //
    /**
     * MRCP KeyWord
     */
    public final static String MRCP = "MRCP";
    /**
     * Close MRCPSession.
     */
    public final static String CLOSE_MRCP_SESSION = "<CloseMRCPSession>";
    //
    // SDP
    //
    /**
     * SDP ATTRIBUTE.
     */
    public final static String a = "a";
    /**
     * SDP MEDIA.
     */
    public final static String m = "m";
    /**
     * SDP PHONE.
     */
    public final static String p = "p";
    /**
     * SDP CONNECTION.
     */
    public final static String c = "c";
    /**
     * SDP VERSION.
     */
    public final static String v = "v";
    /**
     * SDP ORIGIN.
     */
    public final static String o = "o";
    /**
     * SDP SESSION.
     */
    public final static String s = "s";
    /**
     * SDP TIME.
     */
    public final static String t = "t";
    /**
     * RTPMap.
     */
    public final static String RTPMAP = "rtpmap";
    /**
     * FMTP.
     */
    public final static String FMTP = "fmtp";
    /**
     * Key words.
     */
    public final static String[] KeyWordsList = new String[] {v,
                                                              o,
                                                              s,
                                                              p,
                                                              c,
                                                              t,
							      m,
							      a,
							      RTPMAP, 
							      FMTP,
							      KeyWords.SPEAK,
							      KeyWords.MRCP,
							      KeyWords.KILLONBARGEIN, 
							      VOICEGENDER,
							      VOICECATEGORY,
							      PROSODYVOLUME,
							      CONTENTTYPE,
							      CONTENTLENGTH,
							      SPEAKCOMPLETE,
							      SPEECHMARKER,
							      SPEECHMARKERNAME,
							      VOICEVARIANT,
							      VENDORSPECIFICPARAMETERS,
							      GETPARAMS,
							      SETPARAMS};
    /**
     * Key word punctuations.
     */
    public final static String[] KeyWordPunctuations = new String[] {":", "=", "/"};
  }
  
  /**
   * MRCP media resource.
   */
  public interface MediaResource {
    /**
     * None of these names is in KeyWordsList, so on a parsed line they end up only inside values
     * stored under the keyword before them.
     */
    public final static String MEDIA_SYNTHESIZER = "synthesizer";
    public final static String MEDIA_PLAY = "play";
    public final static String MEDIA_RECORD = "record";
    public final static String MEDIA_RECOGNIZER = "recognizer";
  }
  
  /**
   * MRCP Markers.
   */
  public interface Markers {
  	/**
  	 * Markers
  	 */
  	public final static String MARKER_1  = "(1)";
  	/**
  	 * The parentheses keep "(1)" from matching inside "(10)", "(11)" or "(12)", so a search for
  	 * one slot never hits another.
  	 */
  	public final static String MARKER_2  = "(2)";
  	public final static String MARKER_3  = "(3)";
  	public final static String MARKER_4  = "(4)";
  	public final static String MARKER_5  = "(5)";
  	/**
  	 * Slot (6) stands for the sentence text in XMLHeader, the phone on the SDP p= line, and the
  	 * vendor line in GET-PARAMS, so a number means something only within its own template.
  	 */
  	public final static String MARKER_6  = "(6)";
  	public final static String MARKER_7  = "(7)";
  	public final static String MARKER_8  = "(8)";
  	public final static String MARKER_9  = "(9)";
  	/**
  	 * In setup_mrcp_hdr, (10) to (12) fill "a=rtpmap:(10) (11)/(12)"; with the parser's defaults
  	 * of 0, pcmu and 8000, that line reads a=rtpmap:0 pcmu/8000.
  	 */
  	public final static String MARKER_10 = "(10)";
  	public final static String MARKER_11 = "(11)";
  	public final static String MARKER_12 = "(12)";
  	public final static String MARKER_13 = "(13)";
  	public final static String MARKER_14 = "(14)";
  }

  /**
   * MRCP headers.
   */
  public interface Header {
    
    /**
     * SETUP message.
     */
    public final static String setup_mrcp_hdr = "v=0\r\n" + 
    						"o=(1) (2) (3) IN IP4 (4)\r\n" + 
    						"s=(5)\r\n" + 
    						"p=(6)\r\n" + 
    						"c=IN IP4 (7)\r\n" +
    						"t=0 0\r\n" + 
    						"m=audio (8) RTP/AVP (9)\r\n" + 
    						"a=rtpmap:(10) (11)/(12)\r\n" + LINE_END;
    
    /**
     * SPEAK message.
     */
    public final static String announce_mrcp_hdr = "SPEAK (1) MRCP/(2)\r\n" +
			                                       "Kill-On-Barge-In: (3)\r\n" +
			                                       "Content-Type: (4)\r\n" +
			                                       "Content-Length: (5)\r\n" +
			                                       LINE_END;
    
    /**
     * XML Header.
     */
    public final static String XMLHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" 
				                	 + LINE_END
				                	 + "<speak>" 
				                	 + LINE_END
				                	 + "<paragraph>" 
				                	 + LINE_END
				                	 + MRCP.Markers.MARKER_6
				                	 + LINE_END
				                	 + "</paragraph>" 
				                	 + LINE_END
				                	 + "</speak>"
				                	 + HEADER_END;
    
    /**
     * GET PARAMS message.
     */
    public final static String getparams_mrcp_hdr = "GET-PARAMS (1) MRCP/(2)\r\n" +
                                                    "Voice-gender:(3)\r\n" +
	                                            "Voice-category:(4)\r\n" +
	                                            "Voice-variant:(5)\r\n" +
	                                            "Vendor-Specific-Parameters:(6)\r\n" +
                                                    LINE_END;
    
    /**
     * SET PARAMS message.
     */
    public final static String setparams_mrcp_hdr = "SET-PARAMS (1) MRCP/(2)\r\n" +
                                                    "Voice-gender:(3)\r\n" +
	                                            "Voice-category:(4)\r\n" +
	                                            "Voice-variant:(5)\r\n"+
                                                    LINE_END;
    
  }
}
