/*
 * Reads the telephony state extra of a phone-state broadcast and tells ringing, off-hook and idle
 * apart, comparing from the constant side so that a missing extra matches none of them.
 */
package landero.fasttelphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneStateChangedReceiver extends BroadcastReceiver {
    
	public void onReceive(Context context, Intent intent) {
	   	String extra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
	    if (TelephonyManager.EXTRA_STATE_RINGING.equals(extra)) 
	    {
	    	
	    }
	    else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extra)) 
	    {
	    	
	    }
	    else if (TelephonyManager.EXTRA_STATE_IDLE.equals(extra)) 
	    {
	    	
	    }
  	
    }
}
