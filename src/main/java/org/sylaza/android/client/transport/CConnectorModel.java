/*
 * Drives an MRCP-over-RTSP client session. A background AsyncTask runs a TCP Client whose received
 * events are republished to the UI thread and fed into Event, a linear state machine that sends
 * the next request or confirmation through mTcpClient at each step. Incoming packets pass through
 * rtsp_protocol and then dataParser, and CaptureAudio opens the shared player and recorder at the
 * ip and port held in Parser's static audio_player and audio_recorder fields. Microphone states
 * and AR commands then steer those two, and finish stops the client and audio. Trace output goes
 * to the CConnectorModelInterface through SysMsg.
 */
package org.sylaza.android.client.transport;

import android.os.AsyncTask;
import android.os.Handler;

import org.sylaza.android.audio.AudioInterface;
import org.sylaza.android.audio.AudioPlayer;
import org.sylaza.android.audio.AudioRecorder;
import org.sylaza.android.audio.Microphone;
import org.sylaza.android.config.Descriptor;
import org.sylaza.android.config.flags;
import org.sylaza.android.mrcp.MrcpProtocol;
import org.sylaza.android.mrcp.MrcpRequest;
import org.sylaza.android.mrcp.MrcpResponse;
import org.sylaza.android.rtsp.RtspProtocol;
import org.sylaza.android.tcp.Client;
import org.sylaza.android.tcp.ClientInterface;
import org.sylaza.config.Parser;
import org.sylaza.config.ParserInterface;

public class CConnectorModel implements ClientInterface, AudioInterface, ParserInterface {

    private Client mTcpClient;
                
    /**
     * Step numbers for State. Event walks them in order from S1 to S8, and once in S8 it stays
     * there.
     */
    private final int S0 = 0, S1 = 1, S2 = 2, S3 = 3, S4 = 4, S5 = 5, 
    			S6 = 6, S7 = 7, S8 = 8;
    
    /**
     * Current step of the session; it is changed only by Event and StartMRCPSession.
     */
    private int State  = S1;
    
    /**
     * Handed to the Client as its ClientInterface, which this class implements.
     */
    private ClientInterface client_interface = this;
    private CConnectorModelInterface model_interface;
    /**
     * Set by MRCPSetUp and cleared by the next ProcessMRCPDataPacket, so only the first data
     * packet after SetUp is parsed with the false flag.
     */
    private boolean startMrcpSession = false;
    
    private static final String AR_DISABLE = "AR_DISABLE";
    private static final String AR_ENABLE = "AR_ENABLE";
    
    private MrcpRequest mrcp_request = new MrcpRequest();
    private MrcpResponse mrcp_response = new MrcpResponse();
    private MrcpProtocol mrcp_protocol = new MrcpProtocol();
    /**
     * Built around the same mrcp_protocol instance, so both work on one MrcpProtocol object.
     */
    private RtspProtocol rtsp_protocol = new RtspProtocol(mrcp_protocol);
    private Parser dataParser = null;
    
    /**
     * Static, so one player and recorder are shared by all instances. They are null until
     * CaptureAudio runs and again after finish, and AudioController and ARController dereference
     * them.
     */
    private static AudioPlayer player = null;
    private static AudioRecorder recorder = null;
    
    /**
     * The no-argument Handler constructor binds to the Looper of the thread creating this object,
     * so an instance must be built on a thread that has one, such as the UI thread.
     */
    private Handler mHandler_player = new Handler();
    private Handler mHandler_player_msg = new Handler();

    private Handler mHandler_recorder = new Handler();
    private Handler mHandler_recorder_msg = new Handler();
    
    private Handler mHandler_msg = new Handler();
    private Handler mHandler_client_msg = new Handler();
    
    public CConnectorModel(CConnectorModelInterface model_interface) { 
    	this.model_interface = model_interface;
    	
    	if((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg( "# CConnectorModel ...");
    	
    	// The parser takes this object as its ParserInterface, so its messages come back through
    	// methods such as ParserMSG.
    	dataParser = new Parser(mHandler_msg, this);
    	
		State = S1;
		
		// Connecting happens on the AsyncTask's worker thread; every received event then comes
		// back through Event.
		new connectTask().execute("");
    }
                 
    @Override
    public void Event(String event, String packet) {
    	
    	if((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg( "# Event processing ... ");
    	
    	if((Descriptor.trace & flags.TRACE_FSM) > 0)
			SysMsg( "# CConnectorModel ..." + event + " / " + packet + "/ going from " + State + "#");
    	
    	// Each event moves State one step whether or not its name matches; a matching name also
    	// triggers that step's send. Example: in S2, "connected" sends the GetParams request and
    	// ends in S3, while any other event reaches S3 without sending.
    	switch(State) {
    		case S1: if(event.equals("configure")) {};	
    				State++;
    		break;
    		case S2: if(event.equals("connected")) { 
    							// StartMRCPSession resets State to S2, so the State++ below still
    							// lands on S3.
    							StartMRCPSession();
    							MRCPGetParams();
					};
    				State++; 
    		break;
    		case S3: if(event.equals("rtsp_getparams")) {  
    								ProcessMRCPPacket(packet);
    								ASRModules();
    								MRCPSetParams();
    		};
    		State++;
    		break;
    		case S4: if(event.equals("rtsp_setparams")) { 
    								ProcessMRCPPacket(packet);    						
    								MRCPSetUp();			
    		
    		};
    		State++;
    		break;
    		case S5: if(event.equals("rtsp_configuration")) { 
    								ProcessMRCPPacket(packet);    						
    								MRCPAnnounce();			
    		};
    		State++;
    		break;
    		case S6: if(event.equals("rtsp_speakinprogress")) {  
    								ProcessMRCPPacket(packet);
    								MRCPConfirmation();
    		};
    		State++;
    		break;
    		case S7: if(event.equals("rtsp_announce")) {  
    								ProcessMRCPDataPacket(packet);
    								// Audio opens only after the data announce has been parsed,
    								// and the confirmation is sent once both channels are started.
    								CaptureAudio();
    								MRCPConfirmation();
    			};	
    			State++;
    		break;
			// S8 has no State++, so every later event is handled here; announce and
			// speak-in-progress packets keep being parsed.
			case S8: if(event.equals("rtsp_announce")) {  
				ProcessMRCPPacket(packet);    						
    			};
    		
    			if(event.equals("rtsp_speakinprogress"))
    								ProcessMRCPPacket(packet);    						
    			
				
			break;
					
    	}   
    	
    	if((Descriptor.trace & flags.TRACE_FSM) > 0)
			SysMsg( "# CConnectorModel ... going into !!!-> " + State + "#");
    }
    
    public void StartMRCPSession() {
    	if((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg( "# StartMRCPSession ...");    	
    	
    	State = S2;
    }
    
    public void MRCPGetParams() {
    	String request = mrcp_request.GetParams();
    	
    	if((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg( "# MRCPGetParams ... " );
    	
    	if((Descriptor.trace & flags.TRACE_PACKET) > 0)
			SysMsg("# MRCPGetParams ... " + request); 
    	
    	mTcpClient.sendMessage(request);
    }
    
    public void ProcessMRCPPacket(String packet) {
    	if((Descriptor.trace & flags.TRACE_ACTION) > 0)
    		SysMsg( "# ProcessMRCPPacket ...");
    	
    	if((Descriptor.trace & flags.TRACE_PACKET) > 0)
    		SysMsg( "# ProcessMRCPPacket ... " + packet);
    	
    	String data = rtsp_protocol.Parse(packet);
    	
    	// The RTSP body is wrapped in one XML root element, so several top-level elements in data
    	// still form a single document.
    	dataParser.Parse("<XML>\n" + data + "</XML>");
    	
    	if((Descriptor.trace & flags.TRACE_AUDIO) > 0) {
    		SysMsg("<<<<<<<<<<" + Parser.audio_player.ip + "/" + Parser.audio_player.port + ">>>>>>>>>>>"); 
    		SysMsg("<<<<<<<<<<" + Parser.audio_recorder.ip + "/" + Parser.audio_recorder.port + ">>>>>>>>>>>"); 
    	}
    	
    	// The ASR trace prints data only up to its first CRLF.
    	if(packet.contains("ASR_OUTPUT")) {
    		
    		if((Descriptor.trace & flags.TRACE_ASR) > 0 )
    			SysMsg("# ProcessMRCPPacket ... ASR - " + data.substring(0, data.indexOf("\r\n")));    		
    	}    	
    }
    
    public void ASRModules() {
    	if((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg( "# ASRModules ...");
    }
    
    public void MRCPSetParams() {
    	// SetParams gets a fixed placeholder body ending in a blank line.
    	String request = mrcp_request.SetParams("<empty>\r\n\r\n");
    	
    	if((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg( "# MRCPSetParams ...");
    	
    	if((Descriptor.trace & flags.TRACE_PACKET) > 0)
			SysMsg( "# MRCPSetParams ..." + request); 
    	
    	mTcpClient.sendMessage(request);
    }
    
    public void MRCPSetUp() {
    	String request = mrcp_request.SetUp();
    	
    	if((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg( "# MRCPSetUp ...");
    	
    	if((Descriptor.trace & flags.TRACE_PACKET) > 0)
			SysMsg( "# MRCPSetUp ..." + request);
    	
    	mTcpClient.sendMessage(request);
    	
    	// Marks the next data packet as the first after SetUp; see ProcessMRCPDataPacket.
    	startMrcpSession = true;
    }
    
    public void MRCPAnnounce() {
    	String request = mrcp_request.Announce();
    	
    	if((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg( "# MRCPAnnounce ...");
    	
    	if((Descriptor.trace & flags.TRACE_PACKET) > 0)
			SysMsg( "# MRCPAnnounce ..." + request); 
    	
    	mTcpClient.sendMessage(request);
    	
    }
    
    public void MRCPConfirmation() {
    	String response = mrcp_response.Confirmation("");
    	
    	if((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg( "# MRCPConfirmation ... ");
    	
    	if((Descriptor.trace & flags.TRACE_PACKET) > 0)
			SysMsg( "# MRCPConfirmation ... " + response); 
    	
    	mTcpClient.sendMessage(response);
    }
    
    public void ProcessMRCPDataPacket(String packet) {
    	if((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg( "# ProcessMRCPDataPacket ... ");
    	
    	if((Descriptor.trace & flags.TRACE_PACKET) > 0)
			SysMsg( "# ProcessMRCPDataPacket ... " + packet); 
    	
    	if(startMrcpSession) {
    		// The first data packet after SetUp uses false; each later one uses true until
    		// MRCPSetUp sets the flag again.
    		rtsp_protocol.ParseData(packet, false);
    		
    		startMrcpSession = false;
    	}
    	
    	else 
    		rtsp_protocol.ParseData(packet, true);
    }
    
    public void CaptureAudio() {
    	if((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg( "# CaptureAudio ... ");
    	
    	//Preparation/initialisation of player and recorder classes
    	player = new AudioPlayer(Parser.audio_player.ip, (int) Parser.audio_player.port, 
					mHandler_player, mHandler_player_msg, this);    
    	
    	recorder = new AudioRecorder(Parser.audio_recorder.ip, (int) Parser.audio_recorder.port, 
    					mHandler_recorder, mHandler_recorder_msg,this);
    	
    	// Both are started, then left in the mode MIC_STATE_NORMAL also sets: recording paused,
    	// playback running.
    	recorder.start();     	
    	player.start();
    	
    	//controlling audio output - recording / playing
    	recorder.pauseAudio();
    	player.resumeAudio();
    	
    }

    /**
     * NORMAL and DISABLED both pause recording and resume playing, and PRESSED does the reverse;
     * any other value changes neither. recorder and player must already exist, so CaptureAudio
     * must have run.
     */
    public void AudioController(int state) {
    	
    	switch (state) {
    		case Microphone.MIC_STATE_NORMAL:  
    			if((Descriptor.trace & flags.TRACE_ACTION) >0) 
					SysMsg( "# Pause recording / resume playing ... ");
    			
    			recorder.pauseAudio();
    			player.resumeAudio();			
    			
    		break;
    		
    		case Microphone.MIC_STATE_PRESSED:
    			if((Descriptor.trace & flags.TRACE_ACTION) >0) 
					SysMsg( "# Resume recording / pause playing+interrupt TTS ... ");
    			
    			player.pauseAudio();
    			recorder.resumeAudio();
    		break;    		 
    		
    		case Microphone.MIC_STATE_DISABLED:
    			if((Descriptor.trace & flags.TRACE_ACTION) >0) 
					SysMsg( "# Pause playing and recording + disabling microphone ... ");
				
    			recorder.pauseAudio();
    			player.resumeAudio();
    		break;
    	}
    	
    	if((Descriptor.trace & flags.TRACE_ACTION) >0) 
			SysMsg( "# setMicrophoneState " + dataParser.arcontroller_command);	
    }
        
    /**
     * Stops the TCP client, and the recorder and player where CaptureAudio has made them; these
     * are then dropped, so that a later instance does not stop them a second time.
     */
    public void finish() {
    	 
    	if((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg( "# Finish SIPINA client ... ");    	
    	
    	mTcpClient.stopClient();
    	if(recorder != null) recorder.finish();
    	if(player != null) player.finish();
    	recorder = null;
    	player = null;
    }

	/**
	 * Runs the TCP client off the UI thread. Its message callback calls publishProgress, which
	 * AsyncTask delivers to onProgressUpdate on the UI thread, so Event is entered only there.
	 */
	public class connectTask extends AsyncTask <String, String, Client> {

		@Override
		protected Client doInBackground(String... message) {
			
			mTcpClient = new Client(client_interface, mHandler_client_msg, new Client.OnMessageReceived() {
				@Override 
				public void messageReceived(String event, String message){ 
					publishProgress(new String[]{event, message});
				}
			});
			
			mTcpClient.run();

			// The task returns null; the Client is reached through the mTcpClient field, so sends
			// work only after the assignment above.
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			
			// values holds the event name and the message in that order, as built in
			// messageReceived.
			Event(values[0],values[1]);
		}
	}

	@Override
	public void SysMsg(String message) {
		// All trace output from this class ends up in the owner's SysMsg.
		model_interface.SysMsg(message);		
	}
	
	@Override
	public void APStatus(String status) {
		// The status goes out as a request built by MrcpRequest.APStatus over the same TCP
		// connection.
		String response = mrcp_request.APStatus(status);
    	
    	if((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg( "# APStatus ...");
    	
    	if((Descriptor.trace & flags.TRACE_PACKET) > 0)
			SysMsg( "# APStatus ..." + response); 
    	
    	mTcpClient.sendMessage(response);
	}

	@Override
	public void ARController(String command) {
		
		if((Descriptor.trace & flags.TRACE_ACTION) > 0)
			SysMsg("# ARController ... #" + command + "#"+ command.equals(AR_ENABLE) + "#");
				
		// Exact, case-sensitive match; any other command changes nothing. Both branches leave
		// recording paused and playback running and differ only in the microphone state reported
		// to the owner.
		if(command.equals(AR_DISABLE)) { 	
			if((Descriptor.trace & flags.TRACE_ACTION) > 0)
				SysMsg( "# Pause playing and recording + disabling microphone ... ");
			
			model_interface.AudioStatus(Microphone.MIC_STATE_DISABLED);
			
			recorder.pauseAudio();
			player.resumeAudio();
		}
		else if(command.equals(AR_ENABLE)) {
			if((Descriptor.trace & flags.TRACE_ACTION) > 0) 
				SysMsg( "# Pause recording / resume playing ... ");
			
			model_interface.AudioStatus(Microphone.MIC_STATE_NORMAL);
			
			recorder.pauseAudio();
			player.resumeAudio();
		}
	}

	@Override
	public void ParserMSG(String message) {		
		// Parser messages are prefixed before they reach the owner's SysMsg.
		model_interface.SysMsg("# ParserMSG ..." + message);		
	}
	
}
