package org.sylaza.android.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;

import org.sylaza.android.config.Descriptor;
import org.sylaza.android.config.flags;

/**
 * Thread that reads bytes from a TCP socket and plays them as 16-bit mono PCM at SAMPLE_RATE on
 * the music stream.
 */
public class AudioPlayer extends Thread {

	private BufferedInputStream in;
	private volatile Socket socket;
	private byte[] encodedFrame;
	private AudioTrack player;
	private int bytes_read;
	private String serverIP;
	private int serverPort;
	
	// Low quality 
	private final int BUFFER_SIZE = 8000; // width = 2 (16 bit) 
	
	/**
	 * At 16000 Hz, 16-bit mono, BUFFER_SIZE of 8000 bytes holds 4000 samples, which is 0.25 s.
	 */
	private int SAMPLE_RATE = 16000; // 8000 | 16000
	private int ENCODING_PCM_NUM_BITS = AudioFormat.ENCODING_PCM_16BIT;
	
	// State variables 
	private volatile boolean isRunning = true;
	private volatile boolean isFinishing = false;
	
	// Handler to the interface 
	private AudioInterface audio_interface = null;
	
	// Handler to the Looper (UI thread) 
	private Handler mHandler_player = null;
	private Handler mHandler_player_msg = null;
	
	private static Runnable runnable_player  = null;
	private static Runnable runnable_player_msg = null;
	
	public final String AP_STATUS_STOPPED = "AP_STOPPED";
	
	/**
	 * SIPINA audio player 
	 * @param serverIP audio server address
	 * @param serverPort audio server port
	 * @param mHandler_player handler for status events
	 * @param mHandler_player_msg handler for system messages
	 * @param audio_interface receiver of status and messages
	 */
	public AudioPlayer (String serverIP, int serverPort, Handler mHandler_player, Handler mHandler_player_msg, AudioInterface audio_interface) {

		this.serverIP = serverIP;
		this.serverPort = serverPort;
		
		this.mHandler_player = mHandler_player;
		this.mHandler_player_msg = mHandler_player_msg;

		this.audio_interface = audio_interface;
		
		// DEBUG 
		if ((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg("# AudioPlayer ... ");
		
	}	
	
	@Override
	public void run() {
		
		init();

		// DEBUG 
		if ((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg("# AudioPlayer run ... ");
		
		// Receives data until finished  
		while (!isFinishing) {
		
			try {
					  
		    	// The read blocks with no timeout and may return fewer bytes than the buffer
		    	// holds.
		    	bytes_read = in.read(encodedFrame);
		    	
		    	// Normal exit 
		    	if (bytes_read == -1)
		    		break;
		    		    	    	
		      	// Check if active
			    if (isRunning) {
			    
			      	// Check whether server has sent an 'end audio' event 
			      	boolean sentEndAudio = false;
			      
			      	// 'END' counts only when it forms the last three bytes of a single read, and
			      	// those bytes are still played.
			      	if (bytes_read >= 3 && encodedFrame[bytes_read-3] == 'E' && encodedFrame[bytes_read-2] == 'N' && encodedFrame[bytes_read-1] == 'D')
			      		sentEndAudio = true;
			      	
					// While paused, data is still read and discarded, so the socket keeps
					// draining.
					player.write(encodedFrame, 0, bytes_read);
					player.flush();
			      
			      	if (sentEndAudio) {
			    	  
			    	  	// Audio stopped 
			    	  
			    	  	mHandler_player.post(runnable_player = new Runnable() {
            	      
			    	  		// Runs on the handler's thread, so APStatus is called there.
			    	  		public void run() {
			    	  			audio_interface.APStatus(AP_STATUS_STOPPED);
			    	  			mHandler_player.removeCallbacks(this);  	
			    	  		}
			    	  	});
			    	  
			      	}
			      
			    }
			    
		    } catch (IOException e) {  	
		    	// A broken connection ends the loop, as does the socket that finish() closes.
		    	if (!isFinishing)
		    		SysMsg("# AudioPlayer::run> " + e.toString());
		    	break;
		    }
			  
		} // WHILE 
		
		// Released here, after the last write, so finish() does not release it under a write.
		if (player != null) {
			player.stop();
			player.release();
		}
		
	}

	/**
	 * Init audio player
	 */
	private void init() {
		
		// DEBUG 
		if ((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg("# AudioPlayer init ... ");
		
		try {
		 
			player = new AudioTrack(AudioManager.STREAM_MUSIC,
					 SAMPLE_RATE, 
					 AudioFormat.CHANNEL_CONFIGURATION_MONO,
					 ENCODING_PCM_NUM_BITS, 
					 BUFFER_SIZE,
					 AudioTrack.MODE_STREAM);	  
				
			// Socket for TCP input 
			if ((Descriptor.trace & flags.TRACE_SOCKET) > 0)
				SysMsg("# AudioPlayer socket ... " + this.serverIP + "/" + this.serverPort);
			
			socket = new Socket(serverIP, serverPort);
			// A timeout of 0 makes reads wait indefinitely.
			socket.setSoTimeout(0);
			socket.setKeepAlive(true);
			
			in = new BufferedInputStream(socket.getInputStream());		
			encodedFrame = new byte[BUFFER_SIZE];
		   
			// Playback starts only after the socket has connected.
			player.play(); 
			
		} catch (IOException e) {
			SysMsg("# AudioPlayer::init: " + e.toString());
			// Without a stream there is nothing to read: run ends at once.
			isFinishing = true;
		}
		
	}
		
	/**
	 * Resume audio 
	 */
	public synchronized void resumeAudio() {
		isRunning = true;
	}
		
	/**
	 * Pause audio 
	 */
	public synchronized void pauseAudio() {
		isRunning = false;
		// flush drops data that was written but not yet played.
		player.flush();
	}
	
	/**
	 * Release 
	 */
	public void finish() {
			
		pauseAudio();
		// run checks this flag between reads; closing the socket ends a read that waits for data.
		isFinishing = true;
		
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
			
	}
	
	/* ---------------------------------------------------------- */
	

	private void SysMsg (String str) {
			
		mHandler_player_msg.post(runnable_player_msg = new Runnable() {            
				
			public void run() {
				
				audio_interface.SysMsg(str);
			
				mHandler_player_msg.removeCallbacks(this);
			
			}
		
		});	
		
	}

	
}
