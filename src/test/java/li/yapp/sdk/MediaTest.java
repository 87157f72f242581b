/*
 * Drives the demo and media apps through their media screens and checks player state, pager
 * positions and the files each screen ends up with. Tests reach into views by id, into the
 * application's music player and into the main looper. Because the looper mode is paused, time
 * passes only when the test idles the main looper, and that is how a track's end is reached. The
 * helpers at the end read the reader's page counter and the data of the last intent sent out of
 * the app.
 */
package li.yapp.sdk;

import android.app.Instrumentation;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.fragment.YLBookDetailFragment;
import li.yapp.sdk.fragment.YLPDFFragment;
import li.yapp.sdk.fragment.YLPhotoAssetFragment;
import li.yapp.sdk.fragment.YLPhotoDetailFragment;
import li.yapp.sdk.model.YLMusicPlayer;
import li.yapp.sdk.view.YLImageView;
import li.yapp.sdk.view.YLImageViewTouch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media screens from the start: photos, videos, music and the sound ball,
 * books and the reader, a PDF.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MediaTest {
    @Rule
    public final StartedApp app = new StartedApp();

    @Test
    public void albumOpensItsGridAndAPhotoOpensZoomable() {
        app.host.launch("code=demo");
        app.host.step("click=tab_button#1");
        app.host.step("tap=Trees");
        assertTrue(app.host.screen() instanceof YLPhotoDetailFragment);

        // The tapped photo must open the asset pager at item 1.
        app.host.step("click=photo_1#0");
        assertTrue(app.host.screen() instanceof YLPhotoAssetFragment);
        ViewPager pager = app.host.current().findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        // A ViewPager keeps neighbouring pages as children too, so the page on screen is the child
        // whose left edge equals the pager's scroll offset; if none matches, page stays null and
        // the casts below fail.
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                page = pager.getChildAt(i);
            }
        }
        YLImageViewTouch photo = (YLImageViewTouch) ((ViewGroup) page).getChildAt(0);
        assertNotNull(photo.getDrawable());
        // A max scale above 1 means the photo can be zoomed in.
        assertTrue(photo.getMaxScale() > 1f);
        // The second child of the page is its caption text.
        assertEquals("Pine", ((TextView) ((ViewGroup) page).getChildAt(1)).getText().toString());
    }

    @Test
    public void videoRoutesChooseThePlayerOrTheVideoApp() {
        app.host.launch("code=media");
        // A video file plays in the app's player.
        app.host.step("tap=Tea fields");
        assertTrue(app.host.current() instanceof YLVideoActivity);
        // The extra key VIDOE_STREAM_URL is matched exactly as spelled, and the stream URL comes
        // from the local test server on port 8765.
        assertEquals("http://localhost:8765/media/tea-fields.mp4", app.host.current().getIntent().getStringExtra("VIDOE_STREAM_URL"));
        app.host.step("back");
        // Back on the list, the thumbnails come from the memory cache and stay shown.
        assertNotNull(((YLImageView) app.host.current().findViewById(R.id.icon)).getDrawable());

        // A detail that names a YouTube page, and a YouTube link itself, go to the YouTube app.
        app.host.step("tap=Harvest");
        assertEquals("vnd.youtube:harvest-2", lastExternal());
        app.host.step("tap=Making tea");
        assertEquals("vnd.youtube:making-tea-3", lastExternal());
    }

    @Test
    public void musicPlaysAndTheSoundBallMovesThroughTheAlbums() {
        app.host.launch("code=media");
        app.host.step("click=tab_button#1");
        app.host.step("tap=Dew");
        // The player belongs to the application, not the activity, so this one instance can still
        // be checked after the screens change.
        YLMusicPlayer player = ((YLApplication) app.host.current().getApplication()).getMusicPlayer();
        assertEquals("Dew", player.getPlayingEntry().title);
        assertTrue(player.isPlaying());

        // The sound ball is touched first so that its Next, Prev, Stop and Play controls can be
        // tapped.
        app.host.step("touch=soundBall");
        app.host.step("tap=Next");
        // The album runs Dew then Steam, and the next album opens with Dusk, so Next, Next, Prev
        // gives Steam, Dusk, Steam.
        assertEquals("Steam", player.getPlayingEntry().title);
        // Past the album's last track comes the next album's first.
        app.host.step("tap=Next");
        assertEquals("Dusk", player.getPlayingEntry().title);
        // Before an album's first track comes the previous album's last.
        app.host.step("tap=Prev");
        assertEquals("Steam", player.getPlayingEntry().title);

        app.host.step("tap=Stop");
        assertFalse(player.isPlaying());
        app.host.step("tap=Play");
        assertTrue(player.isPlaying());
        // A track that ends hands on to the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Start.Host.MEDIA_DURATION_MS + 100));
        assertEquals("Dusk", player.getPlayingEntry().title);
        assertTrue(player.isPlaying());
    }

    @Test
    public void booksOpenTheReaderAndPageByTheirBinding() {
        app.host.launch("code=media");
        app.host.step("click=tab_button#2");
        app.host.step("tap=The tea book");
        assertTrue(app.host.current() instanceof YLBookReaderActivity);
        // The counter reads current page over page count, so this book has three pages.
        assertEquals("1/3", pageNumber());
        // Right to left by default: the next page lies to the left.
        app.host.step("swipe=view_pager=right");
        assertEquals("2/3", pageNumber());
        app.host.step("swipe=view_pager=right");
        assertEquals("3/3", pageNumber());
        // Back from the share sheet, the reader loads again and stays on the last page.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and then resuming the activity by hand does to it what leaving for the share
        // sheet does, and settle lets the reload finish before the counter is read.
        instrumentation.callActivityOnPause(app.host.current());
        instrumentation.callActivityOnResume(app.host.current());
        app.host.settle();
        assertEquals("3/3", pageNumber());
        app.host.step("back");

        // binding 1 turns left to right.
        app.host.step("tap=The cake book");
        // A new book starts again at page 1 with its own page count.
        assertEquals("1/2", pageNumber());
        app.host.step("swipe=view_pager=left");
        assertEquals("2/2", pageNumber());
    }

    @Test
    public void aShelfOfOneBookShowsTheBook() {
        app.host.launch("code=media");
        app.host.step("click=tab_button#3");
        app.host.step("tap=New book");
        assertTrue(app.host.screen() instanceof YLBookDetailFragment);
        assertTrue(app.host.texts().contains("The tea book"));
        // The detail's button opens the same reader that a book tap does.
        app.host.step("click=button");
        assertTrue(app.host.current() instanceof YLBookReaderActivity);
    }

    @Test
    public void pdfIsDownloadedAndShownInTheViewer() throws Exception {
        app.host.launch("code=media");
        app.host.step("click=tab_button#3");
        app.host.step("tap=Manual");
        assertTrue(app.host.screen() instanceof YLPDFFragment);
        String shown = shadowOf((WebView) app.host.current().findViewById(R.id.webView)).getLastLoadedUrl();
        String prefix = "file:///android_asset/simpleviewer.html?file=";
        assertTrue(shown.startsWith(prefix));
        File document = new File(URLDecoder.decode(shown.substring(prefix.length()), "UTF-8").substring("file://".length()));
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/apps/media/api/tab/pdf/manual.pdf").toPath()),
                Files.readAllBytes(document.toPath()));

        // An error page is no PDF: nothing is shown, and the user is told.
        app.host.step("back");
        // Routing straight to the URL reaches the PDF screen without a list row.
        app.host.step("route=http://localhost:8765/api/tab/pdf/missing.pdf");
        assertEquals(app.host.current().getString(R.string.no_data_found), ShadowToast.getTextOfLatestToast());
        // The web view of this screen must have no URL loaded at all.
        assertNull(shadowOf((WebView) app.host.current().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * Text of the reader's page counter in the current activity.
     */
    private String pageNumber() {
        return ((TextView) app.host.current().findViewById(R.id.page_number)).getText().toString();
    }

    /**
     * Data string of the last intent sent out of the app; throws if none was recorded.
     */
    private String lastExternal() {
        return app.host.external.get(app.host.external.size() - 1).getDataString();
    }
}
