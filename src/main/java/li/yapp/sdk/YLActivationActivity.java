/*
 * Sign-in screen that exchanges an email and password for the list of apps available to activate.
 * Pressing Enter in either field calls YLActivationCenter.authorizeWithEmailObservable. On success
 * the email is remembered, the returned app JSON is written to internal storage and serialized
 * into the "appJSON" extra, and YLActivationAppActivity is opened for a result. Whatever that
 * screen returns, this one then finishes. In builds that are both debug and preview, a spinner
 * chooses the API endpoint, and each choice clears the HTTP cache and the stored activation codes.
 */
package li.yapp.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.model.YLActivationCenter;
import li.yapp.sdk.model.gson.fragmented.YLAppJSON;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLDebugUtil;
import li.yapp.sdk.util.YLGsonUtil;

public class YLActivationActivity extends YLActivity implements View.OnKeyListener
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        // Both fields must be bound before the key listeners and the focus logic below use them.
        emailField = (EditText)findViewById(R.id.textEmail);
        passwordField = (EditText)findViewById(R.id.textPassword);

        emailField.setOnKeyListener(this);
        passwordField.setOnKeyListener(this);

        YLDefaultManager defaultManager = YLDefaultManager.getInstance(this);
        String email = defaultManager.getEmail();
        // With no stored email the cursor starts in the email field. Otherwise the email is
        // prefilled and focus moves on to the password.
        if (email == null || email.isEmpty())
        {
            emailField.requestFocus();
        }
        else
        {
            emailField.setText(email);
            passwordField.requestFocus();
        }

        if(YLDebugUtil.isDebug(this) && YLApplication.isPreview(this)) {
            findViewById(R.id.spinnerLayout).setVisibility(View.VISIBLE);

            // Clears cached responses and activation codes on entry, so nothing fetched under
            // another endpoint choice is reused.
            clearCache();

            Spinner spinner = (Spinner) findViewById(R.id.spinner);
            List<YLAPIUtil.Endpoint> endpoints = YLAPIUtil.getEndpoints(this);

            List<String> labels = new ArrayList<>();
            for (YLAPIUtil.Endpoint e : endpoints) {
                labels.add(e.getDisplayName());
            }

            // labels keeps the order of endpoints, so a spinner position equals the endpoint index
            // that getEndpointIndex and setEndpointIndex use.
            String[] endpointLabels = labels.toArray(new String[endpoints.size()]);

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, endpointLabels);
            adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
            spinner.setAdapter(adapter);

            // set current position
            spinner.setSelection(YLAPIUtil.getEndpointIndex(this));

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
                {

                    // Persists the chosen endpoint index, then clears the cache so later requests
                    // go to the newly chosen endpoint.
                    YLAPIUtil.setEndpointIndex(view.getContext(), pos);
                    clearCache();

                }

                public void onNothingSelected(AdapterView<?> parent)
                {
                    // With nothing selected, the spinner falls back to the first endpoint.
                    spinner.setSelection(0);
                }
            });
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {

        // Acting only on ACTION_DOWN sends one sign-in request per Enter press rather than one for
        // the press and another for the release.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_ENTER:
                    String email = emailField.getText().toString();
                    String password = passwordField.getText().toString();
                    YLActivationCenter activationCenter = YLActivationCenter.defaultCenter(this);
                    // On success, hands the app JSON to activationCenterDidFinishAuthorizing. On
                    // failure, prints the stack trace and shows the no-data toast, and the user
                    // stays on this screen to retry.
                    activationCenter.authorizeWithEmailObservable(email, password).subscribe(new Consumer<YLAppJSON>() {
                         @Override
                         public void accept(YLAppJSON appJSON) {
                             activationCenterDidFinishAuthorizing(appJSON);
                         }
                     }, new Consumer<Throwable>() {
                         @Override
                         public void accept(Throwable throwable) {
                             throwable.printStackTrace();
                             Toast.makeText(YLActivationActivity.this, R.string.no_data_found, Toast.LENGTH_LONG).show();
                         }
                     });
                    // Returning true consumes Enter, so the field does not also handle it. Every
                    // other key returns false and is typed normally.
                    return true;
            }
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Finishes for any request code and result, including when the user backs out of the app
        // list, so the sign-in screen is not shown again.
        finish();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /** Clears the request cache and the stored activation codes. */
    protected void clearCache() {
        try {
            // The cache observable or its client's cache may be absent, in which case only the
            // activation codes are cleared. An IOException from evictAll is printed and does not
            // stop that second step.
            RequestCacheObservable cache = getRequestCacheObservable();
            if (cache != null && cache.getClient().cache() != null) {
                cache.getClient().cache().evictAll();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        YLActivationCodeManager instance = YLActivationCodeManager.getInstance(this);
        instance.clear();
    }

    public void activationCenterDidFinishAuthorizing(YLAppJSON appJSON) {
        // The email is saved only after a successful authorization, so a mistyped address is not
        // prefilled next time.
        YLDefaultManager defaultManager = YLDefaultManager.getInstance(this);
        defaultManager.setEmail(emailField.getText().toString());

        this.appJSON = appJSON;

        YLDebugUtil.setContentToInternalStorage(this, "app.json", YLGsonUtil.gson().toJson(appJSON));

        Intent intent = new Intent(this, YLActivationAppActivity.class);
        // The app JSON is passed as a string extra under "appJSON", which YLActivationAppActivity
        // parses back with the same Gson. The request code 0 is not checked in onActivityResult.
        intent.putExtra("appJSON", YLGsonUtil.gson().toJson(this.appJSON) );

        startActivityForResult(intent, 0);
    }

    public YLAppJSON appJSON;

    private EditText emailField;
    private EditText passwordField;


}
