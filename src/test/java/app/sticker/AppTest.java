/*
 * Shared base for the Robolectric tests. Before each test it resets static app state and starts
 * the sticker server, and after each test it stops the server. Tests usually call launch, then use
 * await or settle so background work and main-looper tasks run, then read views through lastBanner
 * and text. launchWithCovers and openPack build on launch to reach the cover screen or an open
 * pack.
 */
package app.sticker;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import c.m.wa.sticker.SrilaPrabhupadaQuotes.adsFree.R;

import com.sun.net.httpserver.HttpServer;

import d.c.a.a.a.a.q;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launches the activity as the launcher does, with its baseUrl at a local sticker server that
 * serves a PNG for each number below `available` and 404 for the rest, each after `delay` ms, and
 * counts the requests for each path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * A single 200 by 100 image, encoded once. It is used both as every served body and as the
     * files tests write into the files dir.
     */
    public static final byte[] PNG = png();
    public HttpServer server;
    /**
     * volatile because the server thread reads available and delay while the test thread changes
     * them mid-test.
     */
    public volatile int available = 1000;
    public volatile long delay;
    /**
     * Written on the server thread and read on the test thread. merge with Integer::sum counts
     * hits, so two requests for /s/5 store 2.
     */
    public final Map<String, Integer> requests = new ConcurrentHashMap<>();
    public ActivityController<StickerPackActivity> controller;
    public StickerPackActivity activity;

    static byte[] png() {
        try {
            BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
            // Every pixel gets one opaque colour. ImageIO's IOException is rethrown unchecked so
            // that the static field initializer can call this method.
            for (int x = 0; x < 200; x++) for (int y = 0; y < 100; y++) image.setRGB(x, y, 0xFF3366CC);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void startServer() throws IOException {
        // Static fields keep their values between tests in one run, so they are reset here before
        // anything launches.
        StickerPackActivity.checkUpdates = true;
        StickerPackActivity.updateDownloaded = false;
        q.offered = null;
        // Port 0 lets the system choose a free port, and launch later reads the real port from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request is counted before the delay, so a request that is still sleeping already
            // shows in requests.
            requests.merge(path, 1, Integer::sum);
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The last path segment is the number. With available = 3, /s/2 gets 200 and /s/3 gets
            // 404.
            boolean found = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)) < available;
            // A length of -1 tells HttpServer there is no body, which fits the 404. A 200 declares
            // the exact PNG length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? PNG.length : -1);
            if (found) exchange.getResponseBody().write(PNG);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    public Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public File file(String name) {
        return new File(app().getFilesDir(), name);
    }

    public void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /**
     * Starts the launcher's activity with the QR image in place, as downloadQrCode would write it.
     */
    public StickerPackActivity launch() throws Exception {
        // The QR file is written before the activity starts, and baseUrl points under /s/ on the
        // server's port.
        write(file("qr"), PNG);
        return launch("http://127.0.0.1:" + server.getAddress().getPort() + "/s/");
    }

    /**
     * Starts the launcher's activity, with its baseUrl set where one is given.
     */
    @SuppressWarnings("unchecked")
    public StickerPackActivity launch(String baseUrl) throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The class comes from the launcher intent, so the test starts whichever activity the
        // manifest marks as launcher, cast to StickerPackActivity.
        Class<StickerPackActivity> type = (Class<StickerPackActivity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, intent).create();
        activity = controller.get();
        // Set after create but before start, so whatever start and resume do already sees the
        // local server.
        if (baseUrl != null) activity.baseUrl = baseUrl;
        controller.start().resume().visible();
        return activity;
    }

    /**
     * Runs the main looper and waits for the app's threads until the condition holds.
     */
    public void await(BooleanSupplier condition) throws InterruptedException {
        // Thirty-second cap: once it passes, the assert fails the test with "timed out".
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass advances the paused main looper 100 ms so posted and delayed tasks run. It
            // then sleeps 20 ms of real time so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Advances the main looper's clock by millis, giving the app's threads time between steps.
     */
    public void settle(long millis) throws InterruptedException {
        // Steps are 100 ms, so settle(500) makes five looper advances with about 100 ms of real
        // sleep. Any value from 1 to 100 still makes one step, and 0 makes none.
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    public void launchWithCovers() throws Exception {
        launch();
        // 117 is 4 * 28 + 5, the fifth file of the fifth pack, i.e. the last cover that
        // freshLaunchDownloadsTheCovers checks.
        await(() -> file("117").exists() && activity.findViewById(R.id.progress_container).getVisibility() == View.GONE);
        settle(1000);
    }

    /**
     * Marks a pack downloaded by its seventh sticker file and taps its card.
     */
    public void openPack(int pack) throws Exception {
        launchWithCovers();
        // pack * 28 + 7, so pack 1 writes file 35, the seventh sticker of the second pack.
        write(file("" + (pack * 28 + 7)), PNG);
        activity.stickerGrid.getChildAt(pack).performClick();
        settle(500);
    }

    public View lastBanner() {
        LinearLayout banners = activity.findViewById(R.id.banner);
        // The newest banner is the last child. With no banners, getChildAt(-1) returns null, which
        // await conditions test for.
        return banners.getChildAt(banners.getChildCount() - 1);
    }

    public String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
