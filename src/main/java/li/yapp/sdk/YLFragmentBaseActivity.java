package li.yapp.sdk;

import android.os.Bundle;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.fragment.YLRootFragment;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.view.YLActionBar;
import li.yapp.sdk.view.YLCustomView;

/**
 * A routed screen in an activity of its own, with the navigation bar: YLRouter starts it with the
 * extras "entry" and "navigationTitle", and the entry's screens fill R.id.content.
 */
public class YLFragmentBaseActivity extends YLFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_base);
        YLCustomView.customActivityView(this);
        ((YLApplication) getApplication()).getAndSetupTabbarJSON(new YLApplication.OnRetrieveTabbarJSONListener() {
            @Override
            public void onRetrieve(YLTabbarJSON tabbarJSON) {
                navigationBar = new YLActionBar(YLFragmentBaseActivity.this, tabbarJSON);
                navigationBar.draw();
                setNavigationTitle(getIntent().getStringExtra("navigationTitle"));
            }
        });

        if (savedInstanceState == null) {
            YLRootFragment fragment = new YLRootFragment();
            fragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        }
    }
}
