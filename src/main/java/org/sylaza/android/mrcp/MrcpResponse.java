/*
 * Holds RTSP response text and control markers, including a fixed 200 confirmation.
 */
package org.sylaza.android.mrcp;

public class MrcpResponse {

	public final static String LINE_END = "\r\n";
	public final static String HEADER_END = "\r\n\r\n";
	public final static String CLOSE_SOCKET = "<CloseSocket>";
	public final static String CLOSE_SESSION = "<CloseSession>";
	public final static String PING ="PING";

	/**
	 * Returns the same confirmation text for any param.
	 */
	public String Confirmation(String param)
    {
    	return confirmation_rtsp_hdr;
    }
	
	public final static String 	confirmation_rtsp_hdr =  "RTSP/1.0 200"+LINE_END+ 
														 "CSeq: 10000001"+LINE_END+
														 "Event: rtsp_confirmation"+HEADER_END;
	
}
