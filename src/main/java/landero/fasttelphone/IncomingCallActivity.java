/*
 * Runs the full-screen answer screen for an incoming SIP call from a configured door. onCreate
 * parses the config file, matches the caller's SIP user name to a door, starts the ringtone
 * service and MJPEG video of that door's camera, and starts a 750 ms poller that closes the screen
 * once the shared service reports no call. The call itself lives in the ft2100SipService
 * singleton, which every handler reads directly. Answering, opening the door, switching cameras
 * and hanging up are driven by button handlers that send the door's or camera's DTMF codes through
 * SendDtmfFromCode.
 */
package landero.fasttelphone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class IncomingCallActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Read by answer() and set to null by onEndCallButtonClick; the other handlers use the
	 * singleton's call instead.
	 */
	public SipAudioCall lcall;
	private SipAudioCall.Listener llistener;
	public SipManager manager;

	
	public SipManager mSipManager = null;
	public SipProfile mSipProfile = null;
	
	public IncomingCallReceiver callReceiver;
	
	private MediaPlayer player;
	private Intent NewIntent;
	private Intent SecondIntent;
	
	/**
	 * The current MJPEG view. onStartVideo replaces it each time, stopping the old one first; it
	 * is also stopped before showing the camera list, the keypad or hanging up.
	 */
	private MjpegView mv = null;
	private String selectedCamera;
	/**
	 * Door name parsed back out of the door label's text, so it depends on the label keeping the
	 * form "<DoorText> <name>"; the camera list handlers pass it on to onStartVideo.
	 */
	private String CurrentDoor;
	/**
	 * Set when the keypad activity is launched and consumed once in onResume to restart the video.
	 */
	private boolean RestartVideoNeed;
	private static boolean callState;
	/**
	 * Filled once in onCreate from the config file; every loop over these arrays stops at the
	 * array length or at the first null entry.
	 */
	private ConfigManager.CameraInformations[] localCamInfos = null;
	private ConfigManager.DoorInformations[] localDoorInfos = null;
	private BroadcastReceiver mReceiver;
	
	/**
	 * Starts a background scheduler whose task runs on the UI thread; the scheduler is shut down
	 * only when the poll finds no call.
	 */
	private void CheckForEndofCall()
	{
		// Polls the sip service and closes the screen once the call is gone
		final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		 // First check after 750 ms, then every 750 ms. When the singleton's call is gone, the
		 // scheduler is shut down, the ringtone is stopped and the activity finishes.
		 scheduler.scheduleAtFixedRate(new Runnable() {
		   public void run() {
		        runOnUiThread(new Runnable() {      
		          @Override
		          public void run() {
					if (ft2100SipService.instance().getSipCall() == null) {
						scheduler.shutdown();
						stopService(new Intent(getApplicationContext(), RingToneService.class));
						IncomingCallActivity.this.finish();
					}
		          }
		        });
		   }
		 }, 750, 750, TimeUnit.MILLISECONDS);
		
	}

	/**
	 * Answering is left to the SIP service.
	 */
	public void initiateCall() { 
		ft2100SipService.instance().AnswerToCall();
    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The config must be parsed before anything below reads localDoorInfos or localCamInfos.
		ConfigManager oconfig = new ConfigManager();
		
		oconfig.analyseConfigFile();
		
    	localCamInfos = oconfig.GetCamerasInfos();
    	localDoorInfos = oconfig.GetDoorsInfos();
		
		RestartVideoNeed = false;
		
		// The ringing call starts in speaker mode; answering switches speaker mode off again.
		if (ft2100SipService.instance().getSipCall() != null)
		{
			ft2100SipService.instance().getSipCall().setSpeakerMode(true);
		}
		
		setContentView(R.layout.activity_ft2100_client__configurator);
		
		selectedCamera = "";

				
		TextView doortvtoupdate = (TextView) findViewById(R.id.textDoorSelected);
		TextView cameratvtoupdate = (TextView) findViewById(R.id.textCameraSelected);
				
		AudioManager aManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
		aManager.setMode(AudioManager.MODE_NORMAL);

        NewIntent = new Intent(this, RingToneService.class);

		String UserName = "";
        /*
		 * Retrieve the caller's user name from the sip call
		 * */
		if (ft2100SipService.instance().getSipCall() != null)
		{
			// With no call, UserName stays "" and is only matched by a door whose stripped Tel is
			// also "".
			UserName = ft2100SipService.instance().getSipCall().getPeerProfile().getUserName();
		}
		
		// Finds the door whose Tel matches the caller, e.g. Tel "sip:1001@host" loses "sip:" to
		// give "1001@host" and is cut at "@" to give "1001", which is compared with the peer user
		// name. The first match wins; memindic and memindic2 stay -1 when nothing matches.
		int indic = 0;
		boolean trouve = false;
		int memindic = -1;
		int memindic2 = -1;
		while ((indic < localDoorInfos.length) && (localDoorInfos[indic] != null) && (trouve == false))
		{
			String tmptel = localDoorInfos[indic].Tel;

			if (tmptel.startsWith("sip:"))
			{
				tmptel = tmptel.substring(4);
			}

			if (tmptel.indexOf("@") != -1) {
				tmptel = tmptel.substring(0, (tmptel.indexOf("@")));
			}
			
			if (tmptel.equals(UserName))
			{
				trouve = true;
				memindic = indic;
				doortvtoupdate.setText(getString(R.string.DoorText) + " " + localDoorInfos[indic].DoorName);
				
				int indic2 = 0;
				boolean trouvecamera = false;
				// For the matched door, the first camera with the same CameraNumber is remembered
				// in memindic2 for the video start below.
				while ((indic2 < localCamInfos.length) && (localCamInfos[indic2] != null) && (trouvecamera == false))
				{
					if (localCamInfos[indic2].CameraNumber.equals(localDoorInfos[indic].CameraNumber))
					{
						trouvecamera = true;
						cameratvtoupdate.setText(getString(R.string.DoorText) + localCamInfos[indic2].CameraName);
						memindic2 = indic2;
					}
					indic2 = indic2 + 1;
				}
			}
			
			
			indic = indic + 1;
		}		
		
		
		// On a SIP error the ring-back service is stopped and the screen is closed on the UI
		// thread; an ended call is left to the poller.
		llistener = new SipAudioCall.Listener() {
			
            @Override
            public void onCallEnded(SipAudioCall call) {
            }
            
            @Override
            public void onError(SipAudioCall call, int error,
                    String errorMessage) {
            	stopService(new Intent(getApplicationContext(), RingBackToneService.class));
                        runOnUiThread(new Runnable() {
                            public void run() {
                                finish();
                            }
                        });                    
           }

        };
        
        
        // Starts the ringtone; any failure is swallowed so the screen still opens. Answering or
        // the poller stops it.
        try {
			startService(NewIntent);
        }
        catch(Exception e) {
			
		}
        
		// Video starts only when both a door and its camera were found, since memindic2 is set
		// only inside the door match.
		if (memindic2 != -1)
		{
			onStartVideo(localDoorInfos[memindic].DoorName, localCamInfos[memindic2].CameraName, localCamInfos[memindic2].GetCameraAddress(), localCamInfos[memindic2].getCameraUrl()
					                                    ,  localCamInfos[memindic2].getUserName(), localCamInfos[memindic2].getPassword());	
		}
		
		// Buttons are set up after onStartVideo because onStartVideo calls setContentView again;
		// views fetched before that call would belong to the replaced layout.
		Button tmpbuttonAC = (Button) findViewById(R.id.buttonAnswerCall);
		tmpbuttonAC.setOnClickListener(this);
		tmpbuttonAC.setVisibility(tmpbuttonAC.VISIBLE);
		
		Button tmpbutton = (Button) findViewById(R.id.buttonEndCall);
		callState = false;
		tmpbutton.setOnClickListener(this);
		
		Button tmpbutton2 = (Button) findViewById(R.id.buttonOpenDoor);
		tmpbutton2.setBackgroundResource(R.drawable.bluebutton);
		tmpbutton2.setText(R.string.ButtonTextOpenDoor);
		tmpbutton2.setTextColor(Color.WHITE);
		tmpbutton2.setOnClickListener(this);
		// Door opening and camera switching stay hidden until the call is answered.
		tmpbutton2.setVisibility(tmpbutton2.GONE);
		
		Button tmpbutton3 = (Button) findViewById(R.id.buttonOtherCamera);
		tmpbutton3.setTextColor(Color.WHITE);
		tmpbutton3.setOnClickListener(this);
		tmpbutton3.setVisibility(tmpbutton3.GONE);
		
		Button tmpbutton4 = (Button) findViewById(R.id.buttonKeyboardCall);
		tmpbutton4.setTextColor(Color.WHITE);
		
		// The keypad button shows only in developer mode and when the stored developer password
		// equals a fixed string.
		Boolean devmode = GetPreferenceBoolbyName("developper_mode");
		if ((devmode == true) && (GetPreferenceStringbyName("dev_mode_password").equals("HiddenKeyboard"))) 
		{
			tmpbutton4.setVisibility(tmpbutton4.VISIBLE);
		}
		else
		{
			tmpbutton4.setVisibility(tmpbutton4.GONE);
		}
		
		// Must run last so the poller starts once the screen is fully set up.
		CheckForEndofCall();
		
	}
	
	
	private void ChangeCameraView(String camName) {
		
		
	}

	/**
	 * Single click handler for the buttons registered in onCreate, dispatched on the view id.
	 */
	public void onClick(View src) {
		switch (src.getId()) {
		
		case R.id.buttonEndCall:
			// The door's end-call DTMF is sent before endCall, while the call can still carry
			// tones; SendDtmfFromCode does nothing if the call is already gone.
			SendDtmfFromCode(DoorSearchForEndCallDTMF());
			
            try {
            	if (ft2100SipService.instance().getSipCall() != null)
            	{
	                ft2100SipService.instance().getSipCall().endCall();
            	}	
            } catch (SipException e) {
                e.printStackTrace();
            }
            
            if (mReceiver != null) {
				unregisterReceiver(mReceiver);
			}
			callState = false;
			finish();
			
			break;
		// Sends the current door's DTMF only while the call is active; any exception while parsing
		// the label or sending is swallowed.
		case R.id.buttonOpenDoor:
			Log.d("Door open click", "onClick: open door by dtmf");
			if (ft2100SipService.instance().getSipCall() != null)
			{
				if (ft2100SipService.instance().getSipCall().isInCall()) 
				{
					boolean trouve = false;
					
					try {
		    			TextView curdoor = (TextView) findViewById(R.id.textDoorSelected);
		    			CurrentDoor = curdoor.getText().toString();
						// Strips the DoorText prefix plus the separating space, e.g. "<DoorText>
						// Gate" gives "Gate".
						CurrentDoor = CurrentDoor.substring(getString(R.string.DoorText).length()+1);
						String DTMFFromDoor = "";
						int cpteur = 0;
						while ((cpteur < localDoorInfos.length) && (localDoorInfos[cpteur] != null) && (trouve == false))
						{
							if (localDoorInfos[cpteur].DoorName.equals(CurrentDoor.trim()))
							{
								trouve = true;
								DTMFFromDoor = localDoorInfos[cpteur].DTMF;
								// A door with no DTMF configured gets "2"; when no door matches,
								// "" is sent, which sends no tone.
								if (DTMFFromDoor.equals("")) 
								{
									DTMFFromDoor = "2";
								}
								
								if (GetPreferenceBoolbyName("developper_mode"))
								{
									Context context = this;
									CharSequence text = "DTMF to send = "+DTMFFromDoor;
									int duration = Toast.LENGTH_SHORT;

									Toast toast = Toast.makeText(context, text, duration);
									toast.show();
								}							
							}
							
							cpteur = cpteur + 1;
						}
						
						SendDtmfFromCode(DTMFFromDoor);
					}
					catch (Exception e)
					{
						
					}

				}
			}
			
			break;
		// Replaces the call screen with a list of cameras; picking one reloads the call layout
		// through onStartVideo.
		case R.id.buttonOtherCamera:
			TextView localtv = (TextView) findViewById(R.id.textDoorSelected);
			CurrentDoor = localtv.getText().toString();
			// Only the prefix length is removed here, so the name keeps its leading space;
			// onStartVideo adds another when rebuilding the label.
			CurrentDoor = CurrentDoor.substring(getString(R.string.DoorText).length());
		
			// From here on the call-screen views are no longer in the layout until onStartVideo
			// restores it.
			setContentView(R.layout.mainlist);
			
	        ListView mainListView = (ListView) findViewById( R.id.mainListView );  
	        
	        ConfigManager ocfg = new ConfigManager();
	        ocfg.analyseConfigFile();
	        final ConfigManager.CameraInformations[] tmpcamsconfig = ocfg.GetCamerasInfos();
	        
	        // Cameras with an empty name are left out, so cameraindexes maps each list row back to
	        // its config index, e.g. with camera 0 unnamed, row 0 maps to index 1.
	        ArrayList<String> newarray = new ArrayList<String>();
	        final ArrayList<Integer> cameraindexes = new ArrayList<Integer>();
	        int i = 0;
	        while ((i < tmpcamsconfig.length) && (tmpcamsconfig[i] != null))
	        {
	        	if (tmpcamsconfig[i].CameraName.isEmpty() == false)
	        	{
	        		newarray.add(tmpcamsconfig[i].CameraName);
	        		cameraindexes.add(i);
	        	}
	        	
	        	i = i + 1;
	        }
	        
	        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow, newarray);  

	    	mainListView.setAdapter( listAdapter );
	    	mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	 @Override
	    	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		 // The list leaves out unnamed cameras: back to the camera's own index
	    		 position = cameraindexes.get(position);
	                
	                selectedCamera = tmpcamsconfig[position].CameraName;
	                if (tmpcamsconfig[position].DTMF.equals("") == false) 
	                { 
	                	SendDtmfFromCode(tmpcamsconfig[position].DTMF);
	                }
	                // The config index is used in localCamInfos too, which relies on both arrays
	                // coming from parsing the same config file.
	                onStartVideo(CurrentDoor, localCamInfos[position].CameraName, localCamInfos[position].GetCameraAddress(), localCamInfos[position].getCameraUrl()
	                		                                    ,  localCamInfos[position].getUserName(), localCamInfos[position].getPassword());	
	                
	         }
	      });
	    	
	    	
			break;
		// Stops the ringtone, answers with a 30 second timeout, routes audio away from the
		// speaker, makes sure the microphone is not muted and starts audio, then swaps the answer
		// button for the in-call buttons.
		case R.id.buttonAnswerCall:
			Log.d("incoming call activity", "onClick: starting srvice");
			stopService(new Intent(this, RingToneService.class));
			callState = true;
            try {
            	if (ft2100SipService.instance().getSipCall() != null)
            	{
            		ft2100SipService.instance().getSipCall().answerCall(30);
            		
					// toggleMute flips the state, so it is called only when the call is muted to
					// end up unmuted.
					ft2100SipService.instance().getSipCall().setSpeakerMode(false);

					/* Make sure to set mute off */
					if (ft2100SipService.instance().getSipCall().isMuted()) {
						ft2100SipService.instance().getSipCall().toggleMute();
					}
					ft2100SipService.instance().getSipCall().startAudio();
            	}
				
				
            } catch (SipException e) {
                e.printStackTrace();
            }
            
            // The buttons are updated even if answering threw, since the exception is only logged.
            Button tmpbuttonAC = (Button) findViewById(R.id.buttonAnswerCall);

            tmpbuttonAC.setVisibility(tmpbuttonAC.GONE);
    		
     		Button tmpbuttonOD = (Button) findViewById(R.id.buttonOpenDoor);
     		tmpbuttonOD.setVisibility(tmpbuttonOD.VISIBLE);
            
     		Button tmpbuttonOC = (Button) findViewById(R.id.buttonOtherCamera);
     		tmpbuttonOC.setVisibility(tmpbuttonOC.VISIBLE);
     		
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * Rebuilds the call layout, maximises call and music volume with the speakerphone off,
	 * relabels door and camera, and starts MJPEG playback on a background thread. sWizId is shown
	 * as the door name.
	 */
	public void onStartVideo(String sWizId, String sCamName, String IPAdresse, String sUrl, String sCamLogin, String sCamPassword)
	{
		// Re-inflating the layout resets the buttons to their layout defaults, so visibility and
		// listeners set earlier are not carried over.
		setContentView(R.layout.activity_ft2100_client__configurator);
		
		
		AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		am.setSpeakerphoneOn(false);
		am.setMicrophoneMute(false);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);

		
		TextView selectedDoor = (TextView) findViewById(R.id.textDoorSelected);
		selectedDoor.setText(getString(R.string.DoorText)+ " "+sWizId);
		
		TextView selectedCam = (TextView) findViewById(R.id.textCameraSelected);
		selectedCam.setText(getString(R.string.CameraText)+ " "+sCamName);
		
		// A camera without its own address falls back to the "server_identity" preference; if that
		// is also empty, no video starts.
		if (IPAdresse.equals(""))
		{
			IPAdresse = GetPreferenceStringbyName("server_identity");
		}
		
		String URL = "http://"+ IPAdresse;
		if (sUrl.equals(":/"))
		{
			URL = URL+":82/goform/stream?cmd=get&channel=4";
		}
		else
		{
			URL = URL+sUrl;
		}
		// Keeps the window full screen after the layout is replaced.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    
		Button tmpbutton4 = (Button) findViewById(R.id.buttonKeyboardCall);
		
		Boolean devmode = GetPreferenceBoolbyName("developper_mode");
		if ((devmode == true) && (GetPreferenceStringbyName("dev_mode_password").equals("HiddenKeyboard"))) 
		{
			tmpbutton4.setVisibility(tmpbutton4.VISIBLE);
		}
		else
		{
			tmpbutton4.setVisibility(tmpbutton4.GONE);
		}
		
		// Final copies so the thread below can capture them.
		final String llURL = URL;
		final String lsCamLogin = sCamLogin;
		final String lsCamPassword = sCamPassword;
		final String lIPAdresse = IPAdresse;
		
		if (lIPAdresse.equals("") == false)
		{
			if (mv != null)
			{
				mv.stopPlayback();
			}
			
			// The old view is stopped before the new one takes over the same surface.
			SurfaceView mSurfaceView = (SurfaceView)this.findViewById(R.id.surfaceView1);
			mv = new MjpegView(this, mSurfaceView);
			
		    // Opening the stream is network work, so it runs off the UI thread; failures are only
		    // logged and leave the view without a source.
		    Thread thread = new Thread() {
		        @Override
		        public void run() {
		           
		           
		            try {
		            	MjpegInputStream in = MjpegInputStream.read(lIPAdresse, llURL, lsCamLogin, lsCamPassword);
		                		                
		                mv.setSource(in);
		                mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
		                mv.showFps(true);
		            } catch (Exception e) { 
		            	e.printStackTrace();
		            }
		        }   
		    };

		    thread.start();
		}
	}
	
	/**
	 * Builds the peer's user@domain status string from the call
	 *
	 * @param call
	 */
	public void updateStatus(SipAudioCall call) {
		// Uses the display name when present and the user name otherwise, e.g. user "1001" on
		// domain "d" gives "1001@d".
		String useName = call.getPeerProfile().getDisplayName();
		if (useName == null) {
			useName = call.getPeerProfile().getUserName();
		}
		updateStatus(useName + "@" + call.getPeerProfile().getSipDomain());
	}

	/**
	 * Posts a status update to the UI thread
	 *
	 * @param status
	 */
	public void updateStatus(final String status) {
		this.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}
	
	/**
	 * Same door-opening logic as the open-door case of onClick, taking a View as click handlers
	 * do, but an exception here is not caught.
	 */
	public void onOpenDoorButtonClick(View view) {
		if (ft2100SipService.instance().getSipCall() != null)
		{
			if (ft2100SipService.instance().getSipCall().isInCall()) 
			{
				boolean trouve = false;
				
    			TextView curdoor = (TextView) findViewById(R.id.textDoorSelected);
    			CurrentDoor = curdoor.getText().toString();
					CurrentDoor = CurrentDoor.substring(getString(R.string.DoorText).length()+1);
					String DTMFFromDoor = "";
					int cpteur = 0;
					while ((cpteur < localDoorInfos.length) && (localDoorInfos[cpteur] != null) && (trouve == false))
					{
						if (localDoorInfos[cpteur].DoorName.equals(CurrentDoor.trim()))
						{
							trouve = true;
							DTMFFromDoor = localDoorInfos[cpteur].DTMF;
							if (DTMFFromDoor.equals("")) 
							{
								DTMFFromDoor = "2";
							}
							
							if (GetPreferenceBoolbyName("developper_mode"))
							{
								Context context = this;
								CharSequence text = "DTMF to send = "+DTMFFromDoor;
								int duration = Toast.LENGTH_SHORT;

								Toast toast = Toast.makeText(context, text, duration);
								toast.show();
							}							
						}
						
						cpteur = cpteur + 1;
					}
					
					SendDtmfFromCode(DTMFFromDoor);
				
			}			
		}
	}
	
	/**
	 * Sends each character of the string as one DTMF tone, paced at least about 350 ms apart;
	 * nothing happens without a call, and any SIP exception stops the remaining tones silently.
	 */
	public void SendDtmfFromCode(String DTMFtoSend)
	{
		if (ft2100SipService.instance().getSipCall() != null)
		{
		
			try 
			{
			
			int longeur = 0;
			// An empty string sends nothing.
			while ((DTMFtoSend.length() > 0) && (longeur < DTMFtoSend.length()))
			{
			        Date interestingDate = new Date();
			        
					char tmpchar = DTMFtoSend.charAt(longeur);
					
					// Maps characters to the tone codes sendDtmf takes: digits to 0 to 9, "*" to
					// 10, "#" to 11 and A to D, in either case, to 12 to 15. Other characters are
					// skipped but still take a pause.
					switch (tmpchar)
					{
					case 'a':
					case 'A': ft2100SipService.instance().getSipCall().sendDtmf(12);break;
					case 'b':
					case 'B': ft2100SipService.instance().getSipCall().sendDtmf(13);break;
					case 'c':
					case 'C': ft2100SipService.instance().getSipCall().sendDtmf(14);break;
					case 'd':
					case 'D': ft2100SipService.instance().getSipCall().sendDtmf(15);break;
					
					case '0': ft2100SipService.instance().getSipCall().sendDtmf(0);break;
					case '1': ft2100SipService.instance().getSipCall().sendDtmf(1);break;
					case '2': ft2100SipService.instance().getSipCall().sendDtmf(2);break;
					case '3': ft2100SipService.instance().getSipCall().sendDtmf(3);break;
					case '4': ft2100SipService.instance().getSipCall().sendDtmf(4);break;
					case '5': ft2100SipService.instance().getSipCall().sendDtmf(5);break;
					case '6': ft2100SipService.instance().getSipCall().sendDtmf(6);break;
					case '7': ft2100SipService.instance().getSipCall().sendDtmf(7);break;
					case '8': ft2100SipService.instance().getSipCall().sendDtmf(8);break;
					case '9': ft2100SipService.instance().getSipCall().sendDtmf(9);break;
					case '*': ft2100SipService.instance().getSipCall().sendDtmf(10);break;
					case '#': ft2100SipService.instance().getSipCall().sendDtmf(11);break;
					default : break;
					}
					
					// Keep at least 350 ms between two tones
					long timespent = (((new Date()).getTime() - interestingDate.getTime()));
					// The rest of the 350 ms is slept in five equal steps, e.g. 50 ms spent gives
					// five sleeps of 60 ms. Integer division can leave up to 4 ms short, and an
					// interrupt stops the pause early.
					if (timespent<350)
					{
			            	int cpt = 0;
			            	while (cpt < 5)
			            	{
			            		try {
									Thread.sleep((350-timespent) / 5);
								} catch (InterruptedException e) {
									e.printStackTrace();
									break;
								}
			            		cpt = cpt+1;
			            	}
					}
					longeur = longeur + 1;
				
			}
			}
			catch(Exception e)
			{
				
			};
		}
	}
	
	/**
	 * Back does nothing here, so the screen closes only through hang-up, an error or the
	 * end-of-call poller.
	 */
	@Override
	public void onBackPressed() {
		/* Nothing to do here its a disable key */
	}
	
	/**
	 * Restarts the video for the camera named in the camera label after returning from the keypad,
	 * resending that camera's DTMF first.
	 */
	public void onrestartVideo()
	{
		TextView localtv = (TextView) findViewById(R.id.textDoorSelected);
		String CurrentDoor1 = localtv.getText().toString();
		// If the label holds no more than the prefix, CurrentDoor keeps its previous value.
		if (CurrentDoor1.length() > getString(R.string.DoorText).length())
		{
			CurrentDoor =  CurrentDoor1.substring(getString(R.string.DoorText).length()+1);
		}

		TextView curcam = (TextView) findViewById(R.id.textCameraSelected);
		String curcamname = curcam.getText().toString();
		
		// Takes the text after the first colon and one more character, e.g. "X: Gate" gives
		// "Gate"; without a colon, only the first character is dropped.
		if (curcamname.length() != 0)
		{
			curcamname = curcamname.substring(curcamname.indexOf(":")+2);
		}
		
		int index = -1;

		ConfigManager ocfg = new ConfigManager();
        ocfg.analyseConfigFile();
        ConfigManager.CameraInformations[] tmpcamsconfig = ocfg.GetCamerasInfos();
		
        int i = 0;
        // The first camera with exactly that name wins; with no match nothing restarts.
        while ((i < tmpcamsconfig.length) && (tmpcamsconfig[i] != null) && (index == -1))
        {
        	if (tmpcamsconfig[i].CameraName.equals(curcamname) == true)
        	{
        		index = i;
        	}
        	
        	i = i + 1;
        }
        
        if (index != -1)
        {
        	selectedCamera = tmpcamsconfig[index].CameraName;
        	
        	if (tmpcamsconfig[index].DTMF.equals("") == false) 
	        { 
	        	SendDtmfFromCode(tmpcamsconfig[index].DTMF);
	        }
        	onStartVideo(CurrentDoor, localCamInfos[index].CameraName, localCamInfos[index].GetCameraAddress(), localCamInfos[index].getCameraUrl()
        		                                    ,  localCamInfos[index].getUserName(), localCamInfos[index].getPassword());	
		}
	}
	
	/**
	 * Layout click variant of the other-camera case: stops the video, then shows the named cameras
	 * and maps the picked row back to its config index.
	 */
	public void onSelectOtherCameraButtonClick(View view)
	{
		if (mv != null)
		{
			mv.stopPlayback();
		}

		TextView localtv = (TextView) findViewById(R.id.textDoorSelected);
		CurrentDoor = localtv.getText().toString();
		
		CurrentDoor = CurrentDoor.substring(getString(R.string.DoorText).length()+1);
	
		// Swapping the layout removes the video surface, which is why playback is stopped first.
		setContentView(R.layout.mainlist);
		
        ListView mainListView = (ListView) findViewById( R.id.mainListView );  
        
		ConfigManager ocfg = new ConfigManager();
        ocfg.analyseConfigFile();
        final ConfigManager.CameraInformations[] tmpcamsconfig = ocfg.GetCamerasInfos();
        
        ArrayList<String> newarray = new ArrayList<String>();
        final ArrayList<Integer> cameraindexes = new ArrayList<Integer>();
        int i = 0;
        while ((i < tmpcamsconfig.length) && (tmpcamsconfig[i] != null))
        {
        	if (tmpcamsconfig[i].CameraName.isEmpty() == false)
        	{
        		newarray.add(tmpcamsconfig[i].CameraName);
        		cameraindexes.add(i);
        	}
        	
        	i = i + 1;
        }
        
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow, newarray);  

    	mainListView.setAdapter( listAdapter );
    	
    	mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	 @Override
    	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		 // List rows skip unnamed cameras, so the row is turned back into the config index
    		 // before indexing either array.
    		 position = cameraindexes.get(position);
       	
                selectedCamera = tmpcamsconfig[position].CameraName;
                if (tmpcamsconfig[position].DTMF.equals("") == false) 
                { 
                	SendDtmfFromCode(tmpcamsconfig[position].DTMF);
                }
                onStartVideo(CurrentDoor, localCamInfos[position].CameraName, localCamInfos[position].GetCameraAddress(), localCamInfos[position].getCameraUrl()
                		                                    ,  localCamInfos[position].getUserName(), localCamInfos[position].getPassword());	
                
         }
      });
	}
	
    /**
     * Stops the video and opens the numeric keypad activity for a result; the flag makes onResume
     * restart the video afterwards.
     */
    public void onCallKeyboardClick(View view) {
        Intent newact = new Intent(this, numPad.class);
        newact.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (mv != null)
		{
			mv.stopPlayback();
		}
        newact.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(newact, 0);
        RestartVideoNeed = true;
    }	
    
    /**
     * On return from the keypad, finds the camera named in the label, resends its DTMF and
     * restarts its video; with no match nothing happens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        TextView curcam = (TextView) findViewById(R.id.textCameraSelected);
        String curcamname = curcam.getText().toString();
        
        // Only the prefix length is removed, so the name is compared including any space that
        // follows the prefix.
        curcamname = curcamname.substring(getText(R.string.CameraText).length());
        
    	boolean trouve = false;
    	int index = -1;
    	int i=0;
        while (i < localCamInfos.length && localCamInfos[i] != null && trouve == false)
        {
	        if (localCamInfos[i].CameraName.equals(curcamname))
	        {
	        	trouve = true;
	        	index = i;
	        }
        	
        	i = i + 1;
        }
        
        if (trouve)
        {
        	TextView curdoor = (TextView) findViewById(R.id.textDoorSelected);
        	String curdoorname = curdoor.getText().toString();
        	
        	curdoorname = curdoorname.substring(getText(R.string.DoorText).length());
        	
        	// A camera with an empty DTMF sends nothing before its video restarts.
        	if (localCamInfos[index].DTMF.equals("") == false) 
	        { 
        		SendDtmfFromCode(localCamInfos[index].DTMF);
	        }

        	onStartVideo(curdoorname, localCamInfos[index].CameraName, localCamInfos[index].GetCameraAddress(), localCamInfos[index].getCameraUrl()
        		                                    ,  localCamInfos[index].getUserName(), localCamInfos[index].getPassword());	
 
        }
    }	
	
	/**
	 * Returns the end-call DTMF of the door named in the door label; the name is trimmed before
	 * comparing, so the space left after the prefix does not matter.
	 */
	public String DoorSearchForEndCallDTMF()
	{
		boolean trouve = false;
		
			TextView curdoor = (TextView) findViewById(R.id.textDoorSelected);
			CurrentDoor = curdoor.getText().toString();
			// Also overwrites CurrentDoor, which the camera list handlers read.
			CurrentDoor = CurrentDoor.substring(getString(R.string.DoorText).length());
			String EndCallDTMFFromDoor = "";
			int cpteur = 0;
			while ((cpteur < localDoorInfos.length) && (localDoorInfos[cpteur] != null) && (trouve == false))
			{
				if (localDoorInfos[cpteur].DoorName.equals(CurrentDoor.trim()))
				{
					trouve = true;
					EndCallDTMFFromDoor = localDoorInfos[cpteur].EndCallDTMF;				
					// A door with no end-call DTMF configured gets "9". When no door matches, ""
					// is returned and SendDtmfFromCode sends nothing.
					if (EndCallDTMFFromDoor.equals("")) 
					{
						EndCallDTMFFromDoor = "9";
					}
					
					if (GetPreferenceBoolbyName("developper_mode"))
					{
						Context context = getApplicationContext();
						CharSequence text = "DTMF to send = "+EndCallDTMFFromDoor;
						int duration = Toast.LENGTH_SHORT;
		
						Toast toast = Toast.makeText(context, text, duration);
						toast.show();
					}							
				}
				
				cpteur = cpteur + 1;
			}
			
		
		return EndCallDTMFFromDoor;
	}
	
	/**
	 * Hang-up path: sends the end-call DTMF first, stops the video, ends the call ignoring any
	 * exception, then closes the screen.
	 */
	public void onEndCallButtonClick(View view)
	{
		SendDtmfFromCode(DoorSearchForEndCallDTMF());
		
		if (mv != null)
		{
			mv.stopPlayback();
		}
		
		try {
			if (ft2100SipService.instance().getSipCall() != null)
        	{
                ft2100SipService.instance().getSipCall().endCall();
        	}	
        } catch (Exception e) {
        }
		
		// Cleared so answer() never sees a stale call after hang-up.
		lcall = null;
		
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		finish();
		
	}
	
	
	/**
	 * Hangup call
	 */
	private void decline() {
		// Ends the singleton's call; a SipException is only logged.
		try {
				ft2100SipService.instance().getSipCall().endCall();
        } catch (SipException e) {
            e.printStackTrace();
		}
	}

	/*
	 * Answer the call
	 */
	private void answer() {
		// Answers with a 30 second timeout only when the call is not already in progress.
		if (lcall.isInCall() == false) {
			try {
				lcall.answerCall(30);
			} catch (SipException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The receiver is unregistered only when one was set.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// The flag is cleared before restarting so the restart happens once per keypad visit.
		if (RestartVideoNeed)
		{
			RestartVideoNeed = false;
			onrestartVideo();
		}
		
	}
	
	/**
	 * Get a String from his preference name
	 *
	 * @param pName
	 * @return The associated String to the preference name
	 */
	public String GetPreferenceStringbyName(String pName) {
		// Missing preferences read as "".
		SharedPreferences tmppref = PreferenceManager.getDefaultSharedPreferences(this);
		return tmppref.getString(pName, "");
	}

	
	/**
	 * Get a boolean from his preference name
	 *
	 * @param pName
	 * @return The associated boolean to the preference name
	 */
	public boolean GetPreferenceBoolbyName(String pName) {
		// Missing preferences read as false, so developer mode is off by default.
		SharedPreferences tmppref = PreferenceManager.getDefaultSharedPreferences(this);
		return tmppref.getBoolean(pName, false);
	}
	
}
