/*
 * Runs a repeating beacon detection loop on a Handler, with the service itself as the Runnable.
 * onStartCommand schedules the first run. Each run asks the beacon manager to detect, notifies
 * every beacon found and reschedules after the manager's next interval until onDestroy sets the
 * destroyed flag. Bound clients use the binder to force an immediate scan or to toggle region
 * detection. One lazily created manager is shared by all of these paths.
 */
package li.yapp.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import li.yapp.sdk.IYLBeaconService;
import li.yapp.sdk.model.YLBeacon;
import li.yapp.sdk.model.YLBeaconManager;

/**
 * ビーコンサービスクラス
 *
 */
public class YLBeaconService extends Service implements Runnable {

    private YLBeaconManager beaconManager;
    /**
     * Synchronized so that binder threads and the main thread create at most one manager. A new
     * manager is cleared before first use.
     */
    public synchronized YLBeaconManager getBeaconManager(){
        if(beaconManager==null){
            beaconManager = new YLBeaconManager(getApplicationContext()) ;
            beaconManager.clear();
        }
        return beaconManager;
    }

    public static final String INTENT_EXTRA_UPDATE_BEACON = "UpdateBeacon";
    private boolean updatePending = false;
    private volatile boolean destroyed = false;
    private Handler handler;
    private static String tag = YLBeaconService.class.getSimpleName();


    private IYLBeaconService.Stub binder = new IYLBeaconService.Stub() {
        @Override
        public void updateBeacons() {
            YLBeaconManager beaconManager = getBeaconManager();
            Runnable runnable = YLBeaconService.this;
            // handler stays null until onStartCommand has run, so a scan requested earlier does
            // nothing.
            if (beaconManager != null && runnable != null && handler != null) {
                beaconManager.update();
                // Removing the pending run before posting with no delay replaces the scheduled
                // scan instead of adding a second loop.
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 0);
            }
        }

        @Override
        public void canDetectRegion(boolean flag) {
            YLBeaconManager beaconManager = getBeaconManager();
            beaconManager.canDetectRegion = flag;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        tag = getApplication().getPackageName() + "/" + YLBeaconService.class.getSimpleName();
        if (handler != null) {
            handler.removeCallbacks(this);
        }
        // onStartCommand runs on the main thread, so this handler and every run it posts use the
        // main looper. Clearing the old handler first keeps repeated start commands from leaving
        // two loops.
        handler = new Handler();

        YLBeaconManager beaconManager = getBeaconManager();
        // If beacons are unsupported no loop is scheduled, although updateBeacons can still post a
        // single run.
        if( beaconManager.isSupported() ) {
            handler.postDelayed(this, beaconManager.getNextInterval());
        }
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Volatile because the detection callback can arrive after onDestroy and must then not
        // reschedule.
        destroyed = true;
        if (handler != null) {
            handler.removeCallbacks(this);
        }
        getBeaconManager().clear();
        super.onDestroy();
    }

    @Override
    public void run() {
        if (updatePending) {
            updatePending = false;
        }

        YLBeaconManager beaconManager = getBeaconManager();
        // Rescheduling happens only inside this callback, so the loop continues only when detect
        // reports back.
        beaconManager.detect( new YLBeaconManager.OnDetectListener() {
            @Override
            public void onDetect( YLBeacon[] beacons) {
                for(int i=0; i<beacons.length; i++ ){
                    beacons[i].notifyIfMatchEvent();
                }

                if (!destroyed) {
                    handler.postDelayed(YLBeaconService.this, getBeaconManager().getNextInterval());
                }
            }
        });
    }
}
