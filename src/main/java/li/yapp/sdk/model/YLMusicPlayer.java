/*
 * Plays an album's tracks through one MediaPlayer and keeps an on-screen sound ball control and
 * its progress wheel in step. setDetailEntries stores the track list, rewriting audio/mp4 links to
 * device media URIs when a track with the same title by the same artist and album is found. play,
 * seek, resume and stop then work on detailEntries and playingEntry, and announce changes through
 * local broadcasts. A repeating timer task updates the progress wheel while playback runs.
 * initSoundBall must run before initSoundBallProgress, because the wheel is looked up inside the
 * frame it stores, and destroy() ends the timer and releases the player.
 */
package li.yapp.sdk.model;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;

import com.todddavies.components.progressbar.ProgressWheel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLMusicJSON;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;
import li.yapp.sdk.view.YLSoundBall;

public class YLMusicPlayer {
    /**
     * ログ用のタグ
     */
    private static final String logTag = YLMusicPlayer.class.getSimpleName();

    /**
     * Created in the constructor and set to null only by destroy().
     */
    private MediaPlayer mediaPlayer;
    /**
     * True until the first forced play; reported through getIsFirstMusicPlay().
     */
    private Boolean firstMusicPlay;
    private Context context;
    private Timer timer;
    private YLMusicJSON.Entry playingEntry;
    public YLMusicJSON.Entry albumEntry;
    /**
     * Source of the increasing tag given to each new sound ball; setCurrentSoundBall compares tags
     * to tell newer balls from older ones.
     */
    private int soundBallCounter = 0;
    /**
     * Gson JSON of the last album and track list, used to skip reloading when the same data is set
     * again.
     */
    private String detailEntriesJson, albumEntryJson;
    public YLSoundBall currentSoundBall;
    public List<YLMusicJSON.Entry> detailEntries;
    private Activity activity;
    private TimerTask progressTask;
    private ProgressWheel progressWheel;
    private FrameLayout soundBallFrame;

    public YLMusicPlayer(Context context) {
        this.context = context;
        mediaPlayer = new MediaPlayer();
        //再生完了
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of a track, playback moves on through seek(1); after the last track,
                // this becomes an album-completion broadcast instead.
                seek(1);
            }
        });

        //エラーリスナー
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false makes MediaPlayer call the completion listener as well, so an
                // error also advances through seek(1).
                return false;
            }
        });

        //バッファリングリスナー
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            //引数はバッファリング率(0->バッファリング開始・100->バッファリング終了)
            public void onBufferingUpdate(MediaPlayer mp, int percent) {

                // Percent 0 hides the wheel and 100 shows it; values in between leave its
                // visibility unchanged.
                if (progressWheel != null) {
                    //バッファリング開始
                    if (percent == 0) {
                        progressWheel.setVisibility(View.INVISIBLE);
                    }

                    //バッファリング終了
                    if (percent == 100) {
                        progressWheel.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        firstMusicPlay = true;
        // A single non-daemon timer shared by every progress task this player schedules.
        timer = new Timer(false);
    }

    /**
     * The Handler is created when the task is constructed, so each tick runs on the thread that
     * called startSoundballProgressTimer.
     */
    class SoundballTimerTask extends TimerTask {

        //ハンドラを使ってメインスレッドに処理を依頼する
        Handler handler = new Handler();

        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    //ここに定周期で実行したい処理を記述します
                    if (mediaPlayer != null && currentSoundBall != null && mediaPlayer.isPlaying()) {
                        progressWheel.scale = currentSoundBall.currentScale;
                        // The wheel is measured in degrees; example: position 30000 ms of 120000
                        // ms gives 360 * 0.25 = 90.
                        int progress = Math.round(360.0F * mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration());
                        progressWheel.setProgress(progress);
                    }
                }
            });
        }
    }

    /**
     * Cancels any earlier task first, so only one progress task ticks at a time, starting at once
     * and then every 100 ms.
     */
    public void startSoundballProgressTimer() {

        if (timer != null) {

            if (progressTask != null) {
                progressTask.cancel();
            }

            progressTask = new SoundballTimerTask();
            timer.schedule(progressTask, 0, 100);
        }
    }

    public void stopSoundballProgressTimer() {

        if (timer != null) {
            if (progressTask != null) {
                progressTask.cancel();
                progressTask = null;
            }
        }
    }


    public Boolean getIsFirstMusicPlay() {
        return firstMusicPlay;
    }

    /**
     * 新しく再生した楽曲の情報を変更・保持する
     *
     * @param newSoundBall
     */
    public void setCurrentSoundBall(YLSoundBall newSoundBall, Activity activity) {

        // The new ball inherits the jacket image and selected control. When the tags are equal,
        // only a broadcast is sent; a larger tag replaces the current ball and broadcasts; a
        // smaller tag replaces it silently. Example: current tag 3 and new tag 2 replace it with
        // no broadcast.
        if (currentSoundBall != null) {

            if (currentSoundBall.sbJacketImageView != null) {
                newSoundBall.sbJacketImageView.setImageDrawable(currentSoundBall.sbJacketImageView.getDrawable());
            }

            newSoundBall.selectControlButton(currentSoundBall.selectedControl);
            if (currentSoundBall.tag == newSoundBall.tag) {
                Intent intent = new Intent("YLSoundBallDidUpdateReceiver");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            } else if (currentSoundBall.tag < newSoundBall.tag) {

                currentSoundBall = newSoundBall;

                Intent intent = new Intent("YLSoundBallDidUpdateReceiver");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

            } else if (currentSoundBall.tag > newSoundBall.tag) {

                currentSoundBall = newSoundBall;

            }
        } else {

            currentSoundBall = newSoundBall;
            Intent intent = new Intent("YLSoundBallDidUpdateReceiver");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

        }
        // Stored for changeImage and changeMode, which do nothing while it is null.
        this.activity = activity;
    }

    /**
     * サウンドボール初期化・作成
     */
    public YLSoundBall initSoundBall(Activity activity, boolean miniMode) {

        Point displaySize = new Point(YLApplication.getDisplayWidth(activity), YLApplication.getDisplayHeight(activity));
        YLSoundBall newBall = null;

        View soundBallContaier = activity.findViewById(R.id.soundBallArea);

        // Layouts without the sound ball area get null, and the tag counter is not advanced.
        if (soundBallContaier == null) {
            return null;
        }

        soundBallContaier.setVisibility(View.VISIBLE);

        soundBallFrame = (FrameLayout) soundBallContaier.findViewById(R.id.soundBall);
        newBall = new YLSoundBall(soundBallFrame, displaySize, YLApplication.getDensity(activity), miniMode);
        // The tag is read before the increment, so the first ball gets 0 and the next gets 1.
        newBall.tag = soundBallCounter;
        soundBallCounter++;

        newBall.setEventListener(new YLSoundBall.YLSoundBallListener() {
            /**
             * @see YLMusicPlayer#resume()
             */
            @Override
            public void onPlay() {
                resume();
            }

            /**
             * @see YLMusicPlayer#stop()
             */
            @Override
            public void onStop() {
                stop();
            }

            /**
             * @see YLMusicPlayer#seek(int)
             */
            @Override
            public void onPrev() {
                seek(-1);
            }

            /**
             * @see YLMusicPlayer#seek(int)
             */
            @Override
            public void onNext() {
                seek(1);
            }
        });

        // The ball object also handles touches on its frame.
        soundBallFrame.setOnTouchListener(newBall);
        return newBall;
    }

    public void initSoundBallProgress(Activity activity) {
        if (soundBallFrame != null) {
            // Only works after initSoundBall has set soundBallFrame; otherwise it is a no-op.
            progressWheel = (ProgressWheel) soundBallFrame.findViewById(R.id.soundBallStatuBar);
            progressWheel.setBarColor(YLCustomView.listViewCellTextColor(activity));
        }
    }

    /**
     * サウンドボールのモード変更
     */
    public void changeMode(boolean miniMode) {
        // When the application's isMore flag is set, the full mode is forced whatever was
        // requested.
        if (activity != null) {

            if (((YLApplication) activity.getApplication()).isMore) {
                miniMode = false;
            }

            if (currentSoundBall != null) {
                currentSoundBall.changeMode(miniMode);
            }
        }
    }

    /**
     * Album singleに記述されたデータをセット
     */
    public List<YLMusicJSON.Entry> setDetailEntries(YLMusicJSON.Entry albumEntry, List<YLMusicJSON.Entry> detailEntries) {

        // 引数をセットしようとするJSONとセット済のJSONを比較
        String albumEntryJson = YLGsonUtil.gson().toJson(albumEntry);
        // Compared by serialized JSON, so equal content counts as the same data even in new
        // objects.
        String detailEntriesJson = YLGsonUtil.gson().toJson(detailEntries);

        // For the same data, the cached list is returned and the passed list is ignored, with no
        // new media-store query.
        if (this.albumEntryJson != null && this.albumEntryJson.equals(albumEntryJson) && this.detailEntriesJson != null && this.detailEntriesJson.equals(detailEntriesJson)) {
            // 同じデータの場合
            detailEntries = this.detailEntries;
        } else {

            // 新しくセットするデータの場合
            this.albumEntry = albumEntry;
            this.albumEntryJson = albumEntryJson;
            this.detailEntriesJson = detailEntriesJson;

            ContentResolver resolver = context.getContentResolver();
            // ここから始まる音楽を取得するメソッド
            String artist = "";

            // Artist filter uses the first author's name, or an empty string when there is none.
            if (albumEntry.author != null && albumEntry.author.size() > 0) {
                artist = albumEntry.author.get(0).name;
            }

            ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

            // Without this runtime permission, items stays empty and every entry keeps its
            // original links.
            if (new YLRuntimePermission(context, 104).hasPermission()) {
                Cursor cursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.Audio.Media._ID,
                                MediaStore.Audio.Media.TITLE
                        },
                        "artist=? and album=?", new String[]{artist, albumEntry.title},

                        null
                );


                while (cursor.moveToNext()) {
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("id", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)) + "");
                    item.put("title", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                    items.add(item);
                }
                cursor.close();
            }

            // 読み込まれたJSONにデバイス内のmusicFile情報を追加する
            for (YLMusicJSON.Entry e : detailEntries) {

                // The first device track whose title matches wins, and only the first audio/mp4
                // link of that entry is rewritten.
                for (HashMap<String, String> map : items) {

                    if (e.title.equals(map.get("title")) && e.link != null) {

                        for (YLLink link : e.link) {

                            if (link._type.equals("audio/mp4")) {
                                // Example: media id "42" gives the external audio content URI with
                                // "/42" appended, so the player reads the local file.
                                link._href = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, map.get("id")).toString();
                                break;
                            }
                        }

                        break;
                    }
                }
            }
            // The passed entries are changed in place and then cached as the current track list.
            this.detailEntries = detailEntries;
        }
        return detailEntries;
    }

    public YLMusicJSON.Entry getPlayingEntry() {
        return playingEntry;
    }

    /**
     * 再生
     */
    public void resume() {

        // Does nothing until play() has chosen an entry.
        if (playingEntry != null) {

            mediaPlayer.start();

            startSoundballProgressTimer();

            Intent intent = new Intent("YLSoundballControlChangedNotification");
            intent.putExtra("controlType", "play");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        }
    }

    //ジャケット画像を変更する
    public void changeImage(String imageUrl) {

        if (currentSoundBall != null && activity != null) {
            currentSoundBall.setJacketImage(activity, imageUrl);
        }

    }

    public boolean isPlaying() {

        if (mediaPlayer == null) {
            return false;
        }
        return mediaPlayer.isPlaying();

    }

    public void playAtIndex(int index, boolean forcePlay) {
        // An index at or past the list size is ignored.
        if (detailEntries != null && detailEntries.size() > index) {
            play(detailEntries.get(index), forcePlay);
        }
    }

    public void play(YLMusicJSON.Entry entry, boolean forcePlay) {

        // Reloads when forced, when nothing is loaded yet, or when a different entry is given; the
        // same entry without force changes nothing.
        if (forcePlay || playingEntry == null || playingEntry.equals(entry) == false) {

            playingEntry = entry;

            // ボールにジャケットイメージをセット
            changeImage(playingEntry.content._src);

            // ↑のメソッドの[0]の選択がないと音楽を取得できないから
            String href = playingEntry.link.get(0)._href;

            // The first link of the entry is used as the source, so its audio/mp4 link must come
            // first for local files to play.
            try {
                // 開いたページのjsonから音楽の名前を取得してきて、セットする
                mediaPlayer.reset();
                mediaPlayer.setDataSource(href);
                // prepare() is synchronous and blocks the calling thread until the source is
                // ready.
                mediaPlayer.prepare();

                // A forced load starts playback; an unforced one leaves the track ready but paused
                // and broadcasts "stop".
                if (forcePlay) {
                    if (firstMusicPlay) {
                        firstMusicPlay = false;
                    }
                    resume();
                } else {

                    Intent intent = new Intent("YLSoundballControlChangedNotification");
                    intent.putExtra("controlType", "stop");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }


            } catch (IOException e) {
                // On IOException the error is only printed, and playingEntry already points at the
                // new entry.
                e.printStackTrace();
            }
        }
    }

    /**
     * 停止
     */
    public void stop() {

        // Pauses rather than stops, so resume() continues from the same position.
        mediaPlayer.pause();

        stopSoundballProgressTimer();

        Intent intent = new Intent("YLSoundballControlChangedNotification");
        intent.putExtra("controlType", "stop");

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Seek method.
     *
     * @param direction seek direction.
     */
    public void seek(int direction) {

        // Finds the playing entry by id. Example with 5 tracks: at index 4, direction 1 broadcasts
        // album completion; at index 0, direction -1 broadcasts move to previous album; otherwise
        // the neighbour is played with force.
        if (detailEntries != null && playingEntry != null) {
            int index = 0;

            for (; index < detailEntries.size(); index++) {

                if (detailEntries.get(index).id.equals(playingEntry.id)) {

                    if (detailEntries.size() <= index + direction) {

                        Intent intent = new Intent("YLSoundballOnAlbumCompletionNotification");
                        intent.putExtra("currentEntry", YLGsonUtil.gson().toJson(albumEntry));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    } else if (index + direction < 0) {

                        Intent intent = new Intent("YLSoundballOnMovePrevAlbumNotification");
                        intent.putExtra("currentEntry", YLGsonUtil.gson().toJson(albumEntry));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    } else {
                        play(detailEntries.get(index + direction), true);
                    }

                    break;
                }
            }

            // The prev or next control broadcast is sent even when the playing entry is not in the
            // list.
            Intent intent = new Intent("YLSoundballControlChangedNotification");
            if (direction < 0) {
                intent.putExtra("controlType", "prev");
            } else {
                intent.putExtra("controlType", "next");
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        }
    }

    /**
     * プレイヤの停止・インスタンス破棄
     */
    public void destroy() {
        // タイマー終了
        if (timer != null) {
            // Cancelling the timer also drops any scheduled progress task.
            timer.cancel();
        }

        // ミュージックプレイヤ停止
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            // After this, isPlaying() returns false.
            mediaPlayer = null;
        }
    }
}
