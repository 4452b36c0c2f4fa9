/*
 * Shows a microphone image that the user presses to drive a CConnectorModel, and shows the
 * connector's messages in a text box. Each touch is turned into a microphone state, which updates
 * the image and is passed to the connector through AudioController. The connector reports back
 * through AudioStatus and SysMsg, which post their UI changes to Handlers made with the activity,
 * so the views change on that Handler's thread. onCreate must load the layout before init looks up
 * the views and builds the connector, and onDestroy finishes the connector.
 */
package org.sylaza.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.sylaza.android.client.transport.CConnectorModel;
import org.sylaza.android.client.transport.CConnectorModelInterface;
import org.sylaza.android.config.Descriptor;
import org.sylaza.android.config.flags;

public class DATAClient extends Activity implements View.OnTouchListener, CConnectorModelInterface {

	
	// Microphone states 	
	 public static final int MIC_STATE_NORMAL			= 0;
	 /**
	  * These values are what AudioController receives and what AudioStatus is given, so they must
	  * match the connector's codes.
	  */
	 public static final int MIC_STATE_PRESSED 			= 1;
	 public static final int MIC_STATE_DISABLED 		= 2; 
	 	 
	 // UI 	
	 private ImageView microphoneImage;
	 private EditText editText;
	 
	 // Handlers 
	 private Handler mHandler  = new Handler();
	 private Handler mHandler_msg  = new Handler();
	 
	 /**
	  * Held only so release can drop the last posted tasks.
	  */
	 private static Runnable runnable = null;
	 private static Runnable runnable_msg = null;

	 // Connector to CCS 
	 private CConnectorModel cconnector_model = null;
	 
	 // Microphone state 	 
	 private static int microphoneState = MIC_STATE_DISABLED;
			 
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Must come before the findViewById calls here and in init, which would otherwise return
		// null.
		setContentView(R.layout.activity_dataclient);
		
		// DEBUG 
		Descriptor.trace = 0;
		
		editText = findViewById(R.id.editText1);		
				
		editText.setText("");
		
		// With trace forced to 0 just above, the box is always hidden, though SysMsg still writes
		// into it.
		if (Descriptor.trace == 0)
			editText.setVisibility(View.INVISIBLE);
		
		init();
						
	}
	
	/**
	 * Init state 
	 */
	private void init() {
		
		// Descriptor.trace is tested as a bit mask of the flags; TRACE_ACTION selects init messages.
		if ((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg("# Init SIPINA client ... ");
	
		microphoneImage = findViewById(R.id.microphone_image);
		microphoneImage.setOnTouchListener(this);
		
		// Volume keys control the music stream 
		setVolumeControlStream(AudioManager.STREAM_MUSIC);		
				
		// Gives the connector this activity as its callback; it must exist before any
		// setMicrophoneState call, which forwards to it.
		cconnector_model = new CConnectorModel(this);
	
	}

	@Override
	public void onStart() {
		super.onStart();	
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) { }
	
	@Override
	public void onStop() {
	  super.onStop();
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();	
		// Also when the system destroys it to make a new one, which starts its own connector.
		release();		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.dataclient, menu);	    
	    	    
	    return true;
		
	}
	
	/* ================================================== */
	/*                   MICROPHONE                       */
	/* ================================================== */

	public synchronized int getMicrophoneState() {
		
		return microphoneState;
	}
		
	@Override
	public boolean onTouch(View v, MotionEvent event) {
	
		// The microphone button is disabled		
		if (getMicrophoneState() == MIC_STATE_DISABLED)
			return true; 
		
	    // Only DOWN, UP and CANCEL (the gesture taken away) change the state. Other actions, such
	    // as ACTION_MOVE, leave it as it is.
	    switch (event.getAction()) {
    	
	    	case MotionEvent.ACTION_DOWN:
	    		setMicrophoneState(MIC_STATE_PRESSED);	    		
	    		break;
	    		
	    	case MotionEvent.ACTION_UP:
	    	case MotionEvent.ACTION_CANCEL:
	    		setMicrophoneState(MIC_STATE_NORMAL);
	    		break;
	    		
    	}
    	
    	// Returns true in every case, even when disabled, so this view keeps receiving the rest of
    	// the gesture.
    	return true;
    }
	
	/* ================================================== */
	
	public synchronized void setMicrophoneState(int s) {
		
		// A value other than the three leaves the state and image unchanged but is still passed to
		// the connector below.
		switch (s) {
		
			case MIC_STATE_NORMAL:
				microphoneState = MIC_STATE_NORMAL;
				microphoneImage.setImageResource(R.drawable.microphone_normal_image);
				break;
			case MIC_STATE_PRESSED:
				microphoneState = MIC_STATE_PRESSED;
				microphoneImage.setImageResource(R.drawable.microphone_pressed_image);
				break;
			case MIC_STATE_DISABLED:
				microphoneState = MIC_STATE_DISABLED;
				microphoneImage.setImageResource(R.drawable.microphone_disabled_image);
				break;		
			
		}
		
		// Every change reaches the connector; for example, ACTION_DOWN gives PRESSED, which sends
		// AudioController(1).
		cconnector_model.AudioController(s);
		
	}

	/* ================================================== */
	/*                   INTERFACE FROM CCM               */
	/* ================================================== */

	public void AudioStatus(int state) {
		
		mHandler.post(runnable = new Runnable() {            

			public void run() {
				
				// Only NORMAL and DISABLED are handled: a reported 1 (PRESSED) changes nothing.
				switch (state) {	
					
					case MIC_STATE_NORMAL: // Audio stopped 
						// Sets the field directly rather than calling setMicrophoneState, so a
						// state reported by the connector is not sent back to it.
						microphoneState = MIC_STATE_NORMAL;
						microphoneImage.setImageResource(R.drawable.microphone_normal_image);						
						break;
					
					case MIC_STATE_DISABLED: // Audio disabled 
						microphoneState = MIC_STATE_DISABLED;
						microphoneImage.setImageResource(R.drawable.microphone_disabled_image);
						break;					
				}
										
				mHandler.removeCallbacks(this);
			}
			
		});		

		
	}
	
	
	public void SysMsg (String str) {
		
		mHandler_msg.post(runnable_msg = new Runnable() {            

			public void run() {
				
				// A message with this prefix also disables the microphone and shows the
				// no-connection image; later touches are ignored.
				if (str.startsWith("# Client's socket exception")) {
					microphoneState = MIC_STATE_DISABLED;
					microphoneImage.setImageResource(R.drawable.microphone_nowificonnection);
				}
				
				// Newest message goes on top, above the older text.
				editText.setText(str + "\n" + editText.getText());				
				mHandler_msg.removeCallbacks(this);
			}
			
		});		
		
	}
	
	/* ================================================== */
	/*                        MISC                        */
	/* ================================================== */
	
	
	/** RELEASE */
	private void release() {
				
		runnable     = null;
		runnable_msg = null; // Release runner 
	
		// Finish CCM 
		cconnector_model.finish();		 
		
	}
	
	
}
