/*
 * Handles keep-alive broadcasts: it logs and returns when the SIP service is not ready, and
 * otherwise checks for screen-on and screen-off actions without acting on them.
 */
package landero.fasttelphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class KeepAliveReceiver extends BroadcastReceiver 
{

	public void onReceive(Context context, Intent intent) 
    {

		if(ft2100SipService.isReady()==false) 
		{
			Log.i("Keep alive broadcast received while ft2100Client service not ready");
			return;
		}
			
		if(intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) 
		{
		}
		
		if(intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) 
		{
		}
	}	
		
}
