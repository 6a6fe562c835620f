/*
 * Tests for opening, fetching, previewing, sharing and sending a single pack. Most start from
 * launchWithCovers or openPack, tap cells in stickerGrid, then use settle or await before
 * asserting. Sticker files are numbered 28 per pack from 1, so pack p holds files p * 28 + 1 to p
 * * 28 + 28. Tests write or delete these files to make a pack read as downloaded or not.
 */
package app.sticker;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import c.m.wa.sticker.SrilaPrabhupadaQuotes.adsFree.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PackTest extends AppTest {
    public Button action2() {
        return activity.findViewById(R.id.action2);
    }

    /**
     * Taps the grid cell at position and lets 300 ms of looper time pass. In an open pack,
     * selectedIndex then reads position + 1, as tappingAStickerPreviewsIt shows.
     */
    public void preview(int position) throws Exception {
        activity.stickerGrid.getChildAt(position).performClick();
        settle(300);
    }

    @Test
    public void tappingADownloadedPackOpensIt() throws Exception {
        // 200 ms per response keeps fetches running while the grid refreshes, which the
        // request-count check at the end relies on.
        delay = 200;
        openPack(1);
        assertEquals(28, activity.adapter.getCount());
        assertEquals("Pack 2", activity.titleText.getText().toString());
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        // The grid refreshes after each saved sticker while the others are still being fetched.
        int shown = activity.stickerGrid.getChildCount();
        // Waits for the file just past the cells shown: with 8 cells in pack 1 it waits for file
        // 36.
        await(() -> file("" + (28 + shown)).exists());
        settle(1000);
        // Every path was requested exactly once, so refreshes during the fetch must not re-request
        // a sticker.
        requests.forEach((path, count) -> assertEquals(path, 1, (int) count));
    }

    @Test
    public void tappingAPackThatIsNotDownloadedFetchesIt() throws Exception {
        launchWithCovers();
        // Pack 2 has no files written, so the tap offers a download banner instead of opening the
        // pack.
        activity.stickerGrid.getChildAt(2).performClick();
        assertEquals("Download", text(lastBanner(), R.id.message));
        Button get = lastBanner().findViewById(R.id.action);
        assertEquals("Get", get.getText().toString());
        get.performClick();
        await(() -> file("84").exists());
        // Get fetches all 28 stickers of pack 2, files 57 to 84, and the progress bar's max equals
        // the pack size.
        for (int i = 57; i <= 84; i++) assertTrue(file("" + i).exists());
        assertEquals(28, activity.progressBar.getMax());
    }

    @Test
    public void tappingAStickerPreviewsIt() throws Exception {
        openPack(1);
        preview(2);
        assertEquals(3, activity.selectedIndex);
        assertEquals(View.VISIBLE, activity.overlayImage.getVisibility());
        assertEquals("Share", action2().getText().toString());
    }

    @Test
    public void sharingAPreviewSendsTheComposedImage() throws Exception {
        launchWithCovers();
        // Every request now gets a 404, so nothing new downloads while pack 1 is open.
        available = 0;
        // File 35 is pack 1's seventh sticker, the same marker openPack uses, so the tap opens the
        // pack even though its fetches fail.
        write(file("35"), PNG);
        activity.stickerGrid.getChildAt(1).performClick();
        settle(500);
        // The eighth sticker's fetch failed, so it has no image to share.
        preview(7);
        // An exception on any app thread would land in this handler. Capturing it lets the test
        // fail on it, and the old handler is put back before asserting.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] thrown = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        action2().performClick();
        settle(500);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertNull(thrown[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The next refresh fetches the failed stickers again.
        available = 1000;
        activity.adapter.notifyDataSetChanged();
        // File 37 is pack 1's ninth sticker. Waiting on it shows the refetch got past the failed
        // eighth, file 36.
        await(() -> file("37").exists());

        // The first sticker of pack 1 is file 29, which becomes the shared URI's last segment
        // below.
        preview(0);
        action2().performClick();
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://c.m.wa.sticker.SrilaPrabhupadaQuotes.adsFree.imgprovider/29", uri.toString());
        assertEquals("image/png", app().getContentResolver().getType(uri));
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            Bitmap image = BitmapFactory.decodeStream(in);
            assertEquals(512, image.getWidth());
            // The shared image is 512 by 684, taller than the 512 square sticker, so it is built
            // for sharing rather than copied.
            assertEquals(684, image.getHeight());
        }

        // Even with the QR file gone, sharing must still reach the chooser.
        assertTrue(file("qr").delete());
        action2().performClick();
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
    }

    @Test
    public void sendingAPackAsksWhatsAppToAddIt() throws Exception {
        launchWithCovers();
        // File 7 marks pack 0 as downloaded, and notifying the adapter rebinds the cards so the
        // change shows.
        write(file("7"), PNG);
        activity.adapter.notifyDataSetChanged();
        settle(200);
        // The add button is the sixth child of the card's second row, so this index path depends
        // on the card layout.
        View add = ((LinearLayout) ((LinearLayout) activity.stickerGrid.getChildAt(0)).getChildAt(1)).getChildAt(5);
        add.performClick();
        // Started for a result so the app gets onActivityResult on return. Pack 0 travels as
        // identifier "1".
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", intent.getAction());
        assertEquals("com.whatsapp", intent.getPackage());
        assertEquals("1", intent.getStringExtra("sticker_pack_id"));
        assertEquals("c.m.wa.sticker.SrilaPrabhupadaQuotes.adsFree.stickerprovider", intent.getStringExtra("sticker_pack_authority"));
        assertEquals("Strila Prabhupada Sticker Pack - 1", intent.getStringExtra("sticker_pack_name"));

        // With checkActivities(true), Robolectric makes startActivity throw when no activity
        // resolves the intent, so the app must show its banner instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        add.performClick();
        assertEquals("WhatsApp is not installed", text(lastBanner(), R.id.message));
        assertEquals("Install WhatsApp", text(lastBanner(), R.id.action));
    }

    /**
     * WhatsApp's whitelist check, as the installed WhatsApp answers it: pack "1" is added.
     */
    public static class Whitelist extends ContentProvider {
        /**
         * Static so the test can read, after the call, the last URI the app queried.
         */
        public static Uri asked;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            asked = uri;
            MatrixCursor cursor = new MatrixCursor(new String[]{"result"});
            // One row whose result is 1 for identifier "1" and 0 for anything else.
            cursor.addRow(new Object[]{"1".equals(uri.getQueryParameter("identifier")) ? 1 : 0});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void aPackThatWhatsAppHasReadsInstalled() throws Exception {
        launchWithCovers();
        // Before any WhatsApp package is installed, pack 0's button reads Download.
        activity.updateWhatsAppButton(0);
        settle(100);
        assertEquals("Download", action2().getText().toString());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app().getPackageManager()).installPackage(whatsApp);
        // Registers Whitelist under WhatsApp's whitelist-check authority so the app's query
        // reaches it.
        Robolectric.buildContentProvider(Whitelist.class).create("com.whatsapp.provider.sticker_whitelist_check");
        activity.updateWhatsAppButton(0);
        settle(100);
        assertEquals("Installed", action2().getText().toString());
        assertFalse(action2().isEnabled());
        // The app passes its own sticker provider authority in the query.
        assertEquals("c.m.wa.sticker.SrilaPrabhupadaQuotes.adsFree.stickerprovider", Whitelist.asked.getQueryParameter("authority"));

        // With -1 instead of the whitelisted pack 0, the button reads Send and stays enabled.
        activity.updateWhatsAppButton(-1);
        settle(100);
        assertEquals("Send", action2().getText().toString());
        assertTrue(action2().isEnabled());
    }

    @Test
    public void theOpenPackAndPreviewComeBackAfterRecreate() throws Exception {
        openPack(1);
        preview(4);
        // recreate saves state, destroys the activity and builds a new one, so the asserted fields
        // must come back from saved state on the new instance.
        activity = controller.recreate().get();
        settle(500);
        assertEquals(1, activity.selectedPack);
        assertEquals(5, activity.selectedIndex);
        assertEquals("Pack 2", activity.titleText.getText().toString());
        assertEquals(View.VISIBLE, activity.overlayImage.getVisibility());
    }

    @Test
    public void returningFromAnotherAppRefreshesTheButton() throws Exception {
        openPack(1);
        await(() -> "Send".equals(action2().getText().toString()));
        assertTrue(file("35").delete());
        // Simulates returning from another app with request code 108. Deleting file 35 first makes
        // pack 1 read as not downloaded, so the refresh turns the button back to Download.
        activity.onActivityResult(108, Activity.RESULT_OK, null);
        settle(100);
        assertEquals("Download", action2().getText().toString());
    }
}
