/*
 * Loads remote images into ImageViews through Glide, bound to either a Context or a Fragment. Each
 * of the three loading methods takes its base RequestOptions from getOptions, which picks the disk
 * cache strategy from the URL through canUseCache. It then passes them through setSizedAlpha,
 * which adds a transparent placeholder and a fixed target size. Finally it loads the URL with a
 * 20% thumbnail into the view. The placeholder drawable is kept on the instance and shared by
 * every later call made on it.
 */
package li.yapp.sdk.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import jp.wasabeef.glide.transformations.CropSquareTransformation;

import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.module.GlideRequests;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLImageUtil;

public class YLGlideSupport {

    private Context context;
    private GlideRequests requests;
    /**
     * Created lazily from the first non-empty size passed to setSizedAlpha and reused afterwards,
     * so later calls with a different size keep the first placeholder bitmap even though their
     * override size changes.
     */
    private BitmapDrawable placeholderDrawable = null;


    private YLGlideSupport(Context context) {
        this.context = context;
        this.requests = GlideApp.with(context);
    }

    /**
     * Binding requests to the fragment lets Glide tie the requests to that fragment's lifecycle;
     * the context is taken from the fragment, which is null if it is not attached.
     */
    private YLGlideSupport(Fragment fragment) {
        this.context = fragment.getContext();
        this.requests = GlideApp.with(fragment);
    }

    public static YLGlideSupport with(Context context) {
        return new YLGlideSupport(context);
    }

    public static YLGlideSupport with(Fragment fragment) {
        return new YLGlideSupport(fragment);
    }


    public void fitCenter(ImageView into, String url, YLImageUtil.Size size) {
        fitCenter(into, url, size, false);
    }

    public void fitCenter(ImageView into, String url, YLImageUtil.Size size, boolean isCropSquare) {
        RequestOptions options = setSizedAlpha(size, getOptions(context, url));
        // The square crop is added on top of the options already built, so it only happens when
        // the caller asks for it.
        options = isCropSquare ? options.transform(new CropSquareTransformation()) : options;

        // thumbnail(0.2f) first shows the same image at 20% of its target size while the full
        // request completes.
        requests
                .load(url)
                .thumbnail(0.2f)
                .fitCenter()
                .apply(options)
                .into(into);

    }

    public void centerCrop(ImageView into, String url, YLImageUtil.Size size) {
        RequestOptions options = setSizedAlpha(size, getOptions(context, url));

        requests
                .load(url)
                .thumbnail(0.2f)
                .centerCrop()
                .apply(options)
                .into(into);

    }

    public void load(ImageView into, String url, YLImageUtil.Size size) {
        RequestOptions options = setSizedAlpha(size, getOptions(context, url));

        requests
                .load(url)
                .thumbnail(0.2f)
                .apply(options)
                .into(into);

    }


    /**
     * With a size such as 300x200, this builds a 300x200 ALPHA_8 bitmap as a blank placeholder and
     * overrides the decode size to 300x200. With a null or empty size, or if the bitmap allocation
     * throws OutOfMemoryError, the options come back unchanged and keep the original-size override
     * from getOptions.
     */
    public RequestOptions setSizedAlpha(YLImageUtil.Size size, RequestOptions options) {
        if (size != null && !size.isEmpty()) {
            try {
                if (placeholderDrawable == null) {
                    Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ALPHA_8);
                    // Marking the bitmap as default density makes BitmapDrawable scale its
                    // intrinsic size to the screen density, as for an mdpi resource.
                    bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                    placeholderDrawable = new BitmapDrawable(context.getResources(), bitmap);
                }
                options = options.placeholder(placeholderDrawable).override(size.getWidth(), size.getHeight());
            } catch (OutOfMemoryError e) {
            }
        }
        return options;
    }

    /**
     * 対象画像をResource画像として、キャッシュ設定をするか否かのStatic判定
     */
    public static boolean canUseCache(Context context, String url) {
        // A URL qualifies only if its host matches the current API endpoint host and the first
        // path segment is "asset". For example, "/asset/a.png" splits into ["", "asset", "a.png"],
        // so parts[1] is "asset". A path of "/" splits into an empty array and gives false.
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();

        // This may build and cache the shared endpoint on first use; see YLAPIUtil.endpoint.
        YLAPIUtil.Endpoint endpoint = YLAPIUtil.endpoint(context);

        if (host != null && host.equals(endpoint.getHost()) && path != null) {
            String parts[] = path.split("/");
            if (parts.length >= 2) {
                return parts[1].equals("asset");
            }
        }
        return false;
    }


    public static RequestOptions getOptions(Context context, String url) {
        // Integer.MIN_VALUE is Glide's original-size value, so without a usable size the image
        // decodes at source size. DiskCacheStrategy.ALL is used only for URLs canUseCache accepts,
        // AUTOMATIC for all others.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy((canUseCache(context, url)) ? DiskCacheStrategy.ALL : DiskCacheStrategy.AUTOMATIC)
                .dontAnimate()
                .dontTransform()
                .priority(Priority.LOW)
                .override(Integer.MIN_VALUE);
        return options;
    }
}
