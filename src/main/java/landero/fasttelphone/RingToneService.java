/*
 * Loops the device's default ringtone through the speaker for as long as the service runs, with a
 * static instance and a static player. onCreate records the live service for isReady() and
 * instance(). onStart releases any current player and creates a new one, and only when that
 * succeeds does it set ringtone audio mode and the speakerphone. onDestroy stops and releases the
 * player.
 */
package landero.fasttelphone;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

public class RingToneService  extends Service {
    private static final String TAG = "RingToneService" ;
    private static RingToneService instance = null ; 
    public static boolean isReady() {
        return instance != null ;
    }
    /**
     * Returns the running service, or throws a RuntimeException when none exists.
     */
    public static RingToneService instance() {
        if (isReady()) return instance;
        throw new RuntimeException(
                "RingTonePlayer exception");
    }
    private static Handler RingToneServiceHandler = new Handler();
    private static MediaPlayer player = null ;
    private NotificationManager mNM;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;     
        }
    
    @Override
    public void onStart(Intent intent,int startId) {
        super.onStart(intent, startId);
        // Plays whatever the user has set as the default ringtone, not a bundled file.
        // A second start replaces the ringtone that is already looping.
        if (player != null) player.release();
        player = MediaPlayer.create (this, Settings.System.DEFAULT_RINGTONE_URI);
        // No default ringtone, or a silent one: nothing to play.
        if (player == null) return;
        
         
        // Audio routing changes only after a player exists, so a missing ringtone leaves the audio
        // mode as it was.
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        audioManager.setSpeakerphoneOn(true);
        
        player.setVolume(1.0f, 1.0f) ;
	    
        
       player.setLooping(true);
       player.start();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    
    @Override
    public void onDestroy() {
        instance = null;
        // If onStart returned early, player is null; the empty catch absorbs the resulting
        // exception, so super.onDestroy() still runs.
        try{
            player.stop();
            player.release();
            player = null;
        } catch(Exception e){};        
        super.onDestroy();
    }
}
