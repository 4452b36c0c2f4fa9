package org.sylaza.android.audio;

/**
 * Interface for AudioPlayer and AudioRecorder
 */
public interface AudioInterface {

	/**
	 * Send the status of audio player/recorder
	 * @param s status 
	 */
	public void APStatus(String s);
	
	/**
	 * Send the system messages 
	 * @param s message 
	 */
	public void SysMsg(String s);
	
	
}
