package li.yapp.sdk.module;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

import javax.inject.Inject;

import li.yapp.sdk.application.YLApplication;

import okhttp3.OkHttpClient;

/**
 * The app's Glide module: images are fetched through the injected OkHttpClient, so they carry the
 * app's headers and share its cache and offline fallbacks.
 */
@GlideModule
public final class MyGlideModule extends AppGlideModule {
    @Inject
    OkHttpClient okHttpClient;

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        YLApplication.getApplicationComponent(context).inject(this);
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(okHttpClient));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
