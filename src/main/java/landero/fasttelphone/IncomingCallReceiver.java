package landero.fasttelphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipProfile;
import android.widget.Toast;


public class IncomingCallReceiver extends BroadcastReceiver {

	/**
	 * The call that the last broadcast took, static so that other classes can reach it.
	 */
	public static SipAudioCall incomingCall = null;
	
	public static String sCaller = "";
	
	public void onReceive(Context context, Intent intent) {
	    SipAudioCall.Listener callListener = new SipAudioCall.Listener() {
			
			SipAudioCall currentincomingCall = null;

			@Override
		   public void onRinging(SipAudioCall call, SipProfile caller) 
			{
				currentincomingCall = call;
		   }
			
			@Override
			public void onCallEnded (SipAudioCall call) {
				// Clears the service's stored call once this call ends.
				ft2100SipService.SetSipCall(null);
			}
			
			@Override
			public void onCallEstablished (SipAudioCall call) {
			}
			
			@Override
			public void onCalling (SipAudioCall call) {
				
			}
				
            @Override
            public void onCallBusy(SipAudioCall call) {
            }
            
            @Override
   		   	public void onChanged (SipAudioCall call) {
            }
            
            @Override
            public void onError(SipAudioCall call, int errorCode, String errorMessage) {
            }

		};
	   
		try {
			// An earlier call is not this broadcast's to close if taking this one fails.
			incomingCall = null;
			Toast.makeText(context, "Incoming call receiver ", Toast.LENGTH_SHORT).show();
			// The cast requires the receiver to run with ft2100SipService as its context.
			// Otherwise it throws before the call is taken.
			ft2100SipService srv = (ft2100SipService) context;
			incomingCall = ft2100SipService.manager.takeAudioCall(intent,null);

			incomingCall.setListener(callListener); 		
										
				
	 	    incomingCall.setSpeakerMode(true);
	
			ft2100SipService.SetSipCall(incomingCall);
				
			Intent oIntent = new Intent(context, IncomingCallActivity.class);
			oIntent.putExtra("caller", sCaller);
			// NEW_TASK is required because the activity is started from a non-activity context.
			oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(oIntent);
		} 
	   catch (Exception e) {
			// Any failure after the call was taken closes it, so it is not left open.
			android.util.Log.w("IncomingCallReceiver", "cannot take the incoming call", e);
			if (incomingCall != null) {
				incomingCall.close();
			}
		}
	}
}
