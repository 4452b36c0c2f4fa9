/*
 * Receives trace lines and microphone state changes from CConnectorModel.
 */
package org.sylaza.android.client.transport;

public interface CConnectorModelInterface {

	public void SysMsg(String message);
	
	public void AudioStatus(int status);
	
}
