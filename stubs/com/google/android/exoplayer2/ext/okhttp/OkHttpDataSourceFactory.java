/*
 * Stand-in for ExoPlayer 2's OkHttp extension (not served).
 */
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DataSource;

import okhttp3.OkHttpClient;

public class OkHttpDataSourceFactory implements DataSource.Factory {
    public OkHttpDataSourceFactory(OkHttpClient client, String userAgent) {
    }
}
