package org.sylaza.android.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

import org.sylaza.android.config.Descriptor;
import org.sylaza.android.config.flags;

/**
 * Thread that records 16-bit mono audio from the microphone and streams it over TCP. While paused
 * it sends zero-filled frames of the same size, so the stream never stops.
 */
public class AudioRecorder extends Thread {
	
	private String serverIP = "172.16.25.31"; // SIPINA IP  
	private int serverPort = 10000; // SIPINA port 	
	
	/**
	 * At 8000 Hz, 16-bit mono, 8000 bytes is 4000 samples, which is 0.5 s of audio per write.
	 */
	private final int BUFFER_SIZE = 8000; // Low quality 
	private final int SAMPLE_RATE = 8000;
	
	private AudioRecord recorder;
	
	private Socket socket = null;
	private BufferedOutputStream out = null;
	
	private byte[] encodedFrame = null;

	private byte[] emptyFrame = null;
	
	// State variables 
	private volatile boolean isRunning = false;
	private volatile boolean isFinishing = false;
		
	// Handler to the interface 
	private AudioInterface audio_interface = null;
	
	// Handler to the Looper (UI thread) 
	private Handler mHandler_recorder = null;
	private Handler mHandler_recorder_msg = null;
	
	private static Runnable runnable_recorder  = null;
	private static Runnable runnable_recorder_msg = null;
	
	private boolean socketAlive;
	
	private long totalBytes;
	
	public AudioRecorder(String serverIP, int serverPort, Handler mHandler_recorder, Handler mHandler_recorder_msg, AudioInterface audio_interface) {
		
		this.audio_interface = audio_interface;
		
		this.mHandler_recorder = mHandler_recorder;
		this.mHandler_recorder_msg = mHandler_recorder_msg;
		
		this.serverIP = serverIP;
		this.serverPort = serverPort;		
		
		socketAlive = false;
		totalBytes = 0;
		
		// DEBUG 
		if ((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg("# AudioRecorder ... ");
		
	}
	
	@Override
	public void run() {
	
		init();
		
		// DEBUG 
		if ((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg("# AudioRecorder init ... ");
	
		// Read and write until finished 
		while (!isFinishing) {
	   
			// Read data
			try {
			
				// The count returned by read is ignored, and the whole buffer is sent even after a
				// short read.
				recorder.read(encodedFrame, 0, BUFFER_SIZE); // Fill buffer
				
				// Check if active
				if (isRunning)					
					out.write(encodedFrame); // Write socket 
				else out.write(emptyFrame); // Write empty 
				
				// Each frame is pushed out at once instead of waiting in the buffered stream.
				out.flush();
				
			} catch (IOException e) {
				Log.d ("Recorder", e.toString());
				// The connection is gone: the stream ends here.
				break;
			}
		  
		} // WHILE 
		
		// Released here, after the last read, so finish() does not release it under a read.
		release();
	}
		
	/**
	 * Init recorder 
	 */
	private void init() {
		
		// DEBUG 
		if ((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg("# AudioRecorder init ... ");
		
		try {
				  
			// TCP audio recording
			// CODEC: PCM 16-bit 
			
			if ((Descriptor.trace & flags.TRACE_SOCKET) > 0)
				SysMsg("# AudioRecorder socket ... " + this.serverIP + "/" + this.serverPort);
			
			socket = new Socket(serverIP, serverPort);
			socket.setSoTimeout(0);
			socket.setKeepAlive(true);
			
			out = new BufferedOutputStream(socket.getOutputStream());	
			
			encodedFrame = new byte[BUFFER_SIZE];
			
			emptyFrame = new byte[BUFFER_SIZE];
		
			// The recorder is created only after the socket connects, so a connection failure
			// skips it.
			recorder = new AudioRecord (MediaRecorder.AudioSource.MIC, 
										SAMPLE_RATE, 
										AudioFormat.CHANNEL_IN_MONO, 
										AudioFormat.ENCODING_PCM_16BIT, 
										BUFFER_SIZE);
			
			recorder.startRecording();
	   
		} catch (SocketException e) {
			Log.d ("Recorder", e.toString());
			// Without a connection there is nothing to send to: run ends at once.
			isFinishing = true;
		} catch (IOException e) {
			Log.d ("Recorder", e.toString());
			isFinishing = true;
		}

	}
	
	private void release() {
		
		if (recorder != null) {
			recorder.stop();
			recorder.release();
		}
		
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			Log.d ("Recorder", e.toString());
		}
			
	}

	/* ---------------------------------------------------------- */
	
	/**
	 * Resume audio 
	 */
	synchronized public void resumeAudio() {
		
		isRunning = true;
		
	}
	
	/**
	 * Pause audio 
	 */
	synchronized public void pauseAudio() {
		
		isRunning = false;
		
	}
	
	/**
	 * Release 
	 */
	public synchronized void finish() {
		
		pauseAudio();
		// run checks this flag once per frame, so the loop ends after the current read and write,
		// then releases the recorder and closes the socket.
		isFinishing = true;
	}
	
	private void SysMsg (String str) {
		
		mHandler_recorder_msg.post(runnable_recorder_msg = new Runnable() {            
			
			public void run() {
				
				audio_interface.SysMsg(str);
			
				mHandler_recorder_msg.removeCallbacks(this);
			
			}
		
		});	
		
	}
	
	
}
