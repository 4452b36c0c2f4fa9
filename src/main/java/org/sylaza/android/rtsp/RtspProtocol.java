/*
 * Parses received RTSP text and holds the connection and session values for a synthesizer and a
 * recogniser stream. Parse splits a message at the first empty line, reads the header into keyword
 * lists and then into fields, and returns what MrcpProtocol.Parse makes of the body. Parsed values
 * overwrite fields, while a field whose keyword is absent from a header keeps its earlier value.
 * The parser writes only to the synthesizer-side CSeq, ports and session id; the recogniser fields
 * change only through setters. seqIncr needs setResourceType to have been called first.
 */
package org.sylaza.android.rtsp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.sylaza.android.mrcp.MrcpProtocol;

public class RtspProtocol {

	/**
	 * Maps each recognised keyword to the tokens that followed it in the current header;
	 * containsKey on this map is what parseLine uses to tell keywords from values.
	 */
	private Map<String,ArrayList<String>> keyword_values = new HashMap<String,ArrayList<String>>();
	private MrcpProtocol mrcp_protocol = null;
	
	private String SrvrIpAddr = null;
	private String SrvrPort = null;
	private String ResourceType = null;

	private String ClientIpAddr = null;
	private String ClientSynRtpPort = null;
	private String ServerSynRtpPort = null;

	private String ClientRecRtpPort = null;
	private String ServerRecRtpPort = null;

	private String Version = null;
	private String SynSessId = null;
	private String RecSessId = null;

	private String ContentType = null;
	/**
	 * Both counters start at 10000001; seqIncr advances one, and a parsed CSeq overwrites SynCseq.
	 */
	private int RecCseq = 10000001;
	private int SynCseq = 10000001;
	/**
	 * Defaults to 200 until a parsed status line holds a numeric code.
	 */
	private int RtspStatus = 200;
	private int ContentLength = 0;

	public static final String MEDIA_SYNTHESIZER = "synthesizer";

	
	public RtspProtocol(MrcpProtocol mrcp)
	{
		super();
		
		mrcp_protocol = mrcp;
		
    	// One empty list for each of the 20 entries of KeyWordsList. parseLine calls size() on
    	// several of them unguarded, so a missing list would throw NullPointerException.
    	keyword_values.put(RTSP.KeyWords.RTSP, new ArrayList<String>());
    	keyword_values.put(RTSP.KeyWords.CSEQ, new ArrayList<String>());
    	keyword_values.put(RTSP.KeyWords.TRANSPORT, new ArrayList<String>());
    	keyword_values.put(RTSP.KeyWords.SESSION, new ArrayList<String>());
    	keyword_values.put(RTSP.KeyWords.CONTENTLENGTH, new ArrayList<String>());
    	keyword_values.put(RTSP.KeyWords.CONTENTTYPE, new ArrayList<String>());

    	keyword_values.put(RTSP.KeyWords.SETUP, new ArrayList<String>());
    	keyword_values.put(RTSP.KeyWords.ANNOUNCE, new ArrayList<String>());
    	keyword_values.put(RTSP.KeyWords.TEARDOWN, new ArrayList<String>());
    	
    	keyword_values.put(RTSP.KeyWords.DESTINATION, new ArrayList<String>());
    	keyword_values.put(RTSP.KeyWords.CLIENTPORT, new ArrayList<String>());
    	keyword_values.put(RTSP.KeyWords.MODE, new ArrayList<String>());
    	keyword_values.put(RTSP.KeyWords.SERVERPORT, new ArrayList<String>());
    	
    	keyword_values.put(RTSP.KeyWords.RTPINFO, new ArrayList<String>());
    	keyword_values.put(RTSP.KeyWords.URL, new ArrayList<String>());
    	keyword_values.put(RTSP.KeyWords.SEQ, new ArrayList<String>());
    	keyword_values.put(RTSP.KeyWords.RTPTIME, new ArrayList<String>());

    	keyword_values.put(RTSP.KeyWords.GETPARAMS, new ArrayList<String>());
    	keyword_values.put(RTSP.KeyWords.SETPARAMS, new ArrayList<String>());
		keyword_values.put(RTSP.KeyWords.EVENT, new ArrayList<String>());
    	
	}
	
	public String getServerIp()
	{
		return SrvrIpAddr;
	}
	
	public String getServerPort()
	{
		return SrvrPort;
	}

	public String getResourceType()
	{
		return ResourceType;
	}

	public int getRecCseq()
	{
		return RecCseq;
	}
	
	public int getSynCseq()
	{
		return SynCseq;
	}

	public String getClientIpAddr()
	{
		return ClientIpAddr;
	}
	
	public String getClientSynRtpPort()
	{
		return ClientSynRtpPort;
	}

	public String getServerSynRtpPort()
	{
		return ServerSynRtpPort;
	}

	public String getClientRecRtpPort()
	{
		return ClientRecRtpPort;
	}

	public String getServerRecRtpPort()
	{
		return ServerRecRtpPort;
	}
	
	public String getVersion()
	{
		return Version; 
	}
	
	public int getRtspStatus()
	{
		return RtspStatus;
	}
	
	public String getSynSessId()
	{
		return SynSessId;
	}
	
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
	
	public void setResourceType(String resource)
	{
		ResourceType = resource;
	}

	public void setServerIp(String srvr_ip)
	{
		SrvrIpAddr = srvr_ip;
	}

	public void setServerPort(String srvr_port)
	{
		SrvrPort = srvr_port;
	}
	
	public void setRecCseq(int cseq)
	{
		RecCseq = cseq;
	}
	
	public void setSynCseq(int cseq)
	{
		SynCseq = cseq;
	}

	public void setClientIpAddr(String ip)
	{
		ClientIpAddr = ip;
	}
	
	public void setClientSynRtpPort(String port)
	{
		ClientSynRtpPort = port;
	}

	public void setServerSynRtpPort(String port)
	{
		ServerSynRtpPort = port;
	}

	public void setClientRecRtpPort(String port)
	{
		ClientRecRtpPort = port;
	}

	public void setServerRecRtpPort(String port)
	{
		ServerRecRtpPort = port;
	}
	
	public void setVersion(String version)
	{
		Version = version; 
	}
	
	public void setRtspStatus(int status)
	{
		RtspStatus = status;
	}
	
	public void setSynSessId(String id)
	{
		SynSessId = id;
	}
	
	public void setRecSessId(String id)
	{
		RecSessId = id;
	}
	
	public void setContentType(String content)
	{
		ContentType = content;
	}
	
	public void setContentLength(int content)
	{
		ContentLength = content;
	}	
	
	public static String itos(int data)
	{
		return Integer.toString(data);
	}
	
	public static int stoi(String data)
	{
		return Integer.parseInt(data);
	}
	
	/**
	 * Parses, adds one and formats back: "41" gives "42". Non-numeric text throws
	 * NumberFormatException, and Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
	 */
	public static String increment(String data)
	{
		int i = stoi(data);
		i++;
		return itos(i);
	}
	
	public void seqIncr()
	{
		// Throws NullPointerException if no resource type was set. Any value other than
		// "synthesizer", for example "recognizer", advances RecCseq.
		if(getResourceType().equals(MEDIA_SYNTHESIZER))
		{
			SynCseq++;
		}
		else
		{
			RecCseq++;
		}
	}
	
	/**
	 * The body is everything after the first HEADER_END, so empty lines inside the body stay part
	 * of it. Without a HEADER_END, all of the content is the body.
	 */
	public String Parse(String content)
	{
		// The header is the text before the first HEADER_END. mrcp_protocol.Parse gets the rest
		// and its result is returned, so a null MrcpProtocol given to the constructor fails here.
		if(hasHeader(content))
			parseHeader(content.substring(0,content.indexOf(RTSP.HEADER_END)));		
		return mrcp_protocol.Parse(hasHeader(content) ? content.substring(content.indexOf(RTSP.HEADER_END)+RTSP.HEADER_END.length(),content.length()) : content);	
	}
	
	public void ParseData(String content,boolean append)
	{
		// Updates header fields only; no body is handed to mrcp_protocol and nothing is returned.
		if(hasHeader(content))
			parseHeader(content.substring(0,content.indexOf(RTSP.HEADER_END)));		
	}
	
	private boolean hasHeader(String content)
	{
		return (content.indexOf(RTSP.HEADER_END) != -1);
	}
	
	/**
	 * Normalises the header into space-separated tokens, one line at a time. The lists are cleared
	 * once per header, not per line, so values gathered from all lines of one header stay
	 * available to parseLine.
	 */
	private void parseHeader(String header)
	{
		// clear existing values for keywords
		for(int i=0; i<RTSP.KeyWords.KeyWordsList.length; i++){
			ArrayList<String> entry = keyword_values.get(RTSP.KeyWords.KeyWordsList[i]);
			if(entry != null)
				entry.clear();
			
			// Example: "RTSP/1.0 200" becomes "RTSP 1.0 200" and "CSeq: 7" becomes "CSeq  7". The
			// match is a substring match, so a keyword followed by one of these marks anywhere in
			// the header is rewritten.
			for(int j=0; j<RTSP.KeyWords.KeyWordPunctuations.length; j++){
				// replace the punctuation following a keyword with a space
				header = header.replaceAll(RTSP.KeyWords.KeyWordsList[i] + RTSP.KeyWords.KeyWordPunctuations[j], RTSP.KeyWords.KeyWordsList[i] + " ");
				
			}
		}
		
		// newline separated header info
		header = header.replaceAll(";", " ");
		// StringTokenizer treats CR and LF as two separate delimiters, so each one splits, and
		// empty lines yield no tokens.
		StringTokenizer tokens = new StringTokenizer(header, RTSP.LINE_END);
		
		while(tokens.hasMoreTokens())
			parseLine(tokens.nextToken());
	}
	
	/**
	 * First sorts the line's tokens into keyword lists, then rereads all lists and sets fields
	 * from them.
	 */
	private void parseLine(String line)
	{
		ArrayList<String> values = null;
		
		// all space delimited
		StringTokenizer tokens = new StringTokenizer(line, " ");
		while(tokens.hasMoreTokens())
		{
			String token = tokens.nextToken();
			// A keyword switches the target list, and the following tokens go to it until the next
			// keyword. Tokens before any keyword on the line are dropped.
			if(keyword_values.containsKey(token))
				values = keyword_values.get(token);
			else if(values != null && !token.equals(""))
				values.add(token);
		}
		
		// parse the line into a slightly more friendly format
		int idx = 0;
		
		// RTSP INFO
		{
			values = keyword_values.get(RTSP.KeyWords.RTSP);
			
			if(idx<values.size())
				Version = values.get(idx++);
			
			if(idx<values.size())
				RtspStatus = parseIntOr(values.get(idx++), RtspStatus);
		}
		
		// CSEQ
		{
			idx = 0;
			values = keyword_values.get(RTSP.KeyWords.CSEQ);
			
			// The first CSeq in the header wins, since later lines only append, and it is stored
			// as SynCseq whatever the resource type.
			if(idx<values.size())
				SynCseq = parseIntOr(values.get(idx++), SynCseq);
		}
		
		// CLIENT PORT
		{
			idx = 0;
			values = keyword_values.get(RTSP.KeyWords.CLIENTPORT);
			
			// Each semicolon was turned into a space, so "client_port=5000-5001" reaches here as
			// "5000-5001" and gives "5000".
			if(idx<values.size())
				ClientSynRtpPort = parsePortEntry(values.get(idx++));
		}
		
		// SERVER PORT
		{
			idx = 0;
			values = keyword_values.get(RTSP.KeyWords.SERVERPORT);
			
			if(idx<values.size())
				ServerSynRtpPort = parsePortEntry(values.get(idx++));
		}
		
		// SESSION ID
		{
			idx = 0;
			values = keyword_values.get(RTSP.KeyWords.SESSION);

			if(idx<values.size())
				SynSessId = values.get(idx++);
		}
		
		// CONTENT LENGTH
		{
			idx = 0;
			values = keyword_values.get(RTSP.KeyWords.CONTENTLENGTH);
			
			// A non-numeric value keeps the previous ContentLength.
			if(idx<values.size())
				ContentLength = parseIntOr(values.get(idx++), ContentLength);
		}
		
		// CONTENT TYPE
		{
			idx = 0;
			values = keyword_values.get(RTSP.KeyWords.CONTENTTYPE);
			
			if(idx<values.size())
				ContentType = values.get(idx++);
		}

		//destination
		{
			idx = 0;
			values = keyword_values.get(RTSP.KeyWords.DESTINATION);
			
			// The destination parameter of a Transport header is what sets SrvrIpAddr.
			if(idx<values.size())
				SrvrIpAddr = values.get(idx++);
		}
	}
	
	private String parsePortEntry(String entry)
	{
		// Returns the part before the first dash; input with no tokens, such as "-", comes back
		// unchanged.
		StringTokenizer tokens = new StringTokenizer(entry,"-");
		if(!tokens.hasMoreTokens())
			return entry;
		return tokens.nextToken();
	}
	
	/**
	 * Example: "204" gives 204; "abc" gives the fallback, so the caller's field keeps its value.
	 */
	private static int parseIntOr(String data, int fallback)
	{
		try
		{
			return stoi(data);
		}
		catch(NumberFormatException e)
		{
			return fallback;
		}
	}
}
