/*
 * Plays a stream in a streaming video fragment, using the URL and autostart flag from the intent
 * extras. The URL is saved with the instance state; when the activity is recreated for the same
 * URL, the fragment restored by the fragment manager is kept, and a new fragment is created only
 * for a fresh start or a changed URL.
 */
package li.yapp.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import li.yapp.sdk.fragment.YLStreamingVideoFragment;

public class YLVideoActivity extends YLActivity {

    /**
     * These keys name the intent extras, and VIDEO_STREAM_URL is also the key for the saved URL.
     */
    public static final String VIDEO_STREAM_URL = "VIDOE_STREAM_URL";
    public static final String VIDEO_AUTOSTART = "VIDOE_AUTOSTART";

    YLStreamingVideoFragment streamingFragment;

    String streamUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        Intent intent = getIntent();

        streamUrl = intent.getStringExtra(VIDEO_STREAM_URL);
        boolean autoStart = intent.getBooleanExtra(VIDEO_AUTOSTART, false);

        // On recreation with an unchanged URL this block is skipped and streamingFragment stays
        // null, while the restored fragment keeps playing.
        if(savedInstanceState == null || !savedInstanceState.getString(VIDEO_STREAM_URL).equals(streamUrl)) {
            streamingFragment = YLStreamingVideoFragment.newInstance(streamUrl, autoStart);
            // If newInstance returns null, no transaction is made and the content area stays
            // empty.
            if (streamingFragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content, streamingFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);    // 切り替えアニメーション指定
                transaction.commit();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so that onCreate can tell whether a recreated activity still shows the same URL.
        outState.putString(VIDEO_STREAM_URL, streamUrl);
        super.onSaveInstanceState(outState);
    }
}
