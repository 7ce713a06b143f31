/*
 * Plays a bundled busy signal once through the speaker, then stops its own service. onCreate
 * records the live service for isReady() and instance(). onStart builds a non-looping player from
 * the raw resource, sets ringtone audio mode with the speakerphone on, and registers a completion
 * listener that calls stopSelf(). That leads to onDestroy, which clears the static instance and
 * releases the shared static player.
 */
package landero.fasttelphone;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

public class busyToneService  extends Service {
    private static final String TAG = "BusyToneService" ;
    private static busyToneService instance = null ; 
    public static boolean isReady() {
        return instance != null ;
    }
    /**
     * Throws a RuntimeException while no service is alive, for example after the busy tone
     * finished and stopSelf() destroyed the service.
     */
    public static busyToneService instance() {
        if (isReady()) return instance;
        throw new RuntimeException(
                "BusyTonePlayer exception");
    }
    private static Handler busyToneServiceHandler = new Handler();
    private static MediaPlayer player = null ;
    private NotificationManager mNM;

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears it, so isReady() is false once the service stops.
        instance = this;     
        }
    
    @Override
    public void onStart(Intent intent,int startId) {
        super.onStart(intent, startId);
        player = MediaPlayer.create(this, R.raw.busysignal);
        
         
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        audioManager.setSpeakerphoneOn(true);
        
        player.setVolume(1.0f, 1.0f) ;
	
       player.setLooping(false);
       // the busy tone plays once, then the service stops itself
       player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {			
   		@Override
   		public void onCompletion(MediaPlayer mp) {
   	           mp.stop();
   	           // stopSelf() leads to onDestroy, which calls stop() again, releases and clears
   	           // the static player.
   	           busyToneService.this.stopSelf() ;			
   		}
   	});
               
       player.start();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    
    @Override
    public void onDestroy() {
        instance = null;
        try{
            // Any exception from stop() or release() is dropped by the empty catch, so
            // super.onDestroy() still runs.
            player.stop();
            player.release();
            player = null;
        } catch(Exception e){};        
        super.onDestroy();
    }
    
}
