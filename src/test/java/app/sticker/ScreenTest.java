/*
 * Tests for navigation and gestures: the order in which back closes things, the menu's links and
 * style toggle, the theme buttons, the side sheet and swipeable banners. Touches are synthetic
 * MotionEvents dispatched straight to a view, with the main looper idled after each. settle gives
 * animations time to finish before positions and alphas are read.
 */
package app.sticker;

import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import c.m.wa.sticker.SrilaPrabhupadaQuotes.adsFree.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreenTest extends AppTest {
    /**
     * Builds an event at x with y fixed at 300 and dispatches it. It recycles the event because
     * obtain draws from a pool, then idles the looper so posted work runs before the next touch.
     */
    public void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 300, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backStepsOutOneLevelAtATime() throws Exception {
        launchWithCovers();
        // Files 29 to 56 are all of pack 1, so opening it fetches nothing.
        for (int i = 29; i <= 56; i++) write(file("" + i), PNG);
        activity.stickerGrid.getChildAt(1).performClick();
        settle(500);
        activity.stickerGrid.getChildAt(0).performClick();
        // The pane is forced visible and the sheet opened so that back has every level to close.
        activity.findViewById(R.id.pane).setVisibility(View.VISIBLE);
        activity.bottomSheet.open();
        settle(500);

        // First back closes the pane but leaves the sheet open at leftInset. The second back
        // closes the sheet, the third the preview, and the fourth the pack.
        activity.onBackPressed();
        settle(400);
        assertEquals(View.GONE, activity.findViewById(R.id.pane).getVisibility());
        assertEquals(StickerPackActivity.leftInset, activity.bottomSheet.getX(), 0);
        activity.onBackPressed();
        settle(500);
        assertNotEquals(StickerPackActivity.leftInset, activity.bottomSheet.getX(), 0);
        assertEquals(1, activity.selectedIndex);
        activity.onBackPressed();
        settle(400);
        assertEquals(0, activity.selectedIndex);
        assertEquals(View.GONE, activity.overlayImage.getVisibility());
        activity.onBackPressed();
        settle(400);
        assertEquals(-1, activity.selectedPack);
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        activity.onBackPressed();
        // The fifth back only asks for confirmation, and a second one right after finishes the
        // activity.
        assertEquals("Do you really want to Exit?", text(lastBanner(), R.id.message));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuItemsOpenTheirPagesAndToggleTheStyle() throws Exception {
        launch();
        activity.findViewById(R.id.menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Seven items. Item 0 is fired through the popup's listener and must start a share of the
        // store link.
        assertEquals(7, popup.getMenu().size());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=c.m.wa.sticker.SrilaPrabhupadaQuotes.adsFree"));

        String[] pages = {"https://play.google.com/store/apps/details?id=c.m.wa.sticker.SrilaPrabhupadaQuotes.adsFree",
                "https://forms.gle/FEEDBACK_FORM_ID", "https://play.google.com/store/apps/dev?id=DEVELOPER_ID",
                "https://apps.example/Shop/", "https://apps.example/"};
        // Rows 1 to 5 of packList must each open pages[row - 1]; for example, row 1 opens the
        // store listing.
        for (int item = 1; item <= 5; item++) {
            activity.packList.performItemClick(null, item, item);
            assertEquals(pages[item - 1], shadowOf(activity).getNextStartedActivity().getDataString());
        }
        // Row 6 toggles the style: the first click turns it off, and the second turns it back on.
        activity.packList.performItemClick(null, 6, 6);
        assertFalse(StickerPackActivity.waStyle);
        // Read with default true, so this passes only if false was really written.
        assertFalse(activity.getSharedPreferences("hk", 0).getBoolean("wa_style", true));
        assertEquals("\uD83D\uDD76  WhatsApp Style", activity.packList.getAdapter().getItem(6));
        activity.packList.performItemClick(null, 6, 6);
        assertTrue(StickerPackActivity.waStyle);
    }

    @Test
    public void aThemeButtonStoresAndAppliesItsTheme() throws Exception {
        launch();
        LinearLayout bar = activity.findViewById(R.id.themesBar);
        // Constant states are compared because getDrawable returns a new instance each time. At
        // first, button 3 carries the highlight and button 0 does not.
        assertEquals(activity.getDrawable(R.drawable.action2_bg).getConstantState(), bar.getChildAt(3).getBackground().getConstantState());
        assertNotEquals(activity.getDrawable(R.drawable.action2_bg).getConstantState(), bar.getChildAt(0).getBackground().getConstantState());
        bar.getChildAt(0).performClick();
        settle(500);
        // The activity is re-read from the controller, since applying a theme may replace it.
        activity = controller.get();
        assertEquals(R.style.DarkTheme, activity.getSharedPreferences("hk", 0).getInt("theme", 0));
        bar = activity.findViewById(R.id.themesBar);
        assertEquals(activity.getDrawable(R.drawable.action2_bg).getConstantState(), bar.getChildAt(0).getBackground().getConstantState());
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.actionBg, value, true);
        // The dark theme's actionBg resolves to opaque white.
        assertEquals(0xFFFFFFFF, value.data);
    }

    @Test
    public void theSheetOpensFollowsTheFingerAndCloses() throws Exception {
        launch();
        settle(500);
        // The closed position is recorded first so that the final close can be compared against
        // it.
        float closed = activity.bottomSheet.getX();
        assertFalse(activity.bottomSheet.isOpen());
        activity.findViewById(R.id.action1).performClick();
        settle(500);
        assertEquals(StickerPackActivity.leftInset, activity.bottomSheet.getX(), 0);
        assertTrue(activity.bottomSheet.isOpen());
        View scrim = activity.findViewById(R.id.sheetBg);
        assertEquals(1f, scrim.getAlpha(), 0);
        touch(activity.bottomSheet, MotionEvent.ACTION_DOWN, 200);
        touch(activity.bottomSheet, MotionEvent.ACTION_MOVE, 150);
        touch(activity.bottomSheet, MotionEvent.ACTION_MOVE, 100);
        // The finger moved from 200 to 100, so the sheet sits 100 px left of leftInset and the
        // scrim has started to fade.
        assertEquals(StickerPackActivity.leftInset - 100, activity.bottomSheet.getX(), 0);
        assertTrue(scrim.getAlpha() < 1);
        touch(activity.bottomSheet, MotionEvent.ACTION_UP, 100);
        settle(500);
        // Releasing at that point closes the sheet all the way rather than snapping it open.
        assertEquals(closed, activity.bottomSheet.getX(), 0);
        assertEquals(0f, scrim.getAlpha(), 0);
    }

    @Test
    public void bannersSwipeAwaySnapBackCloseAndTimeOut() throws Exception {
        launch();
        LinearLayout banners = activity.findViewById(R.id.banner);
        // The first swipe below travels a little past this quarter of the screen width, and the
        // second travels a little under it.
        float quarter = StickerPackActivity.size.x / 4f;

        activity.showBanner("long swipe", null, null, 0);
        View banner = lastBanner();
        touch(banner, MotionEvent.ACTION_DOWN, 10);
        // Travel is quarter + 10, so the banner is removed.
        touch(banner, MotionEvent.ACTION_UP, 20 + quarter);
        settle(400);
        assertEquals(-1, banners.indexOfChild(banner));

        activity.showBanner("short swipe", null, null, 0);
        banner = lastBanner();
        touch(banner, MotionEvent.ACTION_DOWN, 10);
        touch(banner, MotionEvent.ACTION_MOVE, quarter);
        // Travel is quarter - 10, so the banner stays and snaps back to translation 0.
        touch(banner, MotionEvent.ACTION_UP, quarter);
        settle(400);
        assertNotEquals(-1, banners.indexOfChild(banner));
        assertEquals(0, banner.getTranslationX(), 0);
        // A banner shown with no action text keeps its action button hidden.
        assertEquals(View.GONE, banner.findViewById(R.id.action).getVisibility());

        banner.findViewById(R.id.close).performClick();
        settle(400);
        assertEquals(-1, banners.indexOfChild(banner));

        // With a 1000 ms timeout, the banner is still there after 500 ms and gone after 1500 ms.
        activity.showBanner("timed", "OK", v -> { }, 1000);
        banner = lastBanner();
        settle(500);
        assertNotEquals(-1, banners.indexOfChild(banner));
        settle(1000);
        assertEquals(-1, banners.indexOfChild(banner));
    }
}
