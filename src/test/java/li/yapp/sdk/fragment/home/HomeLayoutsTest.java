package li.yapp.sdk.fragment.home;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import jp.pellavo.render.NGLRender;
import jp.pellavo.ui.NGLImage;

import li.yapp.sdk.R;
import li.yapp.sdk.StartedApp;
import li.yapp.sdk.fragment.YLFreeLayoutFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Home from the start: the layout that the feed's animation and style categories choose,
 * taps on its entries, and the rules of the two slideshows, read from what their surfaces show.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeLayoutsTest {
    private static final int GREEN = 0x43a047;
    private static final int ORANGE = 0xfb8c00;
    private static final int RED = 0xe53935;

    @Rule
    public final StartedApp app = new StartedApp();

    @Before
    public void setUp() {
        app.host.launch("code=demo");
    }

    /** The layout that the home tab shows now. */
    private Fragment layout() {
        return app.host.screen().getChildFragmentManager().findFragmentById(R.id.fragment_home_base_layout);
    }

    private Fragment layout(String id) {
        app.host.step("route=native:/tab/home?id=" + id);
        return layout();
    }

    @Test
    public void animationAndStyleChooseTheLayout() {
        assertTrue(layout() instanceof YLHomeHorizontalFragment);
        // The first screen's stripes share the list's height.
        android.widget.ListView list = app.host.current().findViewById(R.id.home_list);
        assertEquals(list.getHeight(), list.getChildCount() * (list.getChildAt(0).getHeight() + list.getDividerHeight()), list.getChildCount());
        assertTrue(layout("fade") instanceof YLHomeVerticalFragment);
        assertTrue(layout("flip") instanceof YLHomeFlipFragment);
        assertTrue(layout("mosaic") instanceof YLHomeMosaicFragment);
        Fragment in = layout("circlefadein");
        assertTrue(in instanceof YLHomeCircleFadeFragment && in.getArguments().getBoolean("fadeIn"));
        Fragment out = layout("circlefadeout");
        assertTrue(out instanceof YLHomeCircleFadeFragment && !out.getArguments().getBoolean("fadeIn"));
        // Style bit 0 turns the stripe into thumbnails.
        assertTrue(layout("thumbnails") instanceof YLHomeThumbnailFragment);
    }

    @Test
    public void entriesOpenTheirRoutes() {
        app.host.step("click=home_list#1");
        assertTrue(app.host.screen() instanceof YLFreeLayoutFragment);

        app.host.step("back");
        layout("thumbnails");
        app.host.step("click=GridView#1");
        assertTrue(app.host.screen() instanceof YLFreeLayoutFragment);
    }

    @Test
    public void mosaicAdvancesByItselfUntilTouchedThenFollowsFlings() throws InterruptedException {
        layout("mosaic");
        assertTrue(waitFor(GREEN));
        Bitmap green = shownSlide().bitmap;
        assertTrue(waitFor(ORANGE));
        // The green slide's full-screen copy is released once the next slide is shown.
        assertTrue(green.isRecycled());
        stopsAndFollowsFlings();
    }

    @Test
    public void mosaicShowsASlideWhoseImageFailsToLoadBlankAndGoesOn() throws InterruptedException {
        // The second slide's image is missing on the server.
        layout("mosaicgap");
        assertTrue(waitFor(GREEN));
        // The blank slide leaves the green on the surface; the red one follows within two turns.
        assertTrue(waitFor(RED) || waitFor(RED));
    }

    @Test
    public void aTouchWhileASlideIsHeldKeepsThatSlideForTheTap() throws InterruptedException {
        layout("mosaic");
        // Once the first slide reaches the surface's edge, its zoom is over and it is held.
        assertTrue(waitFor(GREEN));
        for (int wait = 0; wait < 250 && edge() != GREEN; wait++) {
            Thread.sleep(20);
        }
        // The wide slide is cropped to cover the tall surface, top to bottom.
        Bitmap frame = app.host.surface();
        assertEquals(GREEN, rgb(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 16)));
        app.host.step("swipe=SurfaceView=left");
        Thread.sleep(2500);
        assertEquals(GREEN, centre());
        // The green slide links to the photos, the next one to the free layout.
        app.host.step("touch=SurfaceView");
        assertFalse(app.host.screen() instanceof YLFreeLayoutFragment);
        assertTrue(app.host.texts().contains("Photos"));
    }

    @Test
    public void circleFadeRevealsTheNextSlideFromTheCentre() throws InterruptedException {
        layout("circlefadein");
        assertTrue(waitFor(GREEN));
        // While the next slide grows in its circle, the centre shows it before the edges do.
        boolean revealing = false;
        for (int wait = 0; wait < 250 && !revealing; wait++) {
            Bitmap frame = app.host.surface();
            revealing = frame != null && rgb(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2)) == ORANGE
                    && rgb(frame.getPixel(frame.getWidth() / 8, frame.getHeight() / 2)) == GREEN;
            Thread.sleep(10);
        }
        assertTrue(revealing);
        stopsAndFollowsFlings();
    }

    /** A touch stops the show; once it rests, a fling left shows the next slide, one right the previous. */
    private void stopsAndFollowsFlings() throws InterruptedException {
        app.host.step("swipe=SurfaceView=left");
        Thread.sleep(2500);
        int shown = centre();
        Thread.sleep(2500);
        assertEquals(shown, centre());

        int[] slides = {GREEN, ORANGE, RED};
        int at = shown == GREEN ? 0 : shown == ORANGE ? 1 : 2;
        app.host.step("swipe=SurfaceView=left");
        assertTrue(waitFor(slides[(at + 1) % 3]));
        Thread.sleep(1500);
        app.host.step("swipe=SurfaceView=right");
        assertTrue(waitFor(shown));
    }

    /** The mosaic's full-screen copy of the slide that it shows now. */
    private static NGLImage shownSlide() {
        NGLRender render = ReflectionHelpers.<Map<String, NGLRender>>getStaticField(NGLRender.class, "registry").get("1");
        return ReflectionHelpers.getField(render.nextProcess, "currentImage");
    }

    private int centre() {
        Bitmap frame = app.host.surface();
        return frame == null ? 0 : rgb(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
    }

    private int edge() {
        Bitmap frame = app.host.surface();
        return frame == null ? 0 : rgb(frame.getPixel(frame.getWidth() / 16, frame.getHeight() / 2));
    }

    private static int rgb(int pixel) {
        return pixel & 0xffffff;
    }

    private boolean waitFor(int colour) throws InterruptedException {
        for (int wait = 0; wait < 250; wait++) {
            if (centre() == colour) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
