package org.sylaza.config;

/**
 * Receiver of the server's microphone commands and of the parser's messages.
 */
public interface ParserInterface {

	public void ARController(String command);
	
	public void ParserMSG(String message);
	
}
