/*
 * Base activity that removes the window title and ties screens to two local broadcasts. Between
 * onStart and onStop, "YLReloadFragmentNotification" triggers reloadData and an "updated" toast.
 * While the window has focus, sound-ball control broadcasts update this screen's ball, and the
 * ball is bound to the application's music player. When the application has no music, the
 * sound-ball area is hidden.
 */
package li.yapp.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.YLMusicPlayer;
import li.yapp.sdk.view.YLActionBar;
import li.yapp.sdk.view.YLSoundBall;
import li.yapp.sdk.view.YLSupportFragmentActivity;

public class YLActivity extends YLSupportFragmentActivity
{
    public YLActionBar navigationBar;

    protected boolean hasTabBar = false;

    public YLSoundBall soundBall;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested after super.onCreate but before a subclass calls setContentView, which is when
        // the no-title feature still takes effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected void onStart()
    {
        super.onStart();
        // Registered here and unregistered in onStop, so reload broadcasts reach only started
        // screens.
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver, new IntentFilter("YLReloadFragmentNotification"));

        YLApplication application = (YLApplication) getApplication();
        if (!application.hasMusic) {
            View v = findViewById(R.id.soundBallArea);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // The control receiver is registered only while this window has focus, so only the
        // foreground screen's sound ball reacts to control changes.
        if ( !hasFocus )
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(controlReceiver);
            return;
        }
        else
        {
            IntentFilter f = new IntentFilter("YLSoundballControlChangedNotification");
            LocalBroadcastManager.getInstance(this).registerReceiver(controlReceiver, f);
        }

        YLApplication application = (YLApplication) getApplication();
        if ( application.hasMusic ) {
            YLMusicPlayer musicPlayer = application.getMusicPlayer();

            // The ball is created once and then reused on later focus gains. When initSoundBall
            // yields none, progress setup and binding are skipped and retried on the next focus
            // gain.
            if (soundBall == null) {
                soundBall = musicPlayer.initSoundBall(this, hasTabBar);
                if (soundBall == null) {
                    return;
                }
            }

            musicPlayer.initSoundBallProgress(this);
            musicPlayer.setCurrentSoundBall(soundBall, this);
        }
    }

    protected void onStop()
    {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
    }

    private BroadcastReceiver controlReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String controlType = intent.getStringExtra("controlType");

            // Both "next" and "prev" are shown on the ball as the "play" control.
            if ( controlType.equals("next") || controlType.equals("prev") ) {
                controlType = "play";
            }

            // Screens without a sound ball area (the book reader, the video player) have no ball.
            if (soundBall != null) {
                soundBall.selectControlButton(controlType);
            }
        }
    };

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // The receiver always ends with the toast itself. The default reloadData also shows
            // one, so replacing reloadData changes only the first.
            reloadData();
            showUpdatedToast();
        }
    };

    private void showUpdatedToast()
    {
        Toast.makeText(this, getString(R.string.message_updated), Toast.LENGTH_SHORT).show();
    }

    public void reloadData()
    {
        showUpdatedToast();
    }
}
