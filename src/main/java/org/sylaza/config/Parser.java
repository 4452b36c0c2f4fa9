/*
 * Parses the XML bodies of the server's packets with Android's pull parser. It collects the
 * AUDIO_PLAYER and AUDIO_RECORDER endpoints and the command attribute of AR_CONTROLLER into
 * locals, and applies them only after the whole document has parsed. A malformed document
 * therefore leaves every stored value unchanged, and its error is posted to the handler's thread
 * as ParserMSG. The endpoints are static and shared by every Parser, while the command is held per
 * instance and handed to ARController directly on the calling thread.
 */
package org.sylaza.config;

import android.os.Handler;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the XML data of the server's packets: the audio endpoints and the microphone command.
 */
public class Parser {

	/**
	 * An audio endpoint of the server.
	 */
	public static class Endpoint {
		public String ip = null;
		public long port = 0;
	}
	
	/**
	 * Replaced by a new Endpoint, never changed in place, so a reader holding the old object keeps
	 * the old ip and port.
	 */
	public static Endpoint audio_player = new Endpoint();
	public static Endpoint audio_recorder = new Endpoint();
	
	public String arcontroller_command = null;
	
	private Handler mHandler_msg = null;
	private ParserInterface parser_interface = null;
	
	public Parser(Handler mHandler_msg, ParserInterface parser_interface) {
		
		this.mHandler_msg = mHandler_msg;
		this.parser_interface = parser_interface;
	}
	
	/**
	 * Takes the AUDIO_PLAYER, AUDIO_RECORDER and AR_CONTROLLER elements of the document. A document
	 * that does not parse changes nothing and is reported through ParserMSG.
	 */
	public void Parse(String data) {
		
		Endpoint player = null;
		Endpoint recorder = null;
		String command = null;
		
		try {
			
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(data));
			
			// Elements are matched by name at any depth, and a repeated element overwrites the
			// earlier one, so the last AUDIO_PLAYER in a document wins.
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				
				if (type != XmlPullParser.START_TAG)
					continue;
				
				if (parser.getName().equals("AUDIO_PLAYER"))
					player = endpoint(parser);
				else if (parser.getName().equals("AUDIO_RECORDER"))
					recorder = endpoint(parser);
				else if (parser.getName().equals("AR_CONTROLLER"))
					command = parser.getAttributeValue(null, "command");
			}
			
		} catch (XmlPullParserException | IOException | NumberFormatException e) {
			// NumberFormatException comes from endpoint(), when the port attribute is missing
			// (parseLong of null) or not a number.
			ParserMSG(e.toString());
			return;
		}
		
		// This is reached only after a full parse, so a document cut off after a valid
		// AUDIO_PLAYER still changes nothing.
		if (player != null)
			audio_player = player;
		
		if (recorder != null)
			audio_recorder = recorder;
		
		if (command != null) {
			arcontroller_command = command;
			// Unlike errors, which are posted through the handler, the command reaches the
			// interface on the thread that called Parse.
			parser_interface.ARController(command);
		}
	}
	
	private static Endpoint endpoint(XmlPullParser parser) {
		
		Endpoint endpoint = new Endpoint();
		// May be null when the attribute is absent; only the port is checked, through parsing.
		endpoint.ip = parser.getAttributeValue(null, "ip");
		endpoint.port = Long.parseLong(parser.getAttributeValue(null, "port"));
		
		return endpoint;
	}
	
	private void ParserMSG(final String s) {
		
		mHandler_msg.post(new Runnable() {
			
			public void run() {
				parser_interface.ParserMSG(s);
			}
		});
	}
	
}
