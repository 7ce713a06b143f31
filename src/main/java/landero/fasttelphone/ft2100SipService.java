/*
 * Keeps a SIP profile open with the platform SipManager while Wi-Fi is connected, and lets
 * activities answer, end and send tones on the current call through static state. onCreate builds
 * the ongoing status notification, listens for Wi-Fi state broadcasts and publishes the single
 * instance last. When the network reaches CONNECTED on an accepted SSID, serviceInitializeManager
 * reads the account preferences, creates the manager once and reopens the local profile;
 * DISCONNECTED closes that profile. The open profile delivers incoming calls as a broadcast to an
 * IncomingCallReceiver, while the manager, profile and call sit in static fields that other
 * classes read directly.
 */
package landero.fasttelphone;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.text.ParseException;

public final class ft2100SipService extends Service 
{

	private static final String TAG = "ft2100SipService";
    private final static int NOTIF_ID = 1;
    private final static int INCALL_NOTIF_ID = 2;
    private final static int CUSTOM_NOTIF_ID = 3;
    /**
     * Icon levels for the status_level drawable; onCreate starts the notification at orange.
     */
    private final static int IC_LEVEL_ORANGE = 0;
    private final static int IC_LEVEL_GREEN = 1;
    private final static int IC_LEVEL_RED = 2;
    private final static int IC_LEVEL_OFFLINE = 3;
    private static Handler mHandler = new Handler();
    /**
     * URI of the profile last built by initializeLocalProfile, used by isRegistrationDone; closing
     * the profile does not clear it.
     */
    private static String mysipprofile;
    /**
     * Held statically behind instance accessors, so these values outlive any one service instance.
     */
    private static String CurrentCallCamera;
    private static String CurrentCallDoor;
    
    private static ConfigManager.CameraInformations[] TableCamera;
    private static ConfigManager.DoorInformations[]  TableDoors;
        
    // this is so I can guarantee that the service has been created
    public static boolean isReady() 
    {
            return instance != null;
    }

    public void SetCurrentCallCamera(String cam)
    { CurrentCallCamera = cam; }

    public void SetCurrentCallDoor(String cam)
    { CurrentCallDoor = cam; }

    public String GetCurrentCallCamera()
    { return CurrentCallCamera; }

    public String GetCurrentCallDoor()
    { return CurrentCallDoor; }
    
    /**
     * Returns false without asking the manager until a profile URI exists, and also when
     * isRegistered throws a SipException. A stored URI implies a manager, because
     * initializeLocalProfile returns early when manager is null.
     */
    public boolean isRegistrationDone()
    {
    	boolean registered = false;
    	if(mysipprofile != null && !mysipprofile.equals(""))
    	{
	    	try 
	    	{ registered = manager.isRegistered(mysipprofile); }
	    	catch (SipException se) { }
    	}
    	return registered;
    }
    
    /**
     * Null before onCreate finishes and again once onDestroy has started.
     */
    public static ft2100SipService instance() {
            return isReady() ? instance : null;
    }
    
    private Notification mNotif;
    private Notification mIncallNotif;
    private Notification mMsgNotif;
    private PendingIntent mNotifContentIntent;
    private NotificationManager mNM;

    private String mNotificationTitle;
    /**
     * Assigned last in onCreate, so isReady turns true only after the notification and the Wi-Fi
     * receiver are set up.
     */
    private static ft2100SipService instance = null;
    private static IncomingCallReceiver servicereceiver;
    /**
     * Static so that activities and the incoming-call receiver can reach the manager, local
     * profile and call without binding, since onBind returns null.
     */
    public static SipManager manager = null;
    public static SipProfile me = null;
    private static SipAudioCall call = null;
    
    /**
     * AnswerToCall, EndCall and numPad all act on whatever call was last stored here.
     */
    public static void SetSipCall( SipAudioCall pcall ){ call = pcall; }
    public static SipAudioCall getSipCall(){ return call; }
    
    /**
     * Sets the listener before answering so the established event is caught, then answers with a
     * 30-second timeout. SipException from answerCall is swallowed, so the caller gets no failure
     * signal.
     */
    public void AnswerToCall()
    {
		try 
		{ 
	        SipAudioCall.Listener llistener = new SipAudioCall.Listener() 
	        {
	        	
	        	@Override
	        	public void onRinging(SipAudioCall call, SipProfile caller) 
	        	{
	        	}
	        	
	        	@Override
	        	public void onCallEstablished(SipAudioCall call) 
	        	{
	        		call.startAudio();
	        		call.setSpeakerMode(true);
	        		// toggleMute flips the state, so it is called only when muted, leaving the
	        		// call unmuted either way.
	        		if(call.isMuted()) 
	        		{
	        			call.toggleMute();
	        		}
	        	}
				
	        	@Override
	        	public void onCallEnded(SipAudioCall call) 
	        	{
	        	}
	        	
	        };

        	call.setListener(llistener);
		}
        catch (Exception e) {}
        
    	try 
    	{
    		call.answerCall(30);
		} 
    	catch (SipException e) {}            
    }
    
	public void EndCall()
	{
    	try 
    	{
    		call.endCall();
		} 
    	catch (SipException e) {}            
	}


	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	@Override
	public void onCreate() 
	{
        super.onCreate();
        Toast.makeText(this, "My Service Created", Toast.LENGTH_LONG).show();
        android.util.Log.d(TAG, "onCreate");
        mNotificationTitle = getString(R.string.app_name);

        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Clears any in-call notification left by an earlier run of the service.
        mNM.cancel(INCALL_NOTIF_ID);
        
        // Ongoing status notification; it is not posted until
        // setActivityToLaunchOnIncomingReceived gives it a content intent.
        mNotif = new Notification(
            R.drawable.status_level,
            "",
            System.currentTimeMillis());
        mNotif.iconLevel = IC_LEVEL_ORANGE;
        mNotif.flags |= Notification.FLAG_ONGOING_EVENT;
        
        // listen for new wifi connection
        IntentFilter filter = new IntentFilter();
        // Only the network-state broadcast carries EXTRA_NETWORK_INFO; Wi-Fi on/off broadcasts
        // arrive without it and are ignored by the receiver's null check.
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        super.registerReceiver(mConnReceiver, filter);
        
        // test if the device is sip compatible
		if(!SipManager.isApiSupported(this)) 
        { DisplayMessageBox("SIP API not supported"); }
        else
        { DisplayMessageBox("SIP API supported"); }
            
        if(!SipManager.isVoipSupported(this)) 
        { DisplayMessageBox("VOIP not supported"); }
        else
        { DisplayMessageBox("VOIP supported"); }
        
        instance = this;
	}

    /**
     * Returns false without touching the manager if any of the three account preferences is empty,
     * and a missing preference reads as empty. Otherwise it opens the profile and returns true,
     * even if opening fails, since initializeLocalProfile reports failure only by a toast.
     */
    public Boolean serviceInitializeManager()
    {
		String userid;
		String userpassword;
		String userserver;
    	
        userid = GetPreferenceStringbyName("user_identity");
        userpassword = GetPreferenceStringbyName("user_password");
        userserver = GetPreferenceStringbyName("server_identity");
        
        if(userpassword.equals("") || userid.equals("") || userserver.equals("") )
        {
            return false;
        }
        // initialize manager
        initializeManager();
        return true;
    }
    
    /**
     * Closes and reopens the profile without the empty-preference check and always returns true.
     */
    public Boolean restartServiceManager()
    {
        // destroy the previous profile if needed
        closeLocalProfile();
        
        // initialize manager
        initializeManager();
                    
    	return true;
    }

	/**
	 * One static manager is reused across reconnects; only the profile is rebuilt.
	 */
	public void initializeManager()
	{
        if(manager == null) 
        {
            manager = SipManager.newInstance(this);
        } 
        initializeLocalProfile();
	}
    
    /**
     * Closing by URI stops the manager from receiving calls for the profile. Clearing me makes
     * later DISCONNECTED events and initializeLocalProfile skip the close.
     */
    public void closeLocalProfile() 
    {
        if(manager == null) 
        {
            return;
        }
        
        try 
        {
                if(me != null) 
                {
                        manager.close(me.getUriString());
                        me = null;
                }
        } 
        catch(Exception ee) 
        {
                android.util.Log.d("WalkieTalkieActivity/onDestroy", "Failed to close local profile.", ee);
        }
    }
	
	public void initializeLocalProfile() 
	{
		if(manager == null) return;
		
		// Any profile that is still open is closed first, so repeated CONNECTED broadcasts reopen
		// cleanly rather than stacking profiles.
		if(me != null) closeLocalProfile();
	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String username = prefs.getString("user_identity", "");
		String domain = prefs.getString("server_identity", "");
		String password = prefs.getString("user_password", "");
		
		try 
		{
			SipProfile.Builder builder = new SipProfile.Builder(username, domain);
			builder.setPassword(password);
			me = builder.build();
			
			mysipprofile = me.getUriString();

			Intent i = new Intent();
			i.setAction("landero.fasttelphone.INCOMING_CALL");
			// The manager fires this broadcast for each incoming call on the opened profile; the
			// receiver registered below handles it.
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, Intent.FILL_IN_DATA);
			manager.open(me, pi, null);
		
			// The callbacks do nothing; registration state is instead polled through
			// isRegistrationDone.
			manager.setRegistrationListener(me.getUriString(), new SipRegistrationListener() 
			{
			    public void onRegistering(String localProfileUri) 
			    {
			    }
			
			    public void onRegistrationDone(String localProfileUri, long expiryTime) 
			    {
			    }
			
			    public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) 
			    {
			    }
			});
			
			// Registered only once per service, even though the profile is reopened on every
			// reconnect; onDestroy unregisters it.
			if(servicereceiver == null)
			{
				IntentFilter filter = new IntentFilter();
				filter.addAction("landero.fasttelphone.INCOMING_CALL");
				servicereceiver = new IncomingCallReceiver();
				registerReceiver(servicereceiver, filter);
			}
			
		} catch(ParseException pe)
		{ 
			updateStatus("Sip registration failed");
		} catch(SipException se) 
		{
			updateStatus("Sip registration failed");
		}
	}
    
    public void updateStatus(String status) 
    {
    	DisplayMessageBox(status);
    }
 
    /**
     * Shows name@domain, falling back to the user name when the peer has no display name.
     */
    public void updateStatus(SipAudioCall call) 
    {
            String useName = call.getPeerProfile().getDisplayName();
            if(useName == null) 
            {
                    useName = call.getPeerProfile().getUserName();
            }
            updateStatus(useName + "@" + call.getPeerProfile().getSipDomain());
    }
    
    public String GetPreferenceStringbyName(String pName)
    {
    	String tResult;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// A missing preference yields the empty string, never null.
    	tResult = prefs.getString(pName, "");
    	return tResult;
    }
    
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver()  
    {
        public void onReceive(Context context, Intent intent)  
        {
            NetworkInfo currentNetworkInfo = 
                intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            
            WifiManager tWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo   tWifiInfo;
        	tWifiInfo = tWifiManager.getConnectionInfo();
        	String pref_wifi_name = GetPreferenceStringbyName("prefered_network");
        	boolean wifiok = false;
        	// An empty preferred name or "myWifi" accepts any network; otherwise the current SSID,
        	// without the quotes that Android 4.2 and later put around it, must equal the preference.
        	if ( pref_wifi_name.equals("") || pref_wifi_name.equals("myWifi"))
        	{ wifiok = true; }

        	if(currentNetworkInfo != null)
        	{
            	switch(currentNetworkInfo.getDetailedState())
            	{
	            	case CONNECTED:
	            		// With preference Home and a reported SSID of Home in quotes, the stripped
	            		// value matches. Every CONNECTED broadcast reinitializes, closing and
	            		// reopening the profile.
	            		if( wifiok || tWifiInfo.getSSID().replace("\"", "").equals(pref_wifi_name) )
	            		{
	            			serviceInitializeManager();
	            		}
	            		break;
	            	case DISCONNECTED:
	            		if( wifiok || me != null )
	            		{
	            			// Once disconnected no SSID is reported: an open profile is closed
	            			// whatever the preference. Only the profile is closed; the manager is
	            			// kept for the next connection.
	            			closeLocalProfile();
	            		}
	            		break;
	            	// Failure and transitional states leave the profile as it is.
	            	case FAILED:
	            		
	            		break;
	            	case SCANNING:
	            		break;
	            	case CONNECTING:
	            		break;
            	}
        	}
        }
    };

    @Override
    public void onDestroy()
    {
            // Cleared first so isReady reports false during teardown.
            instance = null;
            // A destroyed service's receivers are dead: the next instance registers its own.
            try { unregisterReceiver(mConnReceiver); } catch(Exception e) {}
            try { unregisterReceiver(servicereceiver); } catch(Exception e) {}
            servicereceiver = null;
            super.onDestroy();
            Toast.makeText(this, "My Service Stopped", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStart(Intent intent, int startid)
    {
            android.util.Log.d(TAG, "onStart");
    }
    
    /**
     * Not a Service lifecycle callback, so it runs only when called directly. It unregisters both
     * receivers and stops the service; onDestroy then unregisters again, and the empty catches
     * absorb that second attempt.
     */
    public void onStop()
    {
        android.util.Log.d(TAG, "onStop");
        try 
        {
                if (mConnReceiver != null)
                {
                	unregisterReceiver(mConnReceiver);
                }
        } catch(Exception e) {}
        
        try 
        {
                if (servicereceiver != null)
                {
                	unregisterReceiver(servicereceiver);
                }
        } catch(Exception e) {}
        
        instance.stopSelf();     
    }

    /**
     * Activity the status notification opens when tapped, until replaced through the setter below.
     */
    private Class<? extends Activity> incomingReceivedActivity =
        FT2100Client_Configurator.class;

    /**
     * Needs onCreate to have run, since it uses mNotif and mNM; it points the notification at the
     * given activity and posts it under NOTIF_ID.
     */
    public void setActivityToLaunchOnIncomingReceived(Class<? extends Activity> activity)
    {
                    incomingReceivedActivity = activity;
                    Intent notifIntent = new Intent(this, incomingReceivedActivity);
                    mNotifContentIntent = PendingIntent.getActivity(this, 0, notifIntent, 0);
                    mNotif.setLatestEventInfo(this, mNotificationTitle, "", mNotifContentIntent);
                    mNM.notify(NOTIF_ID, mNotif);
    }

	/**
	 * Exceptions from showing a toast are ignored, so status messages never interrupt the caller.
	 */
	public void DisplayMessageBox(String message)
	{
		try
		{
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}catch(Exception e){ }
	}

	public void LongDisplayMessageBox(String message)
	{
		try
		{
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}catch(Exception e){ }
	}

}
