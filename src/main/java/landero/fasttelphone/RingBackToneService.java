/*
 * Loops a bundled ringback tone through the speaker while the service runs. The framework calls
 * onCreate, which stores the running service in a static field that isReady() and instance() read.
 * It then calls onStart, which switches audio to ringtone mode, turns on the speakerphone and
 * starts a looping MediaPlayer. onDestroy stops and releases that player. The player is static, so
 * it is shared by every instance of the class and lasts until onDestroy or the next start.
 */
package landero.fasttelphone;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

public class RingBackToneService  extends Service {
    private static final String TAG = "RingBackToneService" ;
    private static RingBackToneService instance = null ; 
    public static boolean isReady() {
        return instance != null ;
    }
    /**
     * Throws a RuntimeException instead of returning null when no service is alive, so callers
     * should check isReady() first.
     */
    public static RingBackToneService instance() {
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
        // onDestroy resets it to null, so isReady() is true only while the service lives.
        instance = this;     
        }
    
    @Override
    public void onStart(Intent intent,int startId) {
        super.onStart(intent, startId);
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        audioManager.setSpeakerphoneOn(true);
        
        // A second start replaces the tone that is already looping.
        if (player != null) player.release();
        player = MediaPlayer.create(this, R.raw.standardringbacktone);
        
	    player.setVolume(1.0f, 1.0f) ;
	    
        // Both listeners are empty; create() returns an already prepared player, so start() can
        // follow without waiting for a callback.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	        @Override
	        public void onPrepared(MediaPlayer mp) {}
	    });
	    
	    player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
	        @Override
	        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {}
	        });
	    
	    
        
       // Looping keeps the tone going until onDestroy stops it, since no completion callback ends
       // this service.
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
        // If no start ever ran, player is null and stop() throws; the empty catch drops that and
        // any other exception, so super.onDestroy() still runs.
        try{
            player.stop();
            player.release();
            player = null;
        } catch(Exception e){};        
        super.onDestroy();
    }
}
