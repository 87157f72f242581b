package li.yapp.sdk;

import android.os.Bundle;
import android.widget.FrameLayout;

import li.yapp.sdk.fragment.YLFullScreenMapFragment;
import li.yapp.sdk.view.YLSupportFragmentActivity;

/**
 * The map of a shop list or shop on the whole screen; the extras it is started with are the map
 * fragment's arguments.
 */
public class YLFullScreenMapActivity extends YLSupportFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.content);
        setContentView(content);
        if (savedInstanceState == null) {
            YLFullScreenMapFragment fragment = new YLFullScreenMapFragment();
            fragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        }
    }
}
