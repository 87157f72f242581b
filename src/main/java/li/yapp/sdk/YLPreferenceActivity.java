/*
 * Settings screen with a black list background; preview_preference entries are added only when the
 * application reports preview mode, and otherwise this code adds no preferences.
 */
package li.yapp.sdk;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import li.yapp.sdk.application.YLApplication;

/**
 * 設定画面用activity
 */
public class YLPreferenceActivity extends PreferenceActivity{

    /** ロガー */
    private static final String TAG = YLPreferenceActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getListView().setBackgroundColor(Color.BLACK);
        if(((YLApplication)getApplication()).isPreview()){
            addPreferencesFromResource(R.xml.preview_preference);
        }
    }
}
