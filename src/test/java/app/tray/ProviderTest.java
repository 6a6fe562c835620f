/*
 * Reads the app's sticker provider through the ContentResolver as a sticker client would. It
 * covers the pack list, one pack by its id, one pack's sticker rows, and asset files addressed by
 * pack id and file name. It runs under the German locale yet expects the same pack names, so those
 * names are not taken from localized resources. Launch and the wait for a tray file come first
 * because the provider's files appear only some time after start.
 */
package app.tray;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.sticker.AppTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.FileNotFoundException;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ProviderTest extends AppTest {
    /**
     * Authority is the app id plus ".stickerprovider", the same one a_2 puts in the whitelist
     * query; every query below appends a path to it.
     */
    public static final String BASE = "content://c.m.wa.sticker.SrilaPrabhupadaQuotes.adsFree.stickerprovider/";

    @Test
    @Config(qualifiers = "de")
    public void whatsAppReadsThePacksTheirStickersAndFiles() throws Exception {
        launch();
        // Waits for the tray file of pack 12 so that no query runs before the assets are written.
        await(() -> file("tray_12.png").exists());
        ContentResolver resolver = app().getContentResolver();
        try (Cursor packs = resolver.query(Uri.parse(BASE + "metadata"), null, null, null, null)) {
            assertEquals(13, packs.getCount());
            packs.moveToPosition(1);
            assertEquals("1", packs.getString(packs.getColumnIndexOrThrow("sticker_pack_identifier")));
            assertEquals("Strila Prabhupada Quotes - January", packs.getString(packs.getColumnIndexOrThrow("sticker_pack_name")));
            assertEquals("tray_1.png", packs.getString(packs.getColumnIndexOrThrow("sticker_pack_icon")));
            assertEquals(1, packs.getInt(packs.getColumnIndexOrThrow("whatsapp_will_not_cache_stickers")));
            assertTrue(packs.getString(packs.getColumnIndexOrThrow("android_play_store_link")).endsWith("id=" + app().getPackageName()));
        }
        // An id after metadata narrows the result to that single pack's row.
        try (Cursor pack = resolver.query(Uri.parse(BASE + "metadata/12"), null, null, null, null)) {
            assertEquals(1, pack.getCount());
            pack.moveToFirst();
            assertEquals("Strila Prabhupada Quotes - December", pack.getString(pack.getColumnIndexOrThrow("sticker_pack_name")));
        }
        String sticker;
        try (Cursor stickers = resolver.query(Uri.parse(BASE + "stickers/1"), null, null, null, null)) {
            // Pack 1 lists 30 stickers, and their file names start with the month from the pack's
            // name.
            assertEquals(30, stickers.getCount());
            stickers.moveToFirst();
            sticker = stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name"));
            assertTrue(sticker.startsWith("January_"));
        }
        Uri tray = Uri.parse(BASE + "stickers_asset/1/tray_1.png");
        // The tray is served as image/png and decodes to a 96 pixel wide bitmap.
        assertEquals("image/png", resolver.getType(tray));
        try (InputStream in = resolver.openInputStream(tray)) {
            Bitmap icon = BitmapFactory.decodeStream(in);
            assertEquals(96, icon.getWidth());
        }
        // Three reads must fail: a sticker name the provider itself listed, a name it never
        // listed, and a tray file asked for under another pack's id.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(BASE + "stickers_asset/1/" + sticker)));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(BASE + "stickers_asset/1/hk_0")));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(BASE + "stickers_asset/2/tray_1.png")));
    }
}
