package org.sylaza.android.mrcp;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * MRCP protocol parser.
 */
public class MrcpProtocol {
	/**
	 * Parser hash map.
	 */
	private Map<String,ArrayList<String> > keyword_values = new HashMap<String,ArrayList<String> >();
	/**
	 * Mrcp data.
	 */
	private String Data = MRCP.Data.NODATA;
	//
	// SDP MESSAGE SETUP
	//
	/**
	 * User name.
	 */
	private String UserName = "mrcpuser";
	/**
	 * Client ip address.
	 */
	private String ClientIpAddr = null;
	/**
	 * Session subject name.
	 */
	private String SubjectName = "Sample Mrcp Client";
	/**
	 * Phone number.
	 */
	private String Phone = "+1-603-555-1212";
	/**
	 * RTP Synthesizer port.
	 */
	private String SynRtpPort = null;
	/**
	 * RTP Recognizer port.
	 */
	private String RecRtpPort = null;
	/**
	 * Media type.
	 */
	private String ResourceType = null;
	/**
	 * Audio encoding.
	 */
	private String AudioEncoding = "pcmu";
	//
	// MRCP
	//
	/**
	 * Version.
	 */
	private String Version = "1.0";
	/**
	 * Synthesizer sessionId.
	 */
	private String SynSessId = null;
	/**
	 * Recognizer sessionId.
	 */
	private String RecSessId = null;
	
	/**
	 * Overwritten only when a parsed header has a Content-Type value.
	 */
	private String ContentType = "application/sdp";
	
	/**
	 * Kept as text; parseLine stores the first value after Kill-On-Barge-In without checking it.
	 */
	private String KillOnBargeIn = "false";
	
	private String SpeechString = "unknown";
	
	/**
	 * Stays "unknown" until a SPEAK-COMPLETE or SPEECH-MARKER line carries two values, and it is
	 * not reset between headers.
	 */
	private String SpeakStatus = "unknown";
		
        /**
         * Voice Gender.
         */
        private String VoiceGender = "female";
		/**
         * Voice Category.
         */
        private String VoiceCategory = "adult";
		/**
         * Voice Variant.
         */
        private String VoiceVariant = "3";
		/**
         * Vendor Parameters.
         */
        private String VendorParameters = "siemens";
	/**
	 * Sequence number.
	 */
	private int RecCseq = 10000001;
	/**
	 * Sequence number.
	 */
	private int SynCseq = 10000001;
	/**
	 * MRCP status.
	 */
	private int MrcpStatus = 200;
	/**
	 * MRCP sequence.
	 */
	private int MrcpSequence = 0;
	//
	// MEDIA
	//
	/**
	 * Payload type.
	 */
	private int MediaPayloadType = 0;
	/**
	 * Content length.
	 */
	private int ContentLength = 0;
	/**
	 * Frequency.
	 */
	private int AudioFrequency = 8000;
	/**
	 * Coded data
	 */
	private String codedOutputData = "log/outputData.coded";
	/**
	 * Default constructor.
	 */
	public MrcpProtocol()
	{
	  //
	  // INIT THE MAP
	  //
	  keyword_values.put(MRCP.KeyWords.v,                   new ArrayList<String> ());
	  // parseLine calls size() on the lists of the keys it reads without a null check, so each of
	  // those keys must be put here. containsKey also means that only keys put here start
	  // collecting values.
	  keyword_values.put(MRCP.KeyWords.o,                   new ArrayList<String> ());
	  keyword_values.put(MRCP.KeyWords.s,                   new ArrayList<String> ());
	  keyword_values.put(MRCP.KeyWords.p,                   new ArrayList<String> ());
	  keyword_values.put(MRCP.KeyWords.c,                   new ArrayList<String> ());
	  keyword_values.put(MRCP.KeyWords.t,                   new ArrayList<String> ());
	  keyword_values.put(MRCP.KeyWords.m,                   new ArrayList<String> ());
	  keyword_values.put(MRCP.KeyWords.a,                   new ArrayList<String> ());
	  keyword_values.put(MRCP.KeyWords.RTPMAP,              new ArrayList<String> ());
	  keyword_values.put(MRCP.KeyWords.FMTP,                new ArrayList<String> ());
	  keyword_values.put(MRCP.KeyWords.SPEAK,               new ArrayList<String> ());
	  keyword_values.put(MRCP.KeyWords.MRCP,               new ArrayList<String> ());
	  keyword_values.put(MRCP.KeyWords.KILLONBARGEIN,       new ArrayList<String> ());
	  keyword_values.put(MRCP.KeyWords.VOICEGENDER,         new ArrayList<String> ());
	  keyword_values.put(MRCP.KeyWords.VOICECATEGORY,       new ArrayList<String> ());
	  keyword_values.put(MRCP.KeyWords.PROSODYVOLUME,       new ArrayList<String> ());
	  keyword_values.put(MRCP.KeyWords.CONTENTTYPE,         new ArrayList<String> ());
	  keyword_values.put(MRCP.KeyWords.CONTENTLENGTH,       new ArrayList<String> ());
	  keyword_values.put(MRCP.KeyWords.SPEAKCOMPLETE,       new ArrayList<String> ());
	  keyword_values.put(MRCP.KeyWords.SPEECHMARKER,        new ArrayList<String> ());
	  keyword_values.put(MRCP.KeyWords.SPEECHMARKERNAME,    new ArrayList<String> ());
          keyword_values.put(MRCP.KeyWords.VOICEVARIANT,        new ArrayList<String> ());
          keyword_values.put(MRCP.KeyWords.VENDORSPECIFICPARAMETERS, new ArrayList<String> ());
          keyword_values.put(MRCP.KeyWords.GETPARAMS,           new ArrayList<String> ());
          keyword_values.put(MRCP.KeyWords.SETPARAMS,           new ArrayList<String> ());
	}

	/**
	 * @return The user name.
	 */
	public String getUserName()
	{
	  return UserName;
	}

	/**
	 * @return the client ip address.
	 */
	public String getClientIpAddr()
	{
	  return ClientIpAddr;
	}

	/**
	 * @return The name of client subject.
	 */
	public String getSubjectName()
	{
	  return SubjectName;
	}

	/**
	 * @return The client phone number.
	 */
	public String getPhone()
	{
	  return Phone;
	}

	/**
	 * @return The synthesizer rtp port.
	 */
	public String getSynRtpPort()
	{
	  return SynRtpPort;
	}

	/**
	 * @return The recognizer rtp port.
	 */
	public String getRecRtpPort()
	{
	  return RecRtpPort;
	}

	/**
	 * @return The type of resource.
	 */
	public String getResourceType()
	{
	  return ResourceType;
	}

	/**
	 * @return The payload type.
	 */
	public int getMediaPayloadType()
	{
	  return MediaPayloadType;
	}

	/**
	 * @return The audio encoding.
	 */
	public String getAudioEncoding()
	{
	  return AudioEncoding;
	}

	/**
	 * @return The audio frequency.
	 */
	public int getAudioFrequency()
	{
	  return AudioFrequency;
	}

	/**
	 * @return The synthesizer session id.
	 */
	public String getSynSessId()
	{
	  return SynSessId;
	}

	/**
	 * @return The recognizer session id.
	 */
	public String getRecSessId()
	{
	  return RecSessId;
	}

	public String getContentType()
	{
	  return ContentType;
	}
	
	public int getContentLength()
	{
	  return ContentLength;
	}
	
	/**
	 * @return The recognizer sequence number.
	 */
	public int getRecCseq()
	{
	  return RecCseq;
	}

	/**
	 * @return The synthesizer sequence number.
	 */
	public int getSynCseq()
	{
	  return SynCseq;
	}

	/**
	 * @return The mrcp version number.
	 */
	public String getVersion()
	{
	  return Version;
	}
	
	public String getKillOnBargeIn()
	{
	  return KillOnBargeIn;
	}
	
	public String getSpeechString()
	{
	  return SpeechString;
	}
	
	public String getSpeakStatus()
	{
	  return SpeakStatus;
	}
	
	public String getData()
	{
	  return Data;
	}
	
	public String getVoiceGender()
	{
          return VoiceGender;
        }

	public String getVoiceCategory()
	{
          return VoiceCategory;
        }

	public String getVoiceVariant()
	{
          return VoiceVariant;
        }

	public String getVendorParameters()
	{
          return VendorParameters;
        }

	
	/**
	 * Set the user name.
	 * @param UserName The user name.
	 */
	public void setUserName(String UserName)
	{
	  this.UserName = UserName;
	}

	/**
	 * Set the ip address.
	 * @param ClientIpAddr The ip address of client.
	 */
	public void setClientIpAddr(String ClientIpAddr)
	{
	  this.ClientIpAddr = ClientIpAddr;
	}

	/**
	 * Set the subject name.
	 * @param SubjectName The subject name.
	 */
	public void setSubjectName(String SubjectName)
	{
	  this.SubjectName = SubjectName;
	}

	/**
	 * Set the phone number.
	 * @param Phone The phone number.
	 */
	public void setPhone(String Phone)
	{
	  this.Phone = Phone;
	}

	/**
	 * Set the synthesizer rtp port.
	 * @param SynRtpPort The synthesizer rtp port.
	 */
	public void setSynRtpPort(String SynRtpPort)
	{
	  this.SynRtpPort = SynRtpPort;
	}

	/**
	 * Set the recognizer rtp port.
	 * @param RecRtpPort The recognizer rtp port.
	 */
	public void setRecRtpPort(String RecRtpPort)
	{
	  this.RecRtpPort = RecRtpPort;
	}

	/**
	 * Set the type of resource.
	 * @param ResourceType The type of resource.
	 */
	public void setResourceType(String ResourceType)
	{
	  this.ResourceType = ResourceType;
	}

	/**
	 * Set the payload type.
	 * @param MediaPayloadType The payload type.
	 */
	public void setMediaPayloadType(int MediaPayloadType)
	{
	  this.MediaPayloadType = MediaPayloadType;
	}

	/**
	 * Set the audio encoding.
	 * @param AudioEncoding The audio encoding.
	 */
	public void setAudioEncoding(String AudioEncoding)
	{
	  this.AudioEncoding = AudioEncoding;
	}

	/**
	 * Set the audio frequency.
	 * @param AudioFrequency The audio frequency.
	 */
	public void setAudioFrequency(int AudioFrequency)
	{
	  this.AudioFrequency = AudioFrequency;
	}

	/**
	 * Set the synthesizer session id.
	 * @param SynSessId The synthesizer session id.
	 */
	public void setSynSessId(String SynSessId)
	{
	  this.SynSessId = SynSessId;
	}

	/**
	 * Set the recognizer session id.
	 * @param RecSessId The recognizer session id.
	 */
	public void setRecSessId(String RecSessId)
	{
	  this.RecSessId = RecSessId;
	}

	public void setContentType(String ContentType)
	{
	  this.ContentType = ContentType;
	}
	
	public void setContentLength(int ContentLength)
	{
	  this.ContentLength = ContentLength;
	}
	
	/**
	 * Set the recognizer sequence number.
	 * @param RecCseq The recognizer sequence number.
	 */
	public void setRecCseq(int RecCseq)
	{
	  this.RecCseq = RecCseq;
	}

	/**
	 * Set the synthesizer sequence number.
	 * @param SynCseq The synthesizer sequence number.
	 */
	public void setSynCseq(int SynCseq)
	{
	  this.SynCseq = SynCseq;
	}

	/**
	 * Set the mrcp version number.
	 * @param Version The mrcp version number.
	 */
	public void setVersion(String Version)
	{
	  this.Version = Version;
	}
	
	public void setKillOnBargeIn(String KillOnBargeIn)
	{
	  this.KillOnBargeIn = KillOnBargeIn;
	}
	
	public void setSpeechString(String SpeechString)
	{
	  this.SpeechString = SpeechString;
	}
	
	public void setSpeakStatus(String SpeakStatus)
	{
	  this.SpeakStatus = SpeakStatus;
	}
	
	
	public void setData(String Data)
	{
	  this.Data = Data;
	}
	
        public void setVoiceGender(String VoiceGender)
        {
          this.VoiceGender = VoiceGender;
        }

	public void setVoiceCategory(String VoiceCategory)
	{
          this.VoiceCategory = VoiceCategory;
        }

	public void setVoiceVariant(String VoiceVariant)
	{
          this.VoiceVariant = VoiceVariant;
        }

	public void setVendorParameters(String VendorParameters)
	{
          this.VendorParameters = VendorParameters;
        }
	
	/**
	 * NTP time stamp.
	 */
	public long NTPTimeStamp()
	{
	  return 0;
	}

	/**
	 * Parses XMl string and returns only the XML string.
	 * @param content Content to parse.
	 * @return The parsed XML data.
	 */
	public String Parse(String content)
	{
	  //
	  // CHECK HEADER
	  //

	  if (hasHeader(content)) {
	    //
	    // PARSE THE HEADER
	    //
	    parseHeader(content.substring(0, content.indexOf(MRCP.HEADER_END)));
	  }
  	  //	
	  // RETURN THE DATA
	  //
	  // Without a header, all of the content is data.
	  return content.substring(hasHeader(content) ? content.indexOf(MRCP.HEADER_END) : 0, content.length());
	}

	/**
	 * Header check.
	 * @param content Content to check.
	 * @return
	 * true - if it has header
	 *
	 * false - otherwise
	 */
	private boolean hasHeader(String content)
	{
	  // Only a blank line, "\r\n\r\n", counts as a header end; a single line break does not.
	  return (content.indexOf(MRCP.HEADER_END) != -1);
	}

	/**
	 * Parses the header.
	 * @param content Content to parse.
	 */
	private void parseHeader(String content)
	{
	  //
	  // REPLACE THE PUNCTUATION AFTER KEY WORDS WITH A SPACE
	  //
	  for (int i = 0; i < MRCP.KeyWords.KeyWordsList.length; ++i) {
	    //
	    // CLEAR THE DATA
	    //
	    ArrayList<String>  item = keyword_values.get(MRCP.KeyWords.KeyWordsList[i]);

	    if (item != null) {

	      // This is the only place the lists are emptied, so each header starts from empty lists.
	      item.clear();
	    }

	    for (int j = 0; j < MRCP.KeyWords.KeyWordPunctuations.length; ++j) {
	      // This turns "Content-Length:42" into "Content-Length 42" and "MRCP/1.0" into "MRCP
	      // 1.0". Keys and punctuation are used as regular expressions and hold no metacharacters;
	      // adding one would change what matches.
	      content = content.replaceAll(MRCP.KeyWords.KeyWordsList[i] + MRCP.KeyWords.KeyWordPunctuations[j], MRCP.KeyWords.KeyWordsList[i] + " ");
	    }
	  }
	  // Semicolons become separators too, so "x;y" yields two values.
	  content = content.replaceAll(";", " ");
	  //
	  // SPLIT THE PACKET INTO LINES
	  //
	  StringTokenizer tokens = new StringTokenizer(content, MRCP.LINE_END);
	  //
	  // PROCESS THE HEADER
	  //
	  while (tokens.hasMoreTokens()) {
	    //
	    // PARSE THE LINE
	    //
	    parseLine(tokens.nextToken());
	  }
	}

	/**
	 * Parses the line.
	 * @param line Line to parse.
	 */
	private void parseLine(String line)
	{
	  //
	  // SPLIT THE LINE INTO TOKENS
	  //
	  StringTokenizer tokens = new StringTokenizer(line, " ");
	  // Reset for every line, so a value never goes to a key found on an earlier line.
	  ArrayList<String>  item = null;
	  //
	  // PARSE TOKENS
	  //
	  while (tokens.hasMoreTokens()) {
	    //
	    // GET TOKEN
	    //
	    String key = tokens.nextToken();
	    //
	    // CHECK THE HASH MAP
	    //
	    if (keyword_values.containsKey(key)) {
	      //
	      // GET DATA
	      //
	      item = keyword_values.get(key);
	    } else {
              // tokens before any known key word are ignored
              if (item != null && !key.equals("")) {
	      //
	      // PROCESS DATA
	      //
	      item.add(key);
              }
	    }
	  }
	  //
	  // GET VALUES
	  //
	  int i = 0;
	  //
	  // MRCP
	  //
	  item = keyword_values.get(MRCP.KeyWords.MRCP);
	  // The lists keep growing over all lines of one header, and each field is re-read from index
	  // 0 after every line, so the first value in the header wins. For example, Content-Length
	  // lines 10 then 20 leave ContentLength at 10. Fields whose list stays empty keep the value
	  // from an earlier header.
	  if (i < item.size()) {
	    Version = item.get(i++);
	  }
	  if (i < item.size()) {
	    // The status line "MRCP/1.0 543257 200 IN-PROGRESS" becomes "MRCP 1.0 543257 200
	    // IN-PROGRESS", which gives Version "1.0", SynSessId "543257" and MrcpStatus 200.
	    SynSessId = item.get(i++);
	  }
	  if (i < item.size()) {
	    // A non-numeric third value throws NumberFormatException out of Parse or ParseData, after
	    // Version and SynSessId were already set.
	    MrcpStatus = stoi(item.get(i++));
	  }
	  //
	  // SPEAK
	  //
	  i = 0;
	  // For "SPEAK 543257 MRCP/1.0" this list holds only "543257", because the MRCP key switches
	  // collection to its own list.
	  item = keyword_values.get(MRCP.KeyWords.SPEAK);
	  if (i < item.size()) {
	    SynSessId = item.get(i++);
	  }
	  i = 0;
	  //
	  // KILLONBARGEIN
	  //
	  item = keyword_values.get(MRCP.KeyWords.KILLONBARGEIN);
	  if (i < item.size()) {
	    KillOnBargeIn = item.get(i++);
	  }
	  i = 0;
	  //
	  // CONTENT-LENGTH
	  //
	  item = keyword_values.get(MRCP.KeyWords.CONTENTLENGTH);
	  if (i < item.size()) {
	    ContentLength = stoi(item.get(i++));
	  }
	  i = 0;
	  //
	  // CONTENT-TYPE
	  //
	  item = keyword_values.get(MRCP.KeyWords.CONTENTTYPE);
	  if (i < item.size()) {
	    ContentType = item.get(i++);
	  }
	  i = 0;
	  //
	  // SPEAK-COMPLETE
	  //
	  item = keyword_values.get(MRCP.KeyWords.SPEAKCOMPLETE);
	  // "SPEAK-COMPLETE 543257 COMPLETE" gives SynSessId "543257" and SpeakStatus "COMPLETE".
	  if (i < item.size()) {
	    SynSessId = item.get(i++);
	  }
	  if (i < item.size()) {
	    SpeakStatus = item.get(i++);
	  }
	  i = 0;
	  //
	  // SPEECH-MARKER
	  //
	  item = keyword_values.get(MRCP.KeyWords.SPEECHMARKER);
	  // This writes the same two fields as SPEAK-COMPLETE, so when both keys appear in one header,
	  // the SPEECH-MARKER values win.
	  if (i < item.size()) {
	    SynSessId = item.get(i++);
	  }
	  if (i < item.size()) {
	    SpeakStatus = item.get(i++);
	  }
	  i = 0;
	  //
          // SET-PARAMS
          //
          item = keyword_values.get(MRCP.KeyWords.SETPARAMS);
          if (i < item.size()) {
            SynSessId = item.get(i++);
          }
          i = 0;
          //
          // GET-PARAMS
          //
          item = keyword_values.get(MRCP.KeyWords.GETPARAMS);
          // SynSessId is set from six keys in turn and the last block that has a value wins, so a
          // GET-PARAMS id overrides one from MRCP in the same header.
          if (i < item.size()) {
            SynSessId = item.get(i++);
          }
          i = 0;
          //
          // Voice-gender
          //
          item = keyword_values.get(MRCP.KeyWords.VOICEGENDER);
          if (i < item.size()) {
            VoiceGender = item.get(i++);
          }
          i = 0;
          //
          // Voice-Category
          //
          item = keyword_values.get(MRCP.KeyWords.VOICECATEGORY);
          if (i < item.size()) {
            VoiceCategory = item.get(i++);
          }
          i = 0;
          //
          // Voice-Variant
          //
          item = keyword_values.get(MRCP.KeyWords.VOICEVARIANT);
          if (i < item.size()) {
            VoiceVariant = item.get(i++);
          }
          i = 0;
          //
          // Vendor-Specific-Parameters
          //
          item = keyword_values.get(MRCP.KeyWords.VENDORSPECIFICPARAMETERS);
          if (i < item.size()) {
            VendorParameters = item.get(i++);
          }


	}

	/**
	 * Converts integer to string.
	 * @param data Data to convert.
	 * @return The converted string.
	 */
	public static String itos(int data)
	{
	  return Integer.toString(data);
	}

	/**
	 * Converts the string to int.
	 * @param data The data to convert.
	 * @return The converted data.
	 */
	public static int stoi(String data)
	{
	  // Throws NumberFormatException for text that is not a plain decimal int, such as "1.0" or
	  // "42 ". No default is substituted.
	  return Integer.parseInt(data);
	}  
	
	/**
	 * Parses XMl data
	 * 
	 * @param content Content to parse.
	 * @param append Whether to append to the output file.
	 */
	public void ParseData(String content, boolean append)
	{
		//
		// OPEN THE FILE
		//
		PrintWriter msgstr = null;
		try {
			// The path is relative to the working directory. With append false, earlier file
			// content is discarded. A missing log directory makes FileWriter throw.
			msgstr = new PrintWriter(new FileWriter(codedOutputData, append));
		} catch (IOException e) {
			// An Error is not an Exception, so catch (Exception) blocks do not stop it, and the
			// IOException is not attached.
			throw new Error();
		}
		
		// split takes a regular expression; this delimiter holds no metacharacters. The parts are
		// header, media, XML data, then speech text. For example, "H\r\n\r\nM\r\n\r\nX\r\n\r\nS"
		// gives ["H","M","X","S"]. Trailing empty parts are dropped, and any blank line inside the
		// text adds a part.
		String[] parsedContent = content.split(MRCP.HEADER_END);
		//
		// HEADER_RESPONSE
		//
		int i = 0;
		// Content that begins with the blank line, or empty content, gives an empty first part,
		// which is not parsed.
		if (i < parsedContent.length)
			if (!parsedContent[i].equals(""))
				parseHeader(parsedContent[i]);
		//
		// MEDIA
		// 
		++i;
		//
		// XML DATA
		//
		++i;
		// Part 1 is skipped unread. Data changes only when a third part exists; otherwise it keeps
		// its previous value.
		if (i < parsedContent.length) {
		    Data = parsedContent[i];
		    ++i;
		}
		//
		// SPEECH STRING
		//
	
		while ((i < parsedContent.length)) {
			if (Data.equals(MRCP.Data.NODATA))
			{
				Data = "";
			}
			
			// Parts are written back to back without the removed blank lines, so "A" and "B" land
			// in the file as "AB". Empty parts are skipped.
			if (!(parsedContent[i].equals(""))) {
				msgstr.print(parsedContent[i]);	
				msgstr.flush();
			}
			++i;
		}
		// PrintWriter never throws on write; failed writes show only through checkError().
		msgstr.close();
	}	
}
