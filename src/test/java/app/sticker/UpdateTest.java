/*
 * Drives the flexible in-app update path from start to end. A preset offered update makes the
 * update banner show. Tapping its action starts the store flow and a progress bar, and reported
 * install states move the bar and then turn the action into Restart. Tapping Restart records one
 * completed update. The test then checks the banner's ad link, and that hiding the banner turns
 * off later update checks.
 */
package app.sticker;

import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import c.m.wa.sticker.SrilaPrabhupadaQuotes.adsFree.R;

import d.c.a.a.a.a.f;
import d.c.a.a.a.a.q;
import d.c.a.a.a.a.u;
import d.c.a.a.a.d.d_2;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTest {
    @Test
    public void anOfferedUpdateDownloadsAndCompletes() throws Exception {
        // u.a returns the flow only for availability 2 and options type 0 (flexible), so this
        // intent is what the action starts. It is set before launch so the info request made at
        // launch sees it.
        q.offered = new u(2, 0, PendingIntent.getActivity(app(), 0, new Intent("store.UPDATE_FLOW"), PendingIntent.FLAG_IMMUTABLE));
        launch();
        View banner = activity.findViewById(R.id.banner2), action3 = activity.findViewById(R.id.action3);
        assertEquals(View.VISIBLE, banner.getVisibility());

        action3.performClick();
        ShadowActivity.IntentForResult flow = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("store.UPDATE_FLOW", flow.intent.getAction());
        assertEquals(1008, flow.requestCode);
        ProgressBar progress = activity.findViewById(R.id.update_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, action3.getVisibility());
        // The activity keeps its manager in a static field; the cast holds because
        // ManagerFactory.a always returns an f.
        f manager = (f) StickerPackActivity.updateManager;
        // Status 2 (downloading) with 50 of 200 bytes gives 50 * 100 / 200 = 25 percent on the
        // bar.
        manager.report(new d_2(2, 50, 200));
        assertEquals(25, progress.getProgress());
        // Status 11 (downloaded) swaps the title to ask_update2 and brings the action back as
        // Restart.
        manager.report(new d_2(11, 200, 200));
        assertEquals(activity.getString(R.string.ask_update2), ((TextView) activity.findViewById(R.id.title3)).getText().toString());
        assertEquals("Restart", ((TextView) action3).getText().toString());
        assertEquals(View.VISIBLE, action3.getVisibility());

        action3.performClick();
        // m.run adds the package name to the service's completed list, so a single entry means
        // exactly one complete request ran.
        assertEquals(Collections.singletonList(activity.getPackageName()), manager.a.completed);

        activity.findViewById(R.id.ad).performClick();
        assertEquals("https://play.google.com/store/apps/dev?id=DEVELOPER_ID", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.hideTip).performClick();
        // Gives work posted by the hide tap 400 ms to run before visibility is read.
        settle(400);
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(StickerPackActivity.checkUpdates);
    }
}
