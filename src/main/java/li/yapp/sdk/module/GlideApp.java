/*
 * Gives static access to Glide: each method forwards to the matching Glide static method. The with
 * overloads cast the returned request manager to GlideRequests so callers get its typed API. The
 * casts hold only when Glide is set up to create GlideRequests instances; otherwise they throw
 * ClassCastException.
 */
package li.yapp.sdk.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Static entry points that delegate to {@link Glide} and return {@link GlideRequests}.
 */
public final class GlideApp {
    private GlideApp() {
    }

  
    /**
     * Returns Glide's disk cache directory inside the context's cache directory, using Glide's
     * default directory name.
     */
    public static File getPhotoCacheDir( Context context) {
        return Glide.getPhotoCacheDir(context);
    }

  
    /**
     * Does the same, but uses the given subdirectory name inside the cache directory.
     */
    public static File getPhotoCacheDir( Context context,  String cacheName) {
        return Glide.getPhotoCacheDir(context, cacheName);
    }

  
    public static Glide get( Context context) {
        return Glide.get(context);
    }

    /**
     * Injects a custom Glide singleton.
     *
     * @param glide The instance to inject.
     */
    @SuppressLint("VisibleForTests")
    public static void init( Glide glide) {
        Glide.init(glide);
    }

    /**
     * Clears the Glide singleton. See {@link #init(Glide)}.
     */
    @SuppressLint("VisibleForTests")
    public static void tearDown() {
        Glide.tearDown();
    }

  
    public static GlideRequests with( Context context) {
        return (GlideRequests) Glide.with(context);
    }

  
    /**
     * The Activity, Fragment and View overloads tie loads to the lifecycle Glide finds for that
     * object, whereas the Context overload may fall back to the application lifecycle.
     */
    public static GlideRequests with( Activity activity) {
        return (GlideRequests) Glide.with(activity);
    }

  
    public static GlideRequests with( FragmentActivity activity) {
        return (GlideRequests) Glide.with(activity);
    }

  
    public static GlideRequests with( Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }

  
    public static GlideRequests with( android.support.v4.app.Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }

  
    public static GlideRequests with( View view) {
        return (GlideRequests) Glide.with(view);
    }
}
