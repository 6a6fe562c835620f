/*
 * Checks the first screen. It covers what a plain launch shows, that covers are saved at 512 by
 * 512, that a failed fetch raises an error banner and resumes when a network appears, and that
 * loadStickerAt fetches every sticker file.
 */
package app.sticker;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;

import c.m.wa.sticker.SrilaPrabhupadaQuotes.adsFree.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTest {
    @Test
    public void launchShowsTheMainScreen() throws Exception {
        launch();
        // tray_12.png appearing marks the launch work as far enough along to check the views
        // below.
        await(() -> file("tray_12.png").exists());
        assertTrue(file("hk_0").exists());
        assertEquals("You will see notifications here!!!", text(lastBanner(), R.id.message));
        assertEquals(4, ((LinearLayout) activity.findViewById(R.id.themesBar)).getChildCount());
        assertEquals(7, activity.packList.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.banner2).getVisibility());
    }

    @Test
    public void freshLaunchDownloadsTheCovers() throws Exception {
        launchWithCovers();
        for (int pack = 0; pack < 5; pack++)
            for (int i = 1; i <= 5; i++) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                BitmapFactory.decodeFile(file("" + (pack * 28 + i)).getPath(), o);
                // The server sends 200 by 100 images, so a 512 by 512 file shows the app saved its
                // own output rather than the raw bytes.
                assertEquals(512, o.outWidth);
                assertEquals(512, o.outHeight);
            }
        // Only files 1 to 5 of each pack are covers, so pack 0's sixth file must still be absent.
        assertFalse(file("6").exists());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void aFailedFetchShowsTheErrorAndRetriesFromThere() throws Exception {
        // The server answers 404 for every number from 3 on, so the launch fetch fails partway.
        available = 3;
        launch();
        await(() -> lastBanner() != null && text(lastBanner(), R.id.message).startsWith("Error Fetching Stickers"));
        assertEquals("Turn On WIFI", text(lastBanner(), R.id.action));
        assertTrue(file("3").exists());
        assertFalse(file("4").exists());
        available = 1000;
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Callbacks are copied to a new list so that any callback unregistering itself doesn't
        // change the collection being iterated. Each one gets onAvailable as if a network came up.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks()))
            callback.onAvailable(ShadowNetwork.newInstance(1));
        await(() -> file("117").exists());
    }

    @Test
    public void loadStickerAtFetchesEverySticker() throws Exception {
        launchWithCovers();
        new Thread(() -> activity.loadStickerAt(0)).start();
        await(() -> {
            // Returns false at the first missing file, so await keeps polling until all of 1 to
            // 138 exist.
            for (int i = 1; i <= 138; i++) if (!file("" + i).exists()) return false;
            return true;
        });
    }
}
