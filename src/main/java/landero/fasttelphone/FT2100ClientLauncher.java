/*
 * Shows a launcher screen while the SIP service starts, then hands over to
 * FT2100Client_Configurator. If the service is already ready it moves on at once. Otherwise it
 * starts the service, and a background thread checks readiness every 30 ms and then posts the
 * hand-over to the main thread through mHandler.
 */
package landero.fasttelphone;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

public class FT2100ClientLauncher extends Activity {
       
    private ServiceWaitThread mThread;
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	    	
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.launcher);
    	mHandler = new Handler();    
    	
        if (ft2100SipService.instance() != null && ft2100SipService.isReady()) {
	        onServiceReady();
        } 
        else {
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, ft2100SipService.class));
            mThread = new ServiceWaitThread();
            mThread.start();
        }
    }
        
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	
    	// After the default back handling, the whole task is also moved to the background.
    	moveTaskToBack(true);
    }
    
    
     
    @Override
    public void onPause() {
    	
    	super.onPause();
    }
    
    /**
     * Returns the named value from the app's default shared preferences, or an empty string if it
     * is not set.
     */
    public String GetPreferenceStringbyName (String pName)
    {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FT2100ClientLauncher.this);
		return prefs.getString(pName,"");   	
    }
    
    
    
    private class ServiceWaitThread extends Thread {
        
        public void run() {
            while (!ft2100SipService.isReady()) {
                try {
                    sleep(30);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait by throwing out of the thread instead of polling
                    // on.
                    throw new RuntimeException("waiting thread sleep() has been interrupted");      
                }
            }
            mHandler.post(new Runnable() {
                public void run() {
                    onServiceReady();
                }
            });
            mThread = null;
        }
    }
    
    protected void onServiceReady() {
        // Registers the configurator as the screen to open on incoming calls before starting it,
        // and passes on this launch's intent data; finish then removes the launcher from the back
        // stack.
        ft2100SipService.instance().setActivityToLaunchOnIncomingReceived(FT2100Client_Configurator.class);

        startActivity(new Intent()
            .setClass(this, FT2100Client_Configurator.class)
            .setData(getIntent().getData())
        );
        mThread = null;
        finish(); 
    }
}
