/*
 * Drives a door-intercom client that lists doors from a downloaded configuration file, places a
 * SIP audio call to the chosen door and shows an MJPEG camera stream during the call. onCreate
 * downloads the configuration if it is missing, and DisplayDoorsSelector turns each door row into
 * a button. A tap calls initiateCall, then ShowCallWindow, which posts to startvideohandler to
 * start the video. During the call, buttons send DTMF tone strings to open the door, switch
 * cameras or end the call, and the listener callbacks return to the door list. The screen mode in
 * currentWindowsType and the static call flag are shared between the UI thread, the SIP callbacks
 * and short-lived scheduler threads.
 */
package landero.fasttelphone;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Single activity holding both screens: the door list (application_start) and the call/video
 * screen. It swaps between them with setContentView, so any findViewById result is only valid for
 * the layout currently shown.
 */
public class FT2100Client_Configurator extends Activity {
	private Handler mHandler = new Handler();

	private static final int CALL_ADDRESS = 1;
	private static final int SET_AUTH_INFO = 2;
	private static final int UPDATE_SETTINGS_DIALOG = 3;
	private static final int HANG_UP = 4;

	private MjpegView mv;
	/**
	 * Set in onCreate and read through instance(), which throws until the first onCreate has run.
	 */
	private static FT2100Client_Configurator instance;
	private ConfigManager myCManager;
	private String[] DoorsTable;
	private ConfigManager.DoorInformations[] DoorInfosTable;
	/**
	 * Door rows as returned by ConfigManager.analyseConfigFile, one string per door with fields
	 * separated by "|"; the list ends at the first null entry.
	 */
	private ConfigManager.CameraInformations[] localCamInfos = null;
	/**
	 * Both tables are read from the same ConfigManager as DoorsTable, and the code relies on a
	 * door's index being the same in DoorsTable and DoorInfosTable.
	 */
	private ConfigManager.CameraInformations[] CamerasTable;

	public String sipAddress = null;

	public SipAudioCall.Listener listener;
	public SipManager manager = null;
	public SipProfile me = null;
	public SipAudioCall call = null;
	public Intent startMain = null;
	public IncomingCallReceiver callReceiver;
	/**
	 * Set by onCallEstablished on the SIP callback thread and polled and cleared by
	 * StartDelayedVideo(String); static, so it outlives this activity instance.
	 */
	public static boolean myCallEstablished = false;
	private String CurrentDTMF;
	private String CurrentDoor;
	private String selectedCamera;
	/**
	 * Holds the intent of the tone service last started (ring-back, then busy), so onCallBusy can
	 * stop the ring-back before starting the busy tone.
	 */
	private Intent NewIntent;
	/**
	 * 0 while the door list is shown, 1 on the call/video screen; onBackPressed only leaves when
	 * it is 0.
	 */
	private static int currentWindowsType = 0;
	private String[] delayedStartParams;
	private String vercode = "";

	static final boolean isInstanciated() {
		return instance != null;
	}

	public static final FT2100Client_Configurator instance() {
		if (instance != null) {
			return instance;
		}

		throw new RuntimeException(
				"F2100Client_configurator not instantiated yet");
	}

	ProgressDialog mProgressDialog;
	private PackageInfo pInfo = null;

	private void registerReceivers() {
		registerReceiver(mConnReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private static boolean saveCurrentCallInfo = false;

	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Static flags survive a recreated activity, so they are reset here.
		super.onCreate(savedInstanceState);
		saveCurrentCallInfo = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.application_start);

		if (ft2100SipService.isReady()) {
			Toast.makeText(this, "Service Ready", Toast.LENGTH_SHORT).show();
		}

		currentWindowsType = 0;

		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// pInfo stays null if the package lookup failed.
		vercode = pInfo.versionName;

		final ImageButton MyTmpBtn = (ImageButton) this
				.findViewById(R.id.buttonChangeAppSettings);
		MyTmpBtn.setVisibility(View.GONE);

		instance = this;
		registerReceivers();

		if (!SipManager.isApiSupported(this)) {
			DisplayMessageBox("SIP API not supported");
		}
		if (!SipManager.isVoipSupported(this)) {
			DisplayMessageBox("VOIP not supported");
		}

		// Missing credentials open the preferences screen, but onCreate keeps going and builds the
		// door list from whatever configuration file exists.
		String username = GetPreferenceStringbyName("user_identity");
		String userpassword = GetPreferenceStringbyName("user_password");
		String serverip = GetPreferenceStringbyName("server_identity");
		if (username.equals("") || userpassword.equals("")
				|| serverip.equals("")) {
			// Account settings missing: open the preferences
			Intent intent = new Intent(this, PrefsActivity.class);
			startActivity(intent);
		}

		WifiManager myWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		if (!myWifiManager.isWifiEnabled()) {
			// Wifi is disable try to enable it
			DisplayMessageBox("Enabling Wifi");
			myWifiManager.setWifiEnabled(true);
		}
		myWifiManager.getConnectionInfo();
		myWifiManager.getConfiguredNetworks();

		// Download the configuration file if none exists yet
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), "config.ini");
		// LoadConfigurationFile returns only after the download has finished or failed, so
		// DisplayDoorsSelector below reads the file it just fetched.
		if (!file.exists()) {
			LoadConfigurationFile();
		}

		DisplayDoorsSelector();
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Starts a DownloadFile task for config.ini from the server in the server_identity preference
	 * and spins until the task sets DownloadState to 1. If no server is set, nothing is
	 * downloaded. Always returns true.
	 */
	private boolean LoadConfigurationFile() {
		String username = GetPreferenceStringbyName("user_identity");
		String userpassword = GetPreferenceStringbyName("user_password");
		String serverip = GetPreferenceStringbyName("server_identity");

		final DownloadFile downloadTask = new DownloadFile();
		String tmpurl = "";
		if (serverip != null && !serverip.equals("")) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Downloading config file");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			if (serverip.equals("sip.linphone.org")) {
				tmpurl = "http://192.168.123.1/config.ini";
				downloadTask.execute(
						tmpurl);
			} else {
				tmpurl = "http://" + serverip + "/config.ini";
				downloadTask.execute(
						tmpurl);
			}
			// DownloadState is volatile, so this loop sees the background thread's write of 1 both
			// on success and on every failure path.
			while (downloadTask.DownloadState != 1) {
				Log.w("Landero", "downloading config file");

			}

		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// On the call screen Back is ignored; the call must be left with the end-call button.
		if (currentWindowsType == 0) {
			super.onBackPressed();
			moveTaskToBack(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			final ImageButton MyTmpBtn = (ImageButton) this
					.findViewById(R.id.buttonChangeAppSettings);
			MyTmpBtn.setVisibility(View.GONE);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (call != null) {
			call.close();
		}
	}

	/**
	 * Creates the SipManager once and then rebuilds the local profile; calling it again reuses the
	 * manager.
	 */
	public void initializeManager() {
		if (manager == null) {
			manager = SipManager.newInstance(this);
		}

		initializeLocalProfile();
	}

	/**
	 * Recovers the door name by removing the DoorText prefix that onStartVideo and ShowCallWindow
	 * put in front of it. It returns "" instead of throwing when the view is absent, e.g. on the
	 * door list layout.
	 */
	public String GetCurrentDoorName() {
		String curdoorname = "";
		try {
			TextView curdoor = (TextView) this
					.findViewById(R.id.textDoorSelected);
			curdoorname = curdoor.getText().toString()
					.substring(this.getText(R.string.DoorText).length());
		} catch (Exception e) {

		}

		return curdoorname;
	}

	/**
	 * Same prefix stripping for the camera label, but without a try: it requires the call layout
	 * to be showing.
	 */
	public String GetCurrentCamName() {
		TextView curcam = (TextView) this.findViewById(R.id.textCameraSelected);
		String curcamname = curcam.getText().toString()
				.substring(this.getText(R.string.CameraText).length());
		return curcamname;
	}

	/**
	 * Replaces any open local profile with one built from the stored credentials. It opens it with
	 * a PendingIntent broadcasting the INCOMING_CALL action, so incoming calls are delivered as
	 * that broadcast.
	 */
	public void initializeLocalProfile() {
		if (manager == null) {
			return;
		}

		if (me != null) {
			closeLocalProfile();
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		String username = prefs.getString("user_identity", "");
		String domain = prefs.getString("server_identity", "");
		String password = prefs.getString("user_password", "");

		// Any empty credential shows the settings dialog and leaves me unset.
		if (username.length() == 0 || domain.length() == 0
				|| password.length() == 0) {
			showDialog(UPDATE_SETTINGS_DIALOG);
			return;
		}

		try {
			SipProfile.Builder builder = new SipProfile.Builder(username,
					domain);
			builder.setPassword(password);
			me = builder.build();

			Intent i = new Intent();
			i.setAction("landero.fasttelphone.INCOMING_CALL");
			
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, i,
					Intent.FILL_IN_DATA);
			manager.open(me, pi, null);

			// This listener must be added AFTER manager.open is called,
			// Otherwise the methods aren't guaranteed to fire.
			manager.setRegistrationListener(me.getUriString(),
					new SipRegistrationListener() {
						public void onRegistering(String localProfileUri) {
							updateStatus("Registering with SIP Server...");
						}

						public void onRegistrationDone(String localProfileUri,
								long expiryTime) {
							updateStatus("Ready");
						}

						public void onRegistrationFailed(
								String localProfileUri, int errorCode,
								String errorMessage) {
							updateStatus("Registration failed.  Please check settings.");
						}
					});
		} catch (ParseException pe) {
			updateStatus("Connection Error 1.");
		} catch (SipException se) {
			updateStatus("Connection error 2.");
		}
	}

	public void closeLocalProfile() {
		if (manager == null) {
			return;
		}

		try {
			if (me != null) {
				manager.close(me.getUriString());
			}
		} catch (Exception ee) {
			Log.d("WalkieTalkieActivity/onDestroy",
					"Failed to close local profile.", ee);
		}
	}

	/**
	 * Builds the SIP URI from the door's phone number and the server preference, e.g. "101"
	 * becomes "sip:101@<server_identity>". It then places the call through ft2100SipService's
	 * manager and profile with a 30-second timeout. The call is stored both here and in the
	 * service, because the DTMF code reads it from the service.
	 */
	public void initiateCall(String pAdresse) {
		// A particular demo server is mapped to a fixed door account instead of the number.
		if (pAdresse.contains("linphone.org")) {
			sipAddress = "sip:demo_door@sip.linphone.org";
		} else {
			sipAddress = "sip:" + pAdresse + "@"
					+ GetPreferenceStringbyName("server_identity");
		}
		updateStatus(sipAddress);

		try {
			listener = new SipAudioCall.Listener() {
				// Much of the client's interaction with the SIP Stack will
				// happen via listeners.
				public void onRinging(SipAudioCall call, SipProfile caller) {
						Log.w("FT2100Client.Call", "ringing");
				}
	
				// Stops the ring-back started in onRingingBack, then forces the speaker on and the
				// microphone unmuted so the door can be heard and answered hands-free.
				public void onCallEstablished(SipAudioCall call) {
				
					stopService(new Intent(getBaseContext(),RingBackToneService.class));
	
					Log.w("FT2100Client.Call", "call established");
					
					 call.startAudio();
					 call.setSpeakerMode(true);
					 if(call.isMuted()){call.toggleMute();}
					
					 AudioManager am = (AudioManager) FT2100Client_Configurator.this.getSystemService (Context.AUDIO_SERVICE);
					 am.setSpeakerphoneOn(true);
					 am.setMicrophoneMute(false);
					 
					 updateStatus(call);
					 // StartDelayedVideo(String) waits for this flag.
					 myCallEstablished = true;
				}
	
				public void onCalling(SipAudioCall call) {
					Log.w("FT2100Client.Call", "calling");
				}
				
	
				public void onRingingBack(SipAudioCall call) {
					Log.w("FT2100Client.Call", "RingBack");
					NewIntent = new Intent(getBaseContext(),
							RingBackToneService.class);
					startService(NewIntent);
				}
	
				public void onChanged(SipAudioCall call) {
					Log.w("FT2100Client.Call", "Changed");
	
				}
	
				// Replaces the ring-back tone with the busy tone on a separate thread. After 4 s
				// it returns to the door list on the UI thread and ends any call still held by the
				// service.
				public void onCallBusy(SipAudioCall call) {
					Log.w("FT2100Client.Call", "callBusy");
					/* Play the busy tone, then go back to the door selector */
					Thread mth = new Thread() {
						public void run() {
							try {
								stopService(NewIntent);
							} catch (Exception e) {
								
							}
							NewIntent = new Intent(
									FT2100Client_Configurator.this,
									busyToneService.class);
							startService(NewIntent);
						}
					};
					mth.start();
	
					ScheduledExecutorService scheduler = Executors
							.newSingleThreadScheduledExecutor();
					// First run after 4000 ms; the UI runnable shuts the scheduler down, so
					// normally the 3000 ms repeat never fires.
					scheduler.scheduleAtFixedRate(new Runnable() {
						@Override
						public void run() {
							FT2100Client_Configurator.this
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											setContentView(R.layout.application_start);
											currentWindowsType = 0;
											DisplayDoorsSelector();
											final ImageButton MyTmpBtn = (ImageButton) FT2100Client_Configurator.this
													.findViewById(R.id.buttonChangeAppSettings);
											MyTmpBtn.setVisibility(View.GONE);
											scheduler.shutdown();
										}
									});
						}
					}, 4000, 3000, TimeUnit.MILLISECONDS);
	
					if (mv != null) {
						mv.stopPlayback();
						mv = null;
					}
	
					if (ft2100SipService.instance().getSipCall() != null) {
						try {
							if (ft2100SipService.instance().getSipCall().isInCall()) {
								ft2100SipService.instance().getSipCall().endCall();
							}
						} catch (SipException e) {
							e.printStackTrace();
						}
					}
	
				}
	
				// Both onReadyToCall and onCallEnded return to the door list and send the task to
				// the background through CloseNow on the UI thread.
				public void onReadyToCall(SipAudioCall call) {
					Log.w("FT2100Client.Call", "ready to call");
					runOnUiThread(new Runnable() {
						public void run() {
							CloseNow();
						}
					});
				}
	
				public void onCallEnded(SipAudioCall call) {

					Log.e("FT2100Client.Call", "callEnded");
					/* Go back to the door selector */
					
					myCallEstablished = false;
					updateStatus("Call Ended :ç");

					runOnUiThread(new Runnable() {
						public void run() {
							CloseNow();
						}
					});
				}
	
				// Marks the call screen as failed, then at once switches back to the door list
				// layout with the selector rebuilt.
				public void onError(SipAudioCall call, int errorCode,
						String errorMessage) {
					Log.w("FT2100Client.Call", "onError");
					/* Display Call Error then refresh */
					stopService(new Intent(getApplicationContext(),
							RingBackToneService.class));
					myCallEstablished = false;
					runOnUiThread(new Runnable() {
						public void run() {
							//Call Screen Transformation
							final SurfaceView mysurf = (SurfaceView) findViewById(R.id.surfaceView1);
							mysurf.setBackgroundColor(0XFFFFFFFF);
							mysurf.setBackgroundResource(R.drawable.stopcall_red);
							final Button tmpbutton = (Button) findViewById(R.id.buttonEndCall);
							tmpbutton.setText("Close");

							final Button tmpbutton2 = (Button) findViewById(R.id.buttonOpenDoor);
							tmpbutton2.setTextColor(0XFFFFFFFF);
							tmpbutton2
									.setBackgroundResource(R.drawable.whitebutton);
							tmpbutton2.setEnabled(false);
							final Button tmpbutton3 = (Button) findViewById(R.id.buttonOtherCamera);
							tmpbutton.setTextColor(0XFFFFFFFF);
							tmpbutton3.setEnabled(false);
							setContentView(R.layout.application_start);
							currentWindowsType = 0;
							DisplayDoorsSelector();
							final ImageButton MyTmpBtn = (ImageButton) FT2100Client_Configurator.this
									.findViewById(R.id.buttonChangeAppSettings);
							MyTmpBtn.setVisibility(View.GONE);
						}
					});
				}
	
			};

			ft2100SipService.instance().SetSipCall(
					call = ft2100SipService.instance().manager.makeAudioCall(
							ft2100SipService.instance().me
									.getUriString(),
							sipAddress, listener, 30));

			ft2100SipService.instance().getSipCall().setSpeakerMode(true);
		} catch (Exception e) {
			// On any failure the activity's own profile and call are closed; these may differ from
			// the service's profile used to place the call.
			Log.i("WalkieTalkieActivity/InitiateCall",
					"Error when trying to close manager.", e);
			if (me != null) {
				try {
					manager.close(me.getUriString());
				} catch (Exception ee) {
					Log.i("WalkieTalkieActivity/InitiateCall",
							"Error when trying to close manager.", ee);
					ee.printStackTrace();
				}
			}

			if (call != null) {
				call.close();
			}
		}
	}

	/**
	 * Polls every second on a scheduler thread until myCallEstablished becomes true. It then
	 * clears the flag, starts the video with DTMF for the current door and camera, and stops
	 * polling.
	 */
	public void StartDelayedVideo(final String URL) {
		ScheduledExecutorService scheduler = Executors
				.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(new Runnable() {
			public void run() {
				if (myCallEstablished == true) {
					myCallEstablished = false;
					String doorName = GetCurrentDoorName();
					String camName = GetCurrentCamName();
					onStartVideo(doorName, camName, true);
					scheduler.shutdown();
				}

			}
		}, 1000, 1000, TimeUnit.MILLISECONDS);
	}

	/**
	 * Sends the code once, 600 ms from now, on a scheduler thread. The 100000 ms period is never
	 * reached because the task shuts its scheduler down after the first run.
	 */
	public void StartDelayedSendDTMF(final String Code) {
		ScheduledExecutorService scheduler = Executors
				.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(new Runnable() {
			public void run() {
				SendDtmfFromCode(Code);
				scheduler.shutdown();
			}
		}, 600, 100000, TimeUnit.MILLISECONDS);
	}

	/**
	 * Posts a runnable with an empty body, so the status text given here is not displayed.
	 */
	public void updateStatus(final String status) {
		this.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * Rebuilds the door list screen and moves the whole task to the background.
	 */
	public void CloseNow() {
		setContentView(R.layout.application_start);
		currentWindowsType = 0;
		DisplayDoorsSelector();
		final ImageButton MyTmpBtn = (ImageButton) FT2100Client_Configurator.this
				.findViewById(R.id.buttonChangeAppSettings);
		MyTmpBtn.setVisibility(View.GONE);
		moveTaskToBack(true);
	}

	/**
	 * Formats the peer as name@domain, using the SIP user name when there is no display name.
	 */
	public void updateStatus(SipAudioCall call) {
		String useName = call.getPeerProfile().getDisplayName();
		if (useName == null) {
			useName = call.getPeerProfile().getUserName();
		}
		updateStatus(useName + "@" + call.getPeerProfile().getSipDomain());
	}

	/**
	 * Push-to-talk behaviour on the activity's call: pressing unmutes and releasing mutes. It
	 * always returns false so the touch still reaches other handlers.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (call == null) {
			return false;
		}
		else if (event.getAction() == MotionEvent.ACTION_DOWN
				&& call != null && call.isMuted()) {
			call.toggleMute();
		} else if (event.getAction() == MotionEvent.ACTION_UP
				&& !call.isMuted()) {
			call.toggleMute();
		}

		return false;
	}

	/**
	 * Re-reads the configuration into the shared tables, clears the door layout and adds one
	 * button per door row, stopping at the first null row.
	 */
	private void DisplayDoorsSelector() {
		myCManager = new ConfigManager();
		DoorsTable = myCManager.analyseConfigFile();
		DoorInfosTable = myCManager.GetDoorsInfos();
		CamerasTable = myCManager.GetCamerasInfos();
		List<String> ComboItems = new ArrayList<String>();
		String[] SplittedTable;
		TextView tmptextviewversion = (TextView)findViewById(R.id.textViewVersion);
		tmptextviewversion.setText(vercode); 
		LinearLayout curLayout = (LinearLayout) FT2100Client_Configurator.this
				.findViewById(R.id.DoorsVLayout);
		curLayout.removeAllViews();
		curLayout.refreshDrawableState();

		for (int x = 0; x < DoorsTable.length && DoorsTable[x] != null; x++) {
			// A row such as "Front|Cam1|/path|user|pw" gives name "Front", camera "Cam1", stream
			// path, login and password in fields 0 to 4.
			SplittedTable = SplitString(DoorsTable[x], "|");
			ComboItems.add(SplittedTable[0].toString());
			final Button bton = new Button(this);
			bton.setBackgroundResource(R.drawable.whitebutton);
			bton.setText(SplittedTable[0].toString());
			bton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			bton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Call the selected door and show the call window
					Button locbutton = (Button) v;
					boolean trouve = false;
					String sUrl = "";
					String sUser = "";
					String sPassword = "";
					String sCamName = "";
					String sPhoneNumber = "";
					// Finds the row whose first field equals the button text. Index xx is also
					// used in DoorInfosTable, so both tables must list doors in the same order.
					for (int xx = 0; xx < DoorsTable.length
							&& DoorsTable[xx] != null && !trouve; xx++) {
						if (SplitString(DoorsTable[xx], "|")[0].equals(locbutton.getText().toString())) {
							// Cas de trouve
							trouve = true;
							// [0] = Door Name
							// [1] = Camera Name
							// [2] = URL
							// [3] = Login
							// [4] = Password
							String[] tmp = SplitString(DoorsTable[xx].toString(),
									"|");
							sCamName = tmp[1];
							sUrl = tmp[2];
							sUser = tmp[3];
							sPassword = tmp[4];
							sPhoneNumber = DoorInfosTable[xx].Tel;
							CurrentDTMF = DoorInfosTable[xx].DTMF.toString();
						}
					}
					// The call is placed before the call window is shown; the video is started
					// through ShowCallWindow's message.
					initiateCall(sPhoneNumber);
					
					delayedStartParams = new String[5];
					delayedStartParams[0] = locbutton.getText().toString();
					delayedStartParams[1] = sCamName;
					delayedStartParams[2] = sUrl;
					delayedStartParams[3] = sUser;
					delayedStartParams[4] = sPassword;
					ShowCallWindow(locbutton.getText().toString(),sCamName);
				}
			});
			curLayout.addView(bton);
		}
	}

	/**
	 * Starts the video with DTMF for the door and camera shown, once, 1.5 s from now; the 30 s
	 * period is never used because the task shuts down after its first run.
	 */
	private void StartDelayedVideo(String[] params) {
		ScheduledExecutorService scheduler = Executors
				.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				onStartVideo(GetCurrentDoorName(), GetCurrentCamName(), true); 
				scheduler.shutdown();

			}
		}, 1500, 30000, TimeUnit.MILLISECONDS);
	}

	/**
	 * Variant of the door list that appends buttons without clearing the layout, and whose buttons
	 * only start the video for the door and camera already shown.
	 */
	private void DisplayDoorsSelector(android.R.string Caller) {
		ConfigManager myCManager = new ConfigManager();
		DoorsTable = myCManager.analyseConfigFile();
		List<String> ComboItems = new ArrayList<String>();
		String[] SplittedTable;
		TextView tmptextviewversion = (TextView)findViewById(R.id.textViewVersion);
		tmptextviewversion.setText(vercode);

		LinearLayout curLayout = (LinearLayout) FT2100Client_Configurator.this
				.findViewById(R.id.DoorsVLayout);

		for (int x = 0; x < DoorsTable.length && DoorsTable[x] != null; x++) {
			SplittedTable = SplitString(DoorsTable[x], "|");
			ComboItems.add(SplittedTable[0].toString());
			final Button bton = new Button(this);
			bton.setBackgroundResource(R.drawable.whitebutton);

			bton.setText(SplittedTable[0].toString());
			bton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Button locbutton = (Button) v;
					boolean trouve = false;
					for (int xx = 0; xx < DoorsTable.length
							&& DoorsTable[xx] != null && !trouve; xx++) {
						if (DoorsTable[xx].startsWith(locbutton.getText()
								.toString())) {
							// Cas de trouve
							trouve = true;
						}
					}
					onStartVideo(GetCurrentDoorName(), GetCurrentCamName(),true);
				}
			});

			curLayout.addView(bton);

		}

	}

	/**
	 * Fills at most five fields from the tokens of text. Extra tokens are dropped and missing
	 * fields stay null. StringTokenizer skips empty tokens, so "A||B" gives
	 * ["A","B",null,null,null], not an empty second field.
	 */
	public String[] SplitString(String text, String Separator) {
		String[] Result = new String[5];
		StringTokenizer splittedcontent = new StringTokenizer(text, Separator);
		int count = 0;
		while (count < 5 && splittedcontent.hasMoreTokens()) {
			switch (count) {
			case 0:
				Result[0] = splittedcontent.nextToken();
				count++;
				break;
			case 1:
				Result[1] = splittedcontent.nextToken();
				count++;
				break;
			case 2:
				Result[2] = splittedcontent.nextToken();
				count++;
				break;
			case 3:
				Result[3] = splittedcontent.nextToken();
				count++;
				break;
			case 4:
				Result[4] = splittedcontent.nextToken();
				count++;
				break;
			}
		}
		return Result;
	}

	public void onStartVideo(String sWizId, String sCamName, String IPAdresse,
			String sUrl, String sCamLogin, String sCamPassword) {

		Log.w("FT2100Client.Call", "start Video");
		setContentView(R.layout.activity_ft2100_client__configurator);
		currentWindowsType = 1;
		
				AudioManager am = (AudioManager) this.getApplicationContext().getSystemService (Context.AUDIO_SERVICE);
				am.setSpeakerphoneOn(false);
				am.setMicrophoneMute(false);
				// Both the music and voice-call streams are set to their maximum volume, with the
				// speakerphone off.
				am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
				am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
		TextView selectedDoor = (TextView) findViewById(R.id.textDoorSelected);
		selectedDoor.setText(getString(R.string.DoorText) + sWizId);
		TextView selectedCam = (TextView) findViewById(R.id.textCameraSelected);
		selectedCam.setText(getString(R.string.CameraText) + sCamName);

		if (IPAdresse.equals("")) {
			IPAdresse = GetPreferenceStringbyName("server_identity");
		}

		String URL = "";
		if (sUrl.equals(":/")) {
			sUrl = ":82/goform/stream?cmd=get&channel=4";
		}
		URL = "http://" + IPAdresse + sUrl;

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		final Button tmpbutton4 = (Button) findViewById(R.id.buttonKeyboardCall);
		tmpbutton4.setTextColor(0XFFFFFFFF);

		/* Show the keyboard button only in developer mode */
		boolean devmode = GetPreferenceBoolbyName("developper_mode");

		// The keypad button is shown only when developer mode is on and the dev_mode_password
		// preference equals a fixed string.
		if (devmode && GetPreferenceStringbyName("dev_mode_password").equals("HiddenKeyboard")) {
			tmpbutton4.setVisibility(View.VISIBLE);
		} else
			tmpbutton4.setVisibility(View.GONE);

		if (!IPAdresse.equals("")) {

			// The previous stream is stopped before a new MjpegView takes over the same surface.
			if (mv != null) {
				mv.stopPlayback();
			}

			SurfaceView mSurfaceView = (SurfaceView) this
					.findViewById(R.id.surfaceView1);
			mv = new MjpegView(this, mSurfaceView);
			mv.setSource(MjpegInputStream.read(IPAdresse, URL, sCamLogin,
					sCamPassword));
			int retrycount = 0;
			try {
				// If setting the display mode throws, it is retried every 100 ms up to 10 times. A
				// failure inside the retry loop is not caught and propagates out.
				mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
			} catch (Exception e) {
				for (; retrycount < 10; retrycount++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
				}
			}

			mv.showFps(true);
			mv.refreshDrawableState();

		}

	}

	/**
	 * Shows the call screen and labels it with the door and camera. It also posts message 1 to
	 * startvideohandler. The handler runs on the main thread only after this method returns, so
	 * the labels set below are in place when onStartVideo reads them back.
	 */
	public void ShowCallWindow(String sWizId, String sCamName) {
		Log.w("FT2100Client.Call", "startVideo");
		setContentView(R.layout.activity_ft2100_client__configurator);
		currentWindowsType = 1;
		Message msg = new Message();
		msg.what = 1;
        startvideohandler.sendMessage(msg);

		TextView selectedDoor = (TextView) findViewById(R.id.textDoorSelected);
		selectedDoor.setText(getString(R.string.DoorText) + sWizId);
		TextView selectedCam = (TextView) findViewById(R.id.textCameraSelected);
		selectedCam.setText(getString(R.string.CameraText) + sCamName);

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		final Button tmpbutton1 = (Button) findViewById(R.id.buttonEndCall);
		tmpbutton1.setTextColor(0XFFFFFFFF);

		final Button tmpbutton4 = (Button) findViewById(R.id.buttonKeyboardCall);

		/* Show the keyboard button only in developer mode */
		boolean devmode = GetPreferenceBoolbyName("developper_mode");

		if (devmode && GetPreferenceStringbyName("dev_mode_password").equals("HiddenKeyboard")) {
			tmpbutton4.setVisibility(View.VISIBLE);
		} else
			tmpbutton4.setVisibility(View.GONE);

	}
	/**
	 * Created with the activity on the main thread. Message 0 starts the video and sends the
	 * camera's DTMF; message 1 starts it without DTMF and ignores any exception.
	 */
	final Handler startvideohandler = new Handler()  {
        @Override
        public void handleMessage(Message msg) {
                if (msg.what == 0) {
                        onStartVideo(GetCurrentDoorName(),
        					GetCurrentCamName(), true);
                }
                if (msg.what == 1) {
                        try {
							onStartVideo(GetCurrentDoorName(),
									GetCurrentCamName(), false);
						} catch (Exception e) {
						}
                }
                super.handleMessage(msg);
        }
	 };
	
	/**
	 * Looks up the named camera in myCManager for its address, path and credentials. When
	 * ChangeCamera is true and the camera has a DTMF code, it schedules that code 600 ms later. An
	 * unknown camera leaves all fields empty, so the server preference and an empty path are used.
	 */
	public void onStartVideo(String sWizId, String sCamName, boolean ChangeCamera)
	{
		setContentView(R.layout.activity_ft2100_client__configurator);
		currentWindowsType = 1;
		

		TextView selectedDoor = (TextView) findViewById(R.id.textDoorSelected);
		selectedDoor.setText(getString(R.string.DoorText) + sWizId);

		TextView selectedCam = (TextView) findViewById(R.id.textCameraSelected);
		selectedCam.setText(getString(R.string.CameraText) + sCamName);

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		final Button tmpbutton1 = (Button) findViewById(R.id.buttonEndCall);
		tmpbutton1.setTextColor(0XFFFFFFFF);

		final Button tmpbutton4 = (Button) findViewById(R.id.buttonKeyboardCall);

		/* Show the keyboard button only in developer mode */
		boolean devmode = GetPreferenceBoolbyName("developper_mode");

		if (devmode && GetPreferenceStringbyName("dev_mode_password").equals("HiddenKeyboard")) {
			tmpbutton4.setVisibility(View.VISIBLE);
		} else
			tmpbutton4.setVisibility(View.GONE);

		String sUrl = "";
		String sCamLogin = "";
		String sCamPassword = "";
		Context mContext = this.getApplicationContext();

		String IPAdresse = "";
		ConfigManager.CameraInformations localcaminfo = myCManager
				.GetCameraInfobyName(sCamName);
		if (localcaminfo != null) {
			IPAdresse = localcaminfo.GetCameraAddress();
			sUrl = localcaminfo.getCameraUrl();
			sCamLogin = localcaminfo.getUserName();
			sCamPassword = localcaminfo.getPassword();
			if (!localcaminfo.DTMF.equals("") && ChangeCamera) {
				StartDelayedSendDTMF(localcaminfo.DTMF);
			}
		}

		AudioManager am = (AudioManager) mContext.getSystemService (Context.AUDIO_SERVICE);
		am.setSpeakerphoneOn(false);
		am.setMicrophoneMute(false);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);

		if (IPAdresse.equals("")) {
			IPAdresse = GetPreferenceStringbyName("server_identity");
		}

		// Unlike the six-argument version, any path ending in ":/" is replaced, so "x:/" also gets
		// the default stream path.
		if (sUrl.endsWith(":/")) {
			sUrl = ":82/goform/stream?cmd=get&channel=4";
		}
		String lURL = "http://" + IPAdresse + sUrl;

		if (mv != null) {
			mv.stopPlayback();
		}

		SurfaceView mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
		mv = new MjpegView(getBaseContext(), mSurfaceView);
		mv.setSource(MjpegInputStream.read(IPAdresse, lURL, sCamLogin,
				sCamPassword));
		int retrycount = 0;
		try {
			mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
		} catch (Exception e) {
			// Up to 20 retries, 100 ms apart, here.
			for (; retrycount < 20; retrycount++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
			}
		}
		mv.showFps(true);

	}

	/**
	 * Returns "" when the preference is not set, never null.
	 */
	public String GetPreferenceStringbyName(String pName) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String text = prefs.getString(pName, "");
		return text;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is
		// present.
		getMenuInflater().inflate(R.menu.activity_ft2100_client__configurator,
				menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		case R.id.menu_settings:
			Intent intent = new Intent(this, PrefsActivity.class);
			startActivity(intent);
			res = true;
			break;
		case R.id.menu_quit:
			Toast.makeText(this, "Exit and stop Service", Toast.LENGTH_SHORT)
					.show();
			// Stops the service, then closes the activity's local profile if it is open. Any
			// exception, e.g. from a null manager or profile, is ignored so finish still runs.
			if (ft2100SipService.instance() != null) {
				ft2100SipService.instance().onStop();
			}

			try {
				if (manager.isOpened(me.getUriString()) == true) {
					manager.close(me.getUriString());
				}
			} catch (Exception e) {
			}
			finish();
			res = true;
			break;
		case R.id.menu_loadconfigfile:
			// Downloads the file again and rebuilds the door buttons from it.
			LoadConfigurationFile();
			DisplayDoorsSelector();
			res = true;
			break;
		}
		return res;
	}

	public boolean GetPreferenceBoolbyName(String pName) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		Boolean text = prefs.getBoolean(pName, false);
		return text;
	}

	/**
	 * Same as the one-argument form, but with the caller's default instead of false.
	 */
	public boolean GetPreferenceBoolbyName(String pName, Boolean value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		Boolean text = prefs.getBoolean(pName, value);
		return text;
	}

	/*************************************************************************
	 * UI Management
	 *************************************************************************/
	public void onCallKeyboardClick(android.view.View myview) {
		// Stops the video before opening the keypad; onActivityResult restarts it on return.
		Intent newact = new Intent(this, numPad.class);
		newact.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		newact.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mv.stopPlayback();
		newact.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(newact, 0);

	}

	/**
	 * Whatever the request or result codes, this restarts the stream of the camera named on
	 * screen, found by name in CamerasTable. If no camera matches, nothing happens. Exceptions are
	 * logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		try {
			boolean trouve = false;
			int i = -1;
			String curcamname, curdoorname;
			TextView curcam = (TextView) this
					.findViewById(R.id.textCameraSelected);
			curcamname = curcam.getText().toString()
					.substring(this.getText(R.string.CameraText).length());
			for (int o = 0; o < CamerasTable.length && CamerasTable[o] != null && !trouve; o++) {
				if (CamerasTable[o].CameraName.equals(curcamname)) {
					trouve = true;
					i = o;
				}
			}

			if (trouve == true) {
				TextView curdoor = (TextView) this
						.findViewById(R.id.textDoorSelected);
				curdoorname = curdoor.getText().toString()
						.substring(this.getText(R.string.DoorText).length());
				if (mv != null) {
					mv.stopPlayback();
				}
				onStartVideo(curdoorname, CamerasTable[i].CameraName,
						CamerasTable[i].GetCameraAddress(),
						CamerasTable[i].getCameraUrl(),
						CamerasTable[i].getUserName(),
						CamerasTable[i].getPassword());
			}

		} catch (Exception e) {
			Log.w("FT2100Client.Call", "cannot restart the video", e);
		}
	}

	/**
	 * Sends the door's end-call DTMF while the call is still up, stops the video and ring-back,
	 * and ends and closes the activity's call. It shows the door list layout and posts message 0
	 * so the selector is rebuilt afterwards.
	 */
	public void onEndCallButtonClick(android.view.View LView) {
		Log.w("FT2100Client.Call", "onEndCallButtonClick");
		try {
			SendDtmfFromCode(DoorSearchForEndCallDTMF());
		} catch (Exception e) {
			
		}

		if (mv != null) {
			mv.stopPlayback();
		}

		try {
			stopService(new Intent(getBaseContext(), RingBackToneService.class));
			if (call != null) {
				call.endCall();
			}
			if (call != null) {
				if (call.isInCall()) {
					call.endCall();
				}
				call.close();
			}
			call = null;
			setContentView(R.layout.application_start);
			currentWindowsType = 0;
			final ImageButton MyTmpBtn2 = (ImageButton) FT2100Client_Configurator.this
					.findViewById(R.id.buttonChangeAppSettings);
			MyTmpBtn2.setVisibility(View.GONE);
		} catch (Exception e) {
			try {
				Log.w("FT2100Client.Call", e.getMessage());
			} catch (Exception e2) {

			}
		}
		Message msg = new Message();
		msg.what = 0;
		startDisplaySelector.sendMessage(msg);
	}
	
	/**
	 * On message 0, sleeps ten times 100 ms on the main thread before rebuilding the door buttons.
	 */
	final Handler startDisplaySelector = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				for (int i = 0; i < (10); i++) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					}
				DisplayDoorsSelector();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Finds the shown door in DoorInfosTable by trimmed name and returns its end-call code, with
	 * "9" when that code is empty. Returns "" when the door isn't found, so nothing is sent.
	 */
	public String DoorSearchForEndCallDTMF() {
		boolean trouve = false;
		String EndCallDTMFFromDoor = "";

		TextView curdoor = (TextView) findViewById(R.id.textDoorSelected);
		CurrentDoor = curdoor.getText().toString();
		CurrentDoor = CurrentDoor.substring(getString(R.string.DoorText).length());
		for (int cpteur = 0; cpteur < DoorInfosTable.length
				&& DoorInfosTable[cpteur] != null && !trouve; cpteur++) {
			if (DoorInfosTable[cpteur].DoorName.equals(CurrentDoor.trim())) {
				trouve = true;

				EndCallDTMFFromDoor = DoorInfosTable[cpteur].EndCallDTMF;
				if (EndCallDTMFFromDoor.equals("")) {
					EndCallDTMFFromDoor = "9";
				}

				if (GetPreferenceBoolbyName("developper_mode")) {
					Toast.makeText(
							getApplicationContext(),
							"DTMF to send = " + EndCallDTMFFromDoor,
							Toast.LENGTH_SHORT).show();
				}

			}
		}

		return EndCallDTMFFromDoor;
	}
	
	/**
	 * Same lookup for the door-opening code, with "2" as the default when the door's code is
	 * empty.
	 */
	public String DoorSearchForDTMF() {
		boolean trouve = false;
		String DTMFFromDoor = "";

		TextView curdoor = (TextView) findViewById(R.id.textDoorSelected);
		CurrentDoor = curdoor.getText().toString();
		CurrentDoor = CurrentDoor.substring(getString(R.string.DoorText).length());
		for (int cpteur = 0; cpteur < DoorInfosTable.length
				&& DoorInfosTable[cpteur] != null && !trouve; cpteur++) {
			if (DoorInfosTable[cpteur].DoorName.equals(CurrentDoor.trim())) {
				trouve = true;

				DTMFFromDoor = DoorInfosTable[cpteur].DTMF;
				if (DTMFFromDoor.equals("")) {
					DTMFFromDoor = "2";
				}

				if (GetPreferenceBoolbyName("developper_mode")) {
					Toast.makeText(
							getApplicationContext(),
							"DTMF to send = " + DTMFFromDoor,
							Toast.LENGTH_SHORT).show();
				}

			}
		}

		return DTMFFromDoor;
	}


	public void onOpenDoorButtonClick(android.view.View myview) {
		// The door code is sent only while the activity's call is in progress.
		if (call != null && call.isInCall()) {
			String DTMFFromDoor = DoorSearchForDTMF();
			SendDtmfFromCode(DTMFFromDoor);
		}
	}

	/**
	 * Replaces the call screen with a list of the cameras that have a name, parsed afresh from the
	 * configuration file.
	 */
	public void onSelectOtherCameraButtonClick(android.view.View myview) {
		// Display List of Remaining Cameras
		CurrentDoor = GetCurrentDoorName();
		setContentView(R.layout.mainlist);
		final ListView mainListView = (ListView) findViewById(R.id.mainListView);
		ConfigManager ocfg = new ConfigManager();
		ocfg.analyseConfigFile();
		final ConfigManager.CameraInformations[] tmpcamsconfig = ocfg.GetCamerasInfos();

		// Build array from camera configuration to show in list
		ArrayList<String> newarray = new ArrayList<String>();
		final ArrayList<Integer> cameraindexes = new ArrayList<Integer>();
		for (int i = 0; i < tmpcamsconfig.length && tmpcamsconfig[i] != null; i++) {
			if (!tmpcamsconfig[i].CameraName.isEmpty()) {
				newarray.add(tmpcamsconfig[i].CameraName);
				cameraindexes.add(i);
			}
		}
		ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this,
				R.layout.simplerow, newarray);

		saveCurrentCallInfo = true;
		mainListView.setAdapter(listAdapter);

		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The list leaves out unnamed cameras: back to the camera's own index
				position = cameraindexes.get(position);
				selectedCamera = tmpcamsconfig[position].CameraName;
				// Try send DTMF code
				if (!tmpcamsconfig[position].DTMF.equals("")) {
					SendDtmfFromCode(tmpcamsconfig[position].DTMF);
				}
				if (mv != null) {
					mv.stopPlayback();
				}

				// prepare video
				onStartVideo(CurrentDoor,
						CamerasTable[position].CameraName,
						CamerasTable[position].GetCameraAddress(),
						CamerasTable[position].getCameraUrl(),
						CamerasTable[position].getUserName(),
						CamerasTable[position].getPassword());

			}
		});
	}

	/**
	 * Sends each character of the code as a DTMF tone on the service's call: digits as themselves,
	 * '*' as 10, '#' as 11, and A to D (either case) as 12 to 15. Other characters send nothing
	 * but still take their pause. Returns at once when the service holds no call.
	 */
	public void SendDtmfFromCode(String DTMFtoSend) {
		if (ft2100SipService.instance().getSipCall() == null) {
			return;
		}
		for (int longeur = 0; DTMFtoSend.length() > 0
				&& longeur < DTMFtoSend.length(); longeur++) {
				char tmpchar = DTMFtoSend.charAt(longeur);
				final Date interestingDate = new java.util.Date();
				switch (tmpchar) {
				case '0':
					ft2100SipService.instance().getSipCall().sendDtmf(0);
					break;
				case '1':
					ft2100SipService.instance().getSipCall().sendDtmf(1);
					break;
				case '2':
					ft2100SipService.instance().getSipCall().sendDtmf(2);
					break;
				case '3':
					ft2100SipService.instance().getSipCall().sendDtmf(3);
					break;
				case '4':
					ft2100SipService.instance().getSipCall().sendDtmf(4);
					break;
				case '5':
					ft2100SipService.instance().getSipCall().sendDtmf(5);
					break;
				case '6':
					ft2100SipService.instance().getSipCall().sendDtmf(6);
					break;
				case '7':
					ft2100SipService.instance().getSipCall().sendDtmf(7);
					break;
				case '8':
					ft2100SipService.instance().getSipCall().sendDtmf(8);
					break;
				case '9':
					ft2100SipService.instance().getSipCall().sendDtmf(9);
					break;
				case '*':
					ft2100SipService.instance().getSipCall().sendDtmf(10);
					break;
				case '#':
					ft2100SipService.instance().getSipCall().sendDtmf(11);
					break;
				case 'a':
					ft2100SipService.instance().getSipCall().sendDtmf(12);
					break;
				case 'b':
					ft2100SipService.instance().getSipCall().sendDtmf(13);
					break;
				case 'c':
					ft2100SipService.instance().getSipCall().sendDtmf(14);
					break;
				case 'd':
					ft2100SipService.instance().getSipCall().sendDtmf(15);
					break;
				case 'A':
					ft2100SipService.instance().getSipCall().sendDtmf(12);
					break;
				case 'B':
					ft2100SipService.instance().getSipCall().sendDtmf(13);
					break;
				case 'C':
					ft2100SipService.instance().getSipCall().sendDtmf(14);
					break;
				case 'D':
					ft2100SipService.instance().getSipCall().sendDtmf(15);
					break;
				}
				// Space out the tones: wait out the rest of 350 ms after
				// sending this one, in five steps
				final int samplerange = 350;
				final long timespent = new java.util.Date().getTime() - interestingDate.getTime();
				if (timespent < samplerange) {
					for (int i = 0; i<5;i++) {
					try {
						// Example: if sending took 50 ms, each of the five sleeps lasts (350 - 50)
						// / 5 = 60 ms, so every tone starts about 350 ms after the last.
						Thread.sleep((samplerange - timespent) / 5);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
					}
				}
		}
	}

	public void onRefreshButtonClick(View view) {
	}

	public void onSaveButtonClick(View view) {

	}

	public void onExitButtonClick(View view) {
		finish();
	}

	public void onSettingsButtonClick(View view) {
		openContextMenu(view);
		openOptionsMenu();
	}

	public void CheckWifiConnectivity() {

	}

	// ConnectivityChange
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Defaults to false when the extra is absent, which is reported as a working
			// connection.
			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			DisplayMessageBox("Received status changed : connectivity = "
					+ noConnectivity);

			if (noConnectivity == true) {

				DisplayMessageBox("No Connection");
			} else
				DisplayMessageBox("Wifi OK");
		}
	};
	
	/**
	 * Fetches the configuration file into config.ini on external storage. DownloadState is -1
	 * before the task runs, 0 once connected and 1 when finished or failed; LoadConfigurationFile
	 * spins on that value.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {
		public volatile int DownloadState = -1;
		/**
		 * Shows error texts as toasts; messages are posted here from the background thread.
		 */
		final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message Msg) {
				String text = (String) Msg.obj;
				DisplayMessageBox(text);
			}
		};

		@Override
		protected String doInBackground(String... sUrl) {

			try {

				URL url = new URL(sUrl[0]);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				// The connection attempt gives up after 5 s and reports "Cannot Get File".
				c.setConnectTimeout(5000);
				boolean connectionestablished = false;
				try {
					c.connect();
					connectionestablished = true;
				} catch (IOException e) {
					connectionestablished = false;
					Message msg = mHandler.obtainMessage(0,
							"Cannot Get File");
					mHandler.sendMessage(msg);
					DownloadState = 1;
				}

				if (connectionestablished) {
					DownloadState = 0;
					mProgressDialog.show();
					int fileLength = c.getContentLength();
					InputStream input = new BufferedInputStream(url.openStream());
					// Opened with append set to false, so each download replaces the earlier file.
					FileOutputStream output = new FileOutputStream(
							Environment.getExternalStorageDirectory()
									.getAbsolutePath() + "/config.ini", false);
					byte data[] = new byte[1024];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						total += count;
						// publishing the progress....
						publishProgress((int) (total * 100 / fileLength));
						output.write(data, 0, count);
					}
					output.flush();
					output.close();
					input.close();
					c.disconnect();
					DownloadState = 1;
				}

				mProgressDialog.dismiss();

			} catch (IOException e) {
				mHandler.sendMessage(mHandler.obtainMessage(0, "Error : " + e.getMessage()));
				mProgressDialog.dismiss();
				DownloadState = 1;
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			mProgressDialog.setProgress(progress[0]);
		}

	}

	public void DisplayMessageBox(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void LongDisplayMessageBox(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

}
