/*
 * Plays one video URL in an ExoPlayer view. It uses an HLS source when the URL's extension is m3u8
 * and an extractor-based source otherwise. newInstance stores the URL and the autostart flag as
 * arguments, and onActivityCreated turns saved state, or else autostart, into playWhenReady and
 * playbackPosition. onPause records the player state and pauses, onResume seeks back and plays
 * only if it was playing, and onDestroy releases the player.
 */
package li.yapp.sdk.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import li.yapp.sdk.R;
import li.yapp.sdk.util.YLAPIUtil;

public class YLStreamingVideoFragment extends Fragment{
    SimpleExoPlayerView playerView;

    boolean playWhenReady = false;
    long playbackPosition = 0;

    public static YLStreamingVideoFragment newInstance(String url, boolean autostart) {
        YLStreamingVideoFragment nf = new YLStreamingVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("autostart", autostart);
        nf.setArguments(bundle);
        return nf;
    }

    private void initializePlayer(){
        Context context = getContext();
        // Expects the arguments that newInstance sets; the URL key is read without a fallback.
        String url = getArguments().getString("url");
        Uri uri = Uri.parse(url);

        TrackSelector trackSelector = new DefaultTrackSelector();
        LoadControl loadControl = new DefaultLoadControl();
        SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(context, trackSelector, loadControl);
        DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(context,
                YLAPIUtil.getUserAgent(context));
        MediaSource mediaSource;
        // Only the URL's file extension picks the source type; a URL with any other or no
        // extension goes to the extractor source.
        if (MimeTypeMap.getFileExtensionFromUrl(url).equals("m3u8")){
            mediaSource = new HlsMediaSource(uri, mediaDataSourceFactory);
        }else{
            mediaSource = new ExtractorMediaSource(uri, mediaDataSourceFactory, new DefaultExtractorsFactory());
        }
        // Prepared but not started; playback begins only in onResume when playWhenReady is true.
        player.prepare(mediaSource);
        playerView.setPlayer(player);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_streaming_video, container, false);
        // When the view is rebuilt, the previous view's player is released before a new one is
        // created, so only one player is kept.
        if (playerView != null && playerView.getPlayer() != null){
            playerView.getPlayer().release();
        }
        playerView = (SimpleExoPlayerView) v.findViewById(R.id.video_view);
        initializePlayer();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When this is false, for example with autostart off and no saved state, the prepared
        // player stays paused at its start.
        if (playWhenReady){
            playerView.getPlayer().seekTo(playbackPosition);
            playerView.getPlayer().setPlayWhenReady(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Captured before pausing, so the saved value reflects whether it was playing rather than
        // the forced pause.
        playWhenReady = playerView.getPlayer().getPlayWhenReady();
        playbackPosition = playerView.getPlayer().getCurrentPosition();
        playerView.getPlayer().setPlayWhenReady(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        playerView.getPlayer().release();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under keys that onActivityCreated reads back after the fragment is recreated.
        playWhenReady = playerView.getPlayer().getPlayWhenReady();
        outState.putBoolean("is_playing", playWhenReady);
        playbackPosition = playerView.getPlayer().getCurrentPosition();
        outState.putLong("current_position", playbackPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        boolean autostart = getArguments().getBoolean("autostart");

        if (savedInstanceState != null){
            // Missing keys fall back to the autostart argument and to position 0.
            playWhenReady = savedInstanceState.getBoolean("is_playing", autostart);
            playbackPosition = savedInstanceState.getLong("current_position", 0);
        }else{
            playWhenReady = autostart;
        }
    }
}
