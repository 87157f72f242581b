/*
 * Shows a notification entry as a full-screen dialog on a transparent background, with a title, a
 * summary, an optional image, a tappable layer and a close button. newInstance stores the entry as
 * JSON in the arguments and onCreateDialog parses it back, so the entry survives fragment
 * recreation. onCreate must inject the HTTP client and the request cache before the dialog is
 * built, because the click layer passes the cache to YLRedirectConfig. Building the dialog also
 * cancels the posted notification with id YLNotifier.NOTIFICATION_CLICK.
 */
package li.yapp.sdk.fragment;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import javax.inject.Inject;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.YLNotifier;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.YLContent;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.util.YLImageUtil;

import okhttp3.OkHttpClient;

public class YLNotificationDialogFragment extends DialogFragment {

    @Inject OkHttpClient httpClient;
    @Inject RequestCacheObservable requestCache;

    /**
     * Becomes true once a title, summary or image is shown and stays false otherwise.
     */
    boolean hasContent ;

    public static final YLNotificationDialogFragment newInstance(YLNotifyNotificationJSON.Entry entry){
        Bundle args = new Bundle();
        // The entry travels as a Gson JSON string and is decoded with the same Gson in
        // onCreateDialog.
        args.putString("entry", YLGsonUtil.gson().toJson(entry));

        YLNotificationDialogFragment dialog = new YLNotificationDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((YLApplication)getActivity().getApplication()).getApplicationComponent().inject(this);
        ((YLApplication)getActivity().getApplication()).getApplicationComponent().inject(requestCache);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.setCanceledOnTouchOutside(false);

        // requestFeature must come before setContentView, which is why all window setup precedes
        // the layout being set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Bundle args = getArguments();
        String json = args.getString("entry");
        final YLNotifyNotificationJSON.Entry entry = YLGsonUtil.gson().fromJson(json, YLNotifyNotificationJSON.Entry.class);

        dialog.setContentView(R.layout.dialog_notification);

        TextView titleText = (TextView)dialog.findViewById(R.id.titleText);
        TextView descriptionText = (TextView)dialog.findViewById(R.id.descriptionText);
        ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
        Button closeButton = (Button)dialog.findViewById(R.id.closeButton);
        LinearLayout clickLayer = (LinearLayout)dialog.findViewById(R.id.clickLayer);

        // An empty title or summary hides its view instead of leaving a blank line.
        if( !entry.title.isEmpty()){
            titleText.setText(entry.title);
            hasContent = true ;
        }else{
            titleText.setVisibility(View.GONE);
        }

        if( !entry.summary.isEmpty()){
            descriptionText.setText(entry.summary);
            hasContent = true ;
        }else{
            descriptionText.setVisibility(View.GONE);
        }

        if( entry.content != null ){
            YLContent content = entry.content ;
            if(content._src != null && !content._src.isEmpty()){
                Context context = dialog.getContext();
                YLImageUtil.Size size = entry.getContentImageSize(context);
                // When the size is known, a blank ALPHA_8 bitmap of that size is set first so the
                // view takes its final size before Glide loads the picture; for example, 300x200
                // gives a 300x200 placeholder.
                if( size != null ) imageView.setImageBitmap(Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ALPHA_8));
                YLGlideSupport.with(context).fitCenter(imageView, content._src, entry.getContentImageSize(context));
                hasContent = true ;
            }
        }else{
            // The image is hidden only when content is null; content with an empty source leaves
            // the view visible but unfilled.
            imageView.setVisibility(View.GONE);
        }

        clickLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YLLink link = entry.getUrlYLLink();
                // Redirects only when the link has a non-empty href; in either case the dialog is
                // dismissed afterwards.
                if( link != null && !link._href.isEmpty()){
                    YLRedirectConfig.from(getContext(), requestCache)
                                .fakeEntry(link)
                                .redirect();
                }

                YLNotificationDialogFragment.this.dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getDialog can be null if the dialog is already gone, so it is checked before
                // dismissing.
                Dialog dialog = getDialog();
                if( dialog != null ){
                    dialog.dismiss();
                }
            }
        });

        NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the system notification, since this dialog now shows its content.
        notificationManager.cancel(YLNotifier.NOTIFICATION_CLICK);

        return dialog;
    }
}
