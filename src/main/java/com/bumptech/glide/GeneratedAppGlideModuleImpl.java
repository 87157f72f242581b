/*
 * Hands Glide the app's setup by forwarding to one MyGlideModule instance: options, component
 * registration and the manifest-parsing switch all come from it. No module class is excluded, and
 * every RequestManager that Glide asks this factory for is a GlideRequests.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;

import li.yapp.sdk.module.GlideRequests;
import li.yapp.sdk.module.MyGlideModule;

/**
 * What Glide's annotation processor generates for the app's MyGlideModule: Glide finds it by this
 * name, runs the module and builds GlideRequests, so GlideApp's casts hold.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * The single module instance that every forwarding override uses, so options and components
     * come from the same object.
     */
    private final MyGlideModule appGlideModule = new MyGlideModule();

    GeneratedAppGlideModuleImpl() {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set, so no module class is excluded.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Returns a new factory on each call. Its build passes the four arguments unchanged to
        // GlideRequests.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
                return new GlideRequests(glide, lifecycle, treeNode, context);
            }
        };
    }
}
