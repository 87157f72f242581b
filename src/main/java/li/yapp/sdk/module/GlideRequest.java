/*
 * Subclass of Glide's RequestBuilder that keeps chained calls typed as GlideRequest. Each
 * overridden builder method casts the result of super back to this type. Each option method
 * replaces this request's options with a changeable copy that has one setting applied, then
 * returns this. Chains such as GlideApp.with(fragment).load(src).centerCrop().into(view) rely on
 * each step returning the same request.
 */
package li.yapp.sdk.module;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * The app's RequestBuilder (what Glide's annotation processor generates): RequestOptions' methods
 * that the app calls on a request, each applied to this request's options.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> {
    GlideRequest(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequest<TranscodeType> apply(RequestOptions options) {
        // The cast holds because RequestBuilder's chaining methods return the builder they were
        // called on.
        return (GlideRequest<TranscodeType>) super.apply(options);
    }

    @Override
    public GlideRequest<TranscodeType> listener(RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.listener(listener);
    }

    @Override
    public GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
        return (GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    @Override
    public GlideRequest<TranscodeType> load(Object model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @Override
    public GlideRequest<TranscodeType> load(String string) {
        return (GlideRequest<TranscodeType>) super.load(string);
    }

    public GlideRequest<TranscodeType> fitCenter() {
        // getMutableOptions gives options this request may change without changing options it
        // shares; assigning the result keeps the builder on the changed set.
        requestOptions = getMutableOptions().fitCenter();
        return this;
    }

    public GlideRequest<TranscodeType> centerCrop() {
        requestOptions = getMutableOptions().centerCrop();
        return this;
    }

    public GlideRequest<TranscodeType> centerInside() {
        requestOptions = getMutableOptions().centerInside();
        return this;
    }

    public GlideRequest<TranscodeType> dontTransform() {
        requestOptions = getMutableOptions().dontTransform();
        return this;
    }

    public GlideRequest<TranscodeType> dontAnimate() {
        requestOptions = getMutableOptions().dontAnimate();
        return this;
    }

    /**
     * Applies one bitmap transformation through the options, in the same way as the fixed scale
     * options above.
     */
    public GlideRequest<TranscodeType> transform(Transformation<Bitmap> transformation) {
        requestOptions = getMutableOptions().transform(transformation);
        return this;
    }

    /**
     * A single size sets width and height alike: override(200) requests a 200 by 200 pixel image.
     */
    public GlideRequest<TranscodeType> override(int size) {
        requestOptions = getMutableOptions().override(size);
        return this;
    }

    public GlideRequest<TranscodeType> override(int width, int height) {
        requestOptions = getMutableOptions().override(width, height);
        return this;
    }
}
