/*
 * Stores one microphone state in a static field, so every instance reads and writes the same
 * value; the setter accepts any int without checking it against the three constants.
 */
package org.sylaza.android.audio;

/**
  * Microphone state.
  */ 
public class Microphone {

	// Microphone states 
	public static final int MIC_STATE_NORMAL 	= 0;
	public static final int MIC_STATE_PRESSED 	= 1;
	public static final int MIC_STATE_DISABLED 	= 2; 

	private static int microphoneState = MIC_STATE_NORMAL;
	
	
	public synchronized int getMicrophoneState() {
				
		return microphoneState;
	}
	
	public synchronized void setMicrophoneState(int microphoneState) {
		
		Microphone.microphoneState = microphoneState;		
	}
		
	
}
