package org.sylaza.android.tcp;

/**
 * Callbacks of the TCP client: received events and system messages.
 */
public interface ClientInterface {

	public void Event(String event, String packet);
	
	public void SysMsg(String message);
	
}
