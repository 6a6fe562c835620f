/*
 * Runs a sticker browser screen that downloads sticker images from baseUrl into filesDir,
 * watermarks them, shows them in a grid, and hands whole packs to WhatsApp or shares single
 * stickers as images. Files are named by one flat number, pack × 28 + index, which stickerFile,
 * packFiles, packUrls and packIndex compute alike, so the grid, the loaders and the share code
 * find the same file. Loading is a chain of threads: each loader reads or fetches one file,
 * reports through saveStickerImage and showProgress, and a load-next method starts the next step
 * until finishLoading releases the wake lock and hides the progress UI. A failed fetch records
 * currentIndex and registers a network listener whose retryFetch resumes the same chain.
 * selectedPack and selectedIndex drive both the adapter and the back button, and several static
 * fields keep their values across recreated instances.
 */
package app.sticker;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.tray.DrawerLayout;
import app.tray.TouchGridView;

import c.m.wa.sticker.SrilaPrabhupadaQuotes.adsFree.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import d.c.a.a.a.a.a_2;
import d.c.a.a.a.a.b_2;
import d.c.a.a.a.a.l;
import d.c.a.a.a.a.m;
import d.c.a.a.a.a.q;
import d.c.a.a.a.a.u;
import d.c.a.a.a.h.k;
import d.c.a.a.a.h.o;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

@SuppressLint("Registered")
public class StickerPackActivity extends Activity {

    /**
     * Flips on every onActivityResult, so successive results alternate between calling
     * prepareLoading and releaseResources, starting with prepareLoading.
     */
    public boolean toggleState = true;
    /**
     * Static so both survive recreate(); onStart fills them during the update check and the
     * action3 branch of onClick reads them.
     */
    public static b_2 updateManager;
    public static a_2 updateInfo;
    public DrawerLayout bottomSheet;
    /**
     * Duration in ms of a banner's slide-out and snap-back; dismissBanner also waits exactly this
     * long before removing the view.
     */
    public int animDuration = 300;
    public TouchGridView stickerGrid, packList;
    /**
     * Zero-based sticker number n is fetched from this prefix followed by n, see packUrls.
     */
    public String baseUrl = "https://stickers.example/s/master/";
    /**
     * Bundle keys: dayKey stores selectedIndex and monthKey stores selectedPack in
     * onSaveInstanceState.
     */
    public static String monthKey = "month", dayKey = "day";
    /**
     * selectedPack is -1 while the pack list is shown, otherwise the zero-based open pack;
     * selectedIndex is 0 when no sticker preview is open, otherwise the one-based sticker within
     * that pack.
     */
    public int selectedPack = -1, selectedIndex = 0;
    /**
     * spacing and itemSize are pixel sizes read from dimension resources in onCreate, and most
     * sizes in this class are multiples of spacing; stickerCount is the total over all packs.
     */
    public static int spacing, itemSize, topInset = 0, leftInset = 0, stickerCount = 138;
    /**
     * Packs hold 28 stickers and the last holds the rest: with 138 stickers, 138 / 28 gives 4 full
     * packs plus 1 for the remainder of 26, so pageCount is 5. currentIndex keeps the index of the
     * last failed fetch for retryFetch.
     */
    public int pageCount = (stickerCount / 28) + (stickerCount % 28 == 0 ? 0 : 1), currentIndex;
    public StickerAdapter adapter;
    /**
     * Static, so these flags keep their values across recreate() for as long as the process lives;
     * checkUpdates turns false once the update tip is hidden and stays so.
     */
    public static boolean debug, restoring = false, updateDownloaded = false, waStyle, isFreeVersion, checkUpdates = true;
    /**
     * Each entry's position is the number handleMenuItem switches on; entry 6 is rewritten to name
     * the other layout mode, and the free build appends an eighth entry that falls to
     * onDefaultMenu.
     */
    public String[] menuItems = {"\uD83D\uDE4F  Share App", "\uD83C\uDF1F  Rate Us", "\uD83E\uDD1D  Help & Feedback",
            "\uD83E\uDD39\u200D\u2640\uFE0F  More Apps", "\uD83D\uDECD  Shop", "\uD83D\uDC96  About Us",
            "\uD83D\uDC53  Show Large Icons"}, themeNames = {"Dark", "Light", "Black", "White"};
    public Bundle savedState;
    public LinearLayout bannerContainer;
    public View progressLayer, toolbar;
    public TextView progressText, titleText;
    public ProgressBar progressBar;
    /**
     * Real display size in pixels, filled in onCreate; banners use size.x for swipe distances and
     * the side status strips use size.y.
     */
    public static Point size = new Point();
    /**
     * Built by createWatermark and stretched into the top-right corner of every sticker that
     * saveStickerImage writes.
     */
    public Bitmap watermark;
    public ImageView overlayImage, previewImage, headerImage;
    public StickerPackActivity context;
    public Button actionButton;
    public SharedPreferences prefs;
    /**
     * Parallel to themeNames: the button at position p stores themeIds[p] in the "theme"
     * preference.
     */
    public int[] themeIds = {R.style.DarkTheme, R.style.LightTheme, R.style.BlackAndWhite, R.style.WhiteTheme};
    /**
     * At most one of these two listeners is set at a time, chosen by API level in showFetchError;
     * finishLoading unregisters whichever is set and clears it.
     */
    public ConnectivityReceiver connectivityReceiver;
    public ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Partial wake lock that downloadSticker acquires when not held and only finishLoading
     * releases, keeping the CPU awake across a whole load chain.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * A back press within exitWindowMillis (500 ms) of the last confirmExit call leaves the app
     * without asking again.
     */
    public long lastBackPressTime = 0L, exitWindowMillis = 500;
    /**
     * Names of the grid's sticker files that are being fetched, so a refresh does not fetch them
     * again. A failed fetch drops its name.
     */
    public Set<String> downloading = Collections.synchronizedSet(new HashSet<>());

    /**
     * Holds the image and label of an inflated grid_item; getView keeps it in the view's tag so a
     * recycled cell skips the lookups.
     */
    public static class ViewHolder {
        public ImageView image;
        public TextView label;

        public ViewHolder(View container) {
            image = container.findViewById(R.id.image);
            label = container.findViewById(R.id.text);
        }
    }

    /**
     * Called on the download thread with the decoded bitmap and the destination file inside
     * filesDir.
     */
    public interface BitmapSaver {
        void save(Bitmap bmp, File dest) throws IOException;
    }

    /**
     * Called on the download thread when a fetch fails with an IOException.
     */
    public interface FailureCallback {
        void onFailure();
    }


    /**
     * Serves two lists from one grid: while selectedPack is negative each item is a pack,
     * otherwise each item is one sticker of the open pack.
     */
    public class StickerAdapter extends BaseAdapter {
        @SuppressLint({"ViewHolder", "CheckResult", "SetTextI18n"})
        @Override
        public View getView(final int position, View convert, ViewGroup parent) {
            // The wa-style card is used only for the pack list; an open pack always falls through
            // to the icon grid. The column count is reset on every call because the grid switches
            // between the two layouts.
            if (waStyle && selectedPack < 0) {
                stickerGrid.setNumColumns(1);
                LinearLayout co;
                // A recycled icon cell is not a LinearLayout, so a fresh card is built. The
                // binding code below reads children back by index: title at 0, row at 1, and in
                // the row five thumbnails at 0 to 4 and the action icon at 5.
                if (!(convert instanceof LinearLayout)) {
                    co = new LinearLayout(context);
                    convert = co;
                    co.setOrientation(LinearLayout.VERTICAL);
                    co.setBackgroundResource(R.drawable.cardview_background);
                    co.setPadding(spacing * 5, spacing * 5, spacing * 5, spacing * 5);
                    co.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    LinearLayout row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    row.setPadding(spacing * 5, spacing * 5, spacing * 5, spacing * 5);
                    row.setGravity(Gravity.CENTER_VERTICAL);

                    // One LayoutParams with zero width and weight 1 is shared by the five
                    // thumbnails, so they split the row's free width evenly.
                    final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, itemSize);
                    lp.weight = 1;
                    for (int s = 0; s < 5; s++) {
                        final ImageView v = new ImageView(context);
                        v.setLayoutParams(lp);
                        v.setPadding(spacing * 3, spacing * 3, spacing * 3, spacing * 3);
                        row.addView(v);
                    }

                    ImageView i = new ImageView(context);
                    i.setLayoutParams(new ViewGroup.LayoutParams(itemSize, itemSize));
                    i.setPadding(spacing * 15, spacing * 15, spacing * 15, spacing * 15);
                    i.setBackgroundResource(R.drawable.send);
                    row.addView(i);

                    TextView t = new TextView(context);
                    t.setPadding(spacing * 5, spacing * 5, spacing * 5, spacing * 5);
                    t.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    co.addView(t);
                    co.addView(row);

                } else co = (LinearLayout) convert;

                ((TextView) co.getChildAt(0)).setText(packTitle(position));
                LinearLayout row = (LinearLayout) co.getChildAt(1);
                int first = firstIndex();

                for (int s = 0; s < 5; s++) {
                    if (s < getItemCountFor(position)) {
                        // With firstIndex() at 1 this maps slot s to sticker s + 1, so the card
                        // shows stickers 1 to 5, the files loadPackCover fetches; the modulo keeps
                        // the index within 1 to the pack size for any firstIndex, and the loop
                        // stops early for a pack of fewer than five.
                        int index = ((s + first - 1) % getItemCountFor(position)) + 1;
                        File file = stickerFile(position, index);
                        ImageView v = (ImageView) row.getChildAt(s);
                        // The file's modification time is the cache signature, so once a download
                        // rewrites the file Glide treats it as a new image instead of reusing what
                        // it cached for the missing file.
                        Glide.with(context).load(file).signature(new ObjectKey(file.lastModified())).placeholder(R.drawable.s2).apply(new RequestOptions().override(itemSize, itemSize)).into(v);
                    } else break;
                }
                // The action icon either adds the downloaded pack to WhatsApp or starts that
                // pack's download chain at index 0.
                if (isPackDownloaded(position)) {
                    ((ImageView) row.getChildAt(5)).setImageResource(android.R.drawable.ic_input_add);
                    row.getChildAt(5).setOnClickListener(view -> sendPackToWhatsApp(position));
                } else {
                    ((ImageView) row.getChildAt(5)).setImageResource(R.drawable.download);
                    row.getChildAt(5).setOnClickListener(view -> loadSticker(position, 0));
                }
            } else {
                stickerGrid.setNumColumns(GridView.AUTO_FIT);
                ViewHolder view;
                // Anything other than a FrameLayout, such as a wa-style card, is dropped and a
                // grid_item is inflated in its place.
                if (!(convert instanceof FrameLayout)) {
                    convert = getLayoutInflater().inflate(R.layout.grid_item, parent, false);
                    view = new ViewHolder(convert);
                    convert.setTag(view);
                } else view = (ViewHolder) convert.getTag();

                // wa-style icons are half the size of the large ones: columns and cells are 85
                // versus 170 spacing units, and the image loads at 75 versus 160.
                stickerGrid.setColumnWidth(waStyle ? spacing * 85 : spacing * 170);
                convert.setLayoutParams(waStyle ? new ViewGroup.LayoutParams(spacing * 85, spacing * 85) : new ViewGroup.LayoutParams(spacing * 170, spacing * 170));
                int size = waStyle ? spacing * 75 : spacing * 160;

                // In the pack list each cell shows the pack title over the pack's first sticker.
                if (selectedPack < 0) {
                    view.label.setVisibility(View.VISIBLE);
                    view.label.setText(packTitle(position));
                    File file = stickerFile(position, firstIndex());
                    Glide.with(context).load(file).signature(new ObjectKey(file.lastModified())).placeholder(R.drawable.s2).apply(new RequestOptions().override(size, size)).into(view.image);
                } else {
                    view.label.setVisibility(View.GONE);
                    // Position p shows sticker p + 1 of the pack; packFiles(pack, p) names the
                    // same file, e.g. pack 1, position 0 gives file 29, fetched from baseUrl + 28.
                    File src = stickerFile(selectedPack, position + 1);
                    Glide.with(context).load(src).signature(new ObjectKey(src.lastModified())).placeholder(R.drawable.s2).apply(new RequestOptions().override(size, size).transform(new RoundedCorners(spacing * 8))).into(view.image);
                    // The saver passes index 1 with a count of 1, and since 1 is at least 1 − 1 =
                    // 0, showProgress takes its finishing branch instead of drawing the bar.
                    if (!src.exists() && downloading.add(src.getName()))
                        // The grid refreshes in showProgress once saveStickerImage has written
                        // the file.
                        downloadSticker(packFiles(selectedPack, position), (bitmap, dest) -> saveStickerImage(1, 1, dest, bitmap), () -> downloading.remove(src.getName()));
                }
            }

            // In the pack list a click opens a downloaded pack or offers its download in a banner;
            // inside a pack it opens that sticker's preview. Either way action1 switches to the
            // icon that setDefaultIcon later restores.
            convert.setOnClickListener(v -> {
                if (selectedPack < 0) {
                    if (isPackDownloaded(position)) selectPack(position);
                    else {
                        showBanner(getString(R.string.download), "Get", v1 ->
                        {
                            loadSticker(position, 0);
                            dismissBanner((View) v1.getParent());
                        }, 0);
                    }
                } else {
                    // selectedIndex is one-based, so position 0 is sticker 1; onBackPressed treats
                    // 0 as no preview open.
                    selectedIndex = position + 1;
                    showPreview(stickerFile(selectedPack, selectedIndex).getName());
                }
                ((ImageView) findViewById(R.id.action1)).setImageResource(R.drawable.ic_screen_lock_portrait_white_24dp);
            });
            return convert;
        }

        /**
         * Shrinks the grid to zero at once, rebinds it with selectedPack set so getCount returns
         * that pack's size, then grows it back over 300 ms. The bottom padding leaves room under
         * the last row. updateWhatsAppButton runs on a new thread and posts its button change to
         * the UI thread itself.
         */
        public void selectPack(int position) {
            stickerGrid.animate().scaleY(0).scaleX(0).setDuration(0).start();
            selectedPack = position;
            notifyDataSetChanged();
            stickerGrid.animate().scaleY(1).scaleX(1).setDuration(300).start();
            toolbar.setVisibility(View.VISIBLE);
            titleText.setText(packTitle(selectedPack));
            onPackSelected();
            File src = stickerFile(selectedPack, firstIndex());
            Glide.with(context).load(src).signature(new ObjectKey(src.lastModified())).into(headerImage);
            stickerGrid.setPadding(0, 0, 0, spacing * 48);
            new Thread(() -> updateWhatsAppButton(selectedPack)).start();
        }

        @Override
        public int getCount() {
            // pageCount items in the pack list, otherwise the open pack's sticker count.
            return getItemsInView();
        }

        @Override
        public Object getItem(int packNumber) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }
    }

    @Override
    public void onBackPressed() {
        final View pane = findViewById(R.id.pane);
        // confirmExit stamps lastBackPressTime, so a second back press within 500 ms of the exit
        // banner finishes every activity of the task.
        if (System.currentTimeMillis() - lastBackPressTime < exitWindowMillis) {
            releaseResources();
            finishAffinity();
        } else if (pane.getVisibility() == View.VISIBLE) {
            hide(pane);
        } else if (bottomSheet.isOpen()) {
            bottomSheet.close();
        } else if (selectedIndex > 0) {
            selectedIndex = 0;
            overlayImage.animate().scaleX(0).scaleY(0).setDuration(200).start();
            // The 250 ms delay lets the 200 ms shrink finish before the view is hidden.
            overlayImage.postDelayed(() -> overlayImage.setVisibility(View.GONE), 250);
            updateWhatsAppButton(selectedPack);
        } else if (selectedPack >= 0) {
            stickerGrid.animate().scaleX(0).scaleY(0).setDuration(200).start();
            // The grid grows back 220 ms later, once the 200 ms shrink has finished.
            stickerGrid.postDelayed(() -> stickerGrid.animate().scaleX(1).scaleY(1).setDuration(100).start(), 220);
            selectedPack = -1;
            adapter.notifyDataSetChanged();
            toolbar.setVisibility(View.GONE);
            stickerGrid.setPadding(0, 0, 0, 0);
            updateWhatsAppButton(-1);
            setDefaultIcon();
        } else confirmExit();
    }

    /**
     * The banner stays for 10 seconds; its button leaves the app at once.
     */
    public void confirmExit() {
        lastBackPressTime = System.currentTimeMillis();
        prepareLoading();
        showBanner("Do you really want to Exit?", "Exit", v -> {
            releaseResources();
            finishAffinity();
        }, 10000);
    }

    public void releaseResources() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the theme saved by buildThemeButtons is applied before setContentView so
        // the layout inflates with it, and menuItems is adjusted before onStart builds the list
        // from it.
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        context = this;
        getWindowManager().getDefaultDisplay().getRealSize(size);
        spacing = getResources().getDimensionPixelSize(R.dimen.margin1);
        itemSize = getResources().getDimensionPixelSize(R.dimen.gridItem);
        // Debuggable builds skip FLAG_SECURE, so only release builds block screenshots and screen
        // recording of this window.
        debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!debug)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Package names ending in .free get an extra menu entry at index 7, which handleMenuItem
        // routes to onDefaultMenu.
        isFreeVersion = getPackageName().endsWith(".free");
        if (isFreeVersion) {
            menuItems = Arrays.copyOf(menuItems, menuItems.length + 1);
            menuItems[menuItems.length - 1] = "\uD83C\uDF81  " + "Remove Ads";
        }

        prefs = getSharedPreferences("hk", MODE_PRIVATE);
        // The stored value is a style resource id; without one the theme is WhiteTheme, which
        // buildThemeButtons also marks as selected by default.
        setTheme(prefs.getInt("theme", R.style.WhiteTheme));
        waStyle = prefs.getBoolean("wa_style", true);
        menuItems[6] = waStyle ? "\uD83D\uDC53  Show Large Icons" : "\uD83D\uDD76  WhatsApp Style";
        setContentView(R.layout.activity_main);
        // requireNonNull fails here if the power service is missing, rather than later inside
        // downloadSticker.
        wakeLock = Objects.requireNonNull(((PowerManager) getSystemService(Context.POWER_SERVICE))).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        // The QR image is fetched at start so shareStickerPack can embed it; an existing "qr" file
        // makes this do nothing.
        downloadQrCode();
    }

    public int firstIndex() {
        // One-based sticker used as a pack's cover in the list, the header and the first card
        // slot.
        return 1;
    }

    public boolean isPackDownloaded(int packNumber) {
        // Sticker 7 is not among the five cover stickers loadPackCover fetches, so the cover load
        // alone never creates this file.
        return stickerFile(packNumber, 7).exists();
    }


    public String packTitle(int packNumber) {
        return "Pack " + (packNumber + 1);
    }

    public String packNumber(int pos) {
        // One-based pack id as a string, the same id sendPackToWhatsApp sends, e.g. pack 0 gives
        // "1".
        return (pos + 1) + "";
    }


    public void loadNextCell(int index) {
        // Each step starts the next on a fresh thread until all 138 stickers are done;
        // loadNextPack and fetchNextSticker follow the same pattern for cover stickers and for one
        // pack.
        if (index + 1 < stickerCount)
            new Thread(() -> loadStickerAt(index + 1)).start();
        else finishLoading();
    }

    public void loadNextPack(int index) {
        // Five cover stickers per pack, so 25 steps with five packs; packIndex maps each step to
        // its file.
        if (index + 1 < pageCount * 5)
            new Thread(() -> loadPackCover(index + 1)).start();
        else finishLoading();
    }

    public void fetchNextSticker(int pack, int index) {
        // Ends after the pack's last sticker, index 27 for a full pack or 25 for the last pack of
        // 26.
        if (index + 1 < getItemCountFor(pack))
            new Thread(() -> loadSticker(pack, index + 1)).start();
        else {
            finishLoading();
            runOnUiThread(this::releaseResources);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the pack and preview selection are saved; onStart reads them back when savedState
        // is present.
        outState.putInt(dayKey, selectedIndex);
        outState.putInt(monthKey, selectedPack);
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("WakelockTimeout")
    @Override
    public void onStart() {
        super.onStart();
        if (bottomSheet == null) {
            toolbar = findViewById(R.id.toolbar);
            final TextView label = findViewById(R.id.label);
            titleText = findViewById(R.id.title);
            headerImage = findViewById(R.id.header);
            bottomSheet = findViewById(R.id.bottomSheet);
            stickerGrid = findViewById(R.id.grid);
            packList = findViewById(R.id.packList);
            // The sheet lists menuItems, and a tap passes the same index that the popup in onClick
            // uses.
            packList.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, menuItems));
            packList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> handleMenuItem(position));
            View bg = findViewById(R.id.sheetBg);
            bottomSheet.setScrim(bg);

            progressLayer = findViewById(R.id.progress);
            previewImage = progressLayer.findViewById(R.id.sticker);
            overlayImage = findViewById(R.id.overlay);
            progressText = progressLayer.findViewById(R.id.subtitle);
            progressBar = findViewById(R.id.progress_bar);
            // showProgress replaces this maximum with the size of whichever chain is running.
            progressBar.setMax(stickerCount);
            actionButton = findViewById(R.id.action2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // The main view is padded by the system insets, the bottom sheet and scrim get the
                // bottom inset as margin, and when the theme's isDarkTheme attribute is nonzero
                // the status and side areas are styled.
                findViewById(R.id.main).setOnApplyWindowInsetsListener((v, insets) -> {
                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) bottomSheet.getLayoutParams();
                    p.bottomMargin = insets.getSystemWindowInsetBottom();
                    leftInset = insets.getSystemWindowInsetLeft();
                    int rightInset = insets.getSystemWindowInsetRight();
                    topInset = insets.getSystemWindowInsetTop();
                    findViewById(R.id.appBar).setPadding(0, topInset, 0, 0);
                    v.setPadding(leftInset, topInset, rightInset, p.bottomMargin);
                    TypedValue value = new TypedValue();
                    getTheme().resolveAttribute(R.attr.isDarkTheme, value, true);
                    if (value.data != 0) {
                        View decorView = getWindow().getDecorView();
                        // API 23 and up set the light status bar flag; older versions size a
                        // status background view to the top inset instead. A side strip is then
                        // sized to whichever side inset is nonzero.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                        else {
                            View statusBg = findViewById(R.id.statusBg);
                            ViewGroup.LayoutParams layoutParams = statusBg.getLayoutParams();
                            layoutParams.height = topInset;
                            statusBg.setLayoutParams(layoutParams);
                        }
                        if (leftInset > 0) {
                            View statusBgVertical = findViewById(R.id.statusBgVerticalleft);
                            statusBgVertical.setVisibility(View.VISIBLE);
                            findViewById(R.id.statusBgVerticalRight).setVisibility(View.GONE);
                            ViewGroup.LayoutParams layoutParams = statusBgVertical.getLayoutParams();
                            layoutParams.height = size.y;
                            layoutParams.width = leftInset;
                            statusBgVertical.setLayoutParams(layoutParams);
                        } else {
                            View statusBgVertical = findViewById(R.id.statusBgVerticalRight);
                            statusBgVertical.setVisibility(View.VISIBLE);
                            ViewGroup.LayoutParams layoutParams = statusBgVertical.getLayoutParams();
                            if (rightInset != 0) {
                                findViewById(R.id.statusBgVerticalleft).setVisibility(View.GONE);
                                layoutParams.height = size.y;
                                layoutParams.width = rightInset;
                            } else layoutParams.height = p.bottomMargin;
                            statusBgVertical.setLayoutParams(layoutParams);
                        }
                    }
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bg.getLayoutParams();
                    lp.bottomMargin = p.bottomMargin;
                    lp.rightMargin = rightInset;
                    lp.leftMargin = leftInset;
                    bg.setLayoutParams(lp);
                    // After use, leftInset is set to minus the right inset minus ten spacing
                    // units, while topInset keeps the top inset.
                    leftInset = -rightInset;
                    leftInset -= spacing * 10;
                    return insets;
                });
            }
            buildThemeButtons();
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.actionBg, tv, true);
            int bgColor = tv.data;
            ((ImageView) findViewById(R.id.action1)).setColorFilter(bgColor);
            ((ImageView) findViewById(R.id.menu)).setColorFilter(bgColor);
            bannerContainer = findViewById(R.id.banner);
            File f = new File(getFilesDir(), "hk_0");
            // The file hk_0 marks the first launch: the welcome banner shows only while it is
            // missing, and writing it stops the banner on later launches; if the write fails the
            // banner shows again next time.
            if (!f.exists()) {
                showBanner("You will see notifications here!!!", "Click Me", v -> {
                    Toast.makeText(context, "Well Done", Toast.LENGTH_LONG).show();
                    ((TextView) ((View) v.getParent()).findViewById(R.id.message)).setText(R.string.wa_rate);
                }, 0);
                try {
                    FileOutputStream fos = new FileOutputStream(f);
                    fos.write("hare krishna".getBytes());
                    fos.close();
                } catch (IOException ex) {
                    if (debug) Log.e("first_launch", ex.getMessage());
                }
            }

            // A fresh start with no saved state loads all cover stickers with progress shown; a
            // recreated instance skips loading and reapplies the saved selection. The watermark is
            // built first on the same thread so saveStickerImage finds it ready.
            if (!restoring)
                if (savedState == null) {
                    prepareLoading();
                    new Thread(() -> {
                        createWatermark();
                        loadPackCover(0);
                    }).start();
                } else {
                    selectedIndex = savedState.getInt(dayKey, 0);
                    selectedPack = savedState.getInt(monthKey, -1);
                    finishLoading();
                }
            else finishLoading();

            // The adapter is created after selectedPack is restored, so its first binding already
            // shows the right list.
            stickerGrid.setAdapter(adapter = new StickerAdapter());
            stickerGrid.setPadding(0, 0, 0, 0);
            if (selectedPack >= 0) {
                ((ImageView) findViewById(R.id.action1)).setImageResource(R.drawable.ic_screen_lock_portrait_white_24dp);
                adapter.selectPack(selectedPack);
            } else {
                updateWhatsAppButton(-1);
            }
            // A restored preview is shown again from selectedIndex.
            if (selectedIndex > 0) showSelectedPreview();
        }

        // The update request runs on every onStart while checkUpdates is true; hiding the tip in
        // onClick turns it off for the rest of the process.
        if (checkUpdates) {
            updateManager = a.c.c.b.a_2.a(context).f.a();
            // request the update info from the update service
            d.c.a.a.a.a.f manager = (d.c.a.a.a.a.f) updateManager;
            q service = manager.a;
            String packageName = manager.c.getPackageName();
            o infoTask;
            if (service.a == null) {
                infoTask = q.a();
            } else {
                q.e.a(Log.INFO, "requestUpdateInfo(%s)", new Object[]{packageName});
                k completion = new k<>();
                service.a.a(new l(service, completion, packageName, completion));
                infoTask = completion.a;
            }
            // A result whose d is 11 sets updateDownloaded and shows banner2 with the text that
            // makes action3 complete the update; otherwise c equal to 2 with a non-null result for
            // the option built from 0 shows banner2 and keeps the info for onClick.
            infoTask.a((d.c.a.a.a.h.b_2<a_2>) appUpdateInfo -> {
                if (((u) appUpdateInfo).d == 11) {
                    updateDownloaded = true;
                    findViewById(R.id.banner2).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.title3)).setText(getString(R.string.ask_update2));
                    ((TextView) findViewById(R.id.action3)).setText(getString(R.string.wa_rate2));
                } else if (((u) appUpdateInfo).c == 2 && appUpdateInfo.a(d.c.a.a.a.a.c_2.a(0)) != null) {
                    findViewById(R.id.banner2).setVisibility(View.VISIBLE);
                    updateInfo = appUpdateInfo;
                }
            });
        }
    }

    public void prepareLoading() {
    }


    public void finishLoading() {
        // Releasing a wake lock that is not held throws, which the catch absorbs, so finishLoading
        // can run again after an earlier call.
        try {
            wakeLock.release();
        } catch (Exception ex) {
            if (debug) Log.e("WakeLockErr", ex.getMessage());
        }
        // Clearing the field after unregistering means a second finishLoading does not unregister
        // the same listener twice.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        } else if (networkCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Objects.requireNonNull((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            } catch (Exception ex) {
                if (debug) Log.e("NetworkCallBackErr", ex.getMessage());
            }
            networkCallback = null;
        }
        // Hiding waits 550 ms on the UI thread so the last progress frame stays visible briefly;
        // it also unlocks the orientation that showProgress locked.
        this.runOnUiThread(() -> progressLayer.postDelayed(() -> {
            progressLayer.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            findViewById(R.id.progress_container).setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            hide(findViewById(R.id.pane));
        }, 550));
    }

    /**
     * Called from loader threads. Reaching index pageCount - 1 ends loading and refreshes the grid
     * instead of updating the bar. While loading, orientation is locked to the current one so a
     * rotation cannot recreate the activity mid-load; finishLoading unlocks it.
     */
    @SuppressLint({"SourceLockedOrientationActivity", "DefaultLocale"})
    public void showProgress(Bitmap bmp, int index, int pageCount) {
        // For a full pack of 28, index 27 satisfies 27 ≥ 27 and ends the chain.
        if (index >= pageCount - 1) {
            finishLoading();
            this.runOnUiThread(adapter::notifyDataSetChanged);
        } else this.runOnUiThread(() -> {
            setRequestedOrientation(getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            progressLayer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
            previewImage.setImageBitmap(bmp);
            if (debug) overlayImage.setImageBitmap(bmp);
            progressBar.setMax(pageCount);
            progressBar.setProgress(index);
            // The percentage divides by pageCount + 1, e.g. index 14 of 28 shows 1400 / 29 = 48.3
            // %.
            progressText.setText(String.format("%.1f %%", 100 * ((float) index) / (pageCount + 1)));
            // The layer slides along the bar by index / pageCount of its measured width, e.g. 300
            // px for index 14 of 28 on a 600 px bar.
            progressLayer.animate().translationX((float) index * progressBar.getMeasuredWidth() / pageCount).setDuration(0).start();
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * fileName is a file inside filesDir, as returned by stickerFile(...).getName().
     */
    public void showPreview(String fileName) {
        // The placeholder shows while the file is missing; the action button becomes Share, which
        // onClick routes to shareSelectedSticker because selectedIndex is positive.
        File file = new File(getFilesDir(), fileName);
        Glide.with(context).load(file).signature(new ObjectKey(file.lastModified())).placeholder(R.drawable.s).into(overlayImage);
        overlayImage.setVisibility(View.VISIBLE);
        overlayImage.animate().scaleX(1).scaleY(1).setDuration(250).start();
        actionButton.setText(R.string.share);
        actionButton.setEnabled(true);
    }

    public void downloadQrCode() {
        // Saves the image as filesDir/qr, recompressed to WEBP at quality 100; with no failure
        // callback, a failed fetch is repeated only by a later call such as the one in retryFetch.
        downloadSticker(new String[]{"qr", "https://qr.example/r/3/3.webp"}, (bitmap, dest) -> {
            OutputStream os = new FileOutputStream(dest);
            bitmap.compress(Bitmap.CompressFormat.WEBP, 100, os);
            os.close();
            bitmap.recycle();
        }, null);
    }

    public void updateWhatsAppButton(final int pos) {
        // action2 ends in one of three states: Installed and disabled, Download when pos names a
        // pack whose sticker 7 is missing, otherwise Send. Any exception from the package checks
        // leaves packInstalled false.
        boolean packInstalled = false;

        final String packname = packNumber(pos);
        try {
            packInstalled = (a.c.c.b.a_2.a("com.whatsapp", context.getPackageManager()) || a.c.c.b.a_2.a("com.whatsapp.w4b", context.getPackageManager())) && (a.c.c.b.a_2.a(context, packname, "com.whatsapp") && a.c.c.b.a_2.a(context, packname, "com.whatsapp.w4b"));
        } catch (Exception ignored) {
        }

        final boolean finalPackInstalled = packInstalled;
        this.runOnUiThread(() -> {
            if (finalPackInstalled) {
                actionButton.setEnabled(false);
                actionButton.setText(R.string.installed);
            } else if (!isPackDownloaded(pos) && pos >= 0) {
                actionButton.setEnabled(true);
                actionButton.setText(R.string.download);
            } else {
                actionButton.setEnabled(true);
                actionButton.setText(R.string.send);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (toggleState) prepareLoading();
        else releaseResources();
        toggleState = !toggleState;
        super.onActivityResult(requestCode, resultCode, data);
        // Debug builds log every extra of the returned intent; every result, whatever its request
        // code, then refreshes the grid and the button.
        if (data != null && debug) {
            Bundle bundle = data.getExtras();
            if (bundle != null)
                for (String s : bundle.keySet())
                    Log.e(s, bundle.get(s) != null ? "" + bundle.get(s) : "NULL");
        }
        adapter.notifyDataSetChanged();
        updateWhatsAppButton(selectedPack);
    }

    public void sendToWhatsApp(String packId, String packName) {
        // The main package is tried first, then the w4b package; starting either without a
        // matching activity throws and moves to the next fallback. Results return to
        // onActivityResult with request code 108.
        Intent intent = new Intent().setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK")
                .putExtra("sticker_pack_id", packId)
                .putExtra("sticker_pack_authority", "c.m.wa.sticker.SrilaPrabhupadaQuotes.adsFree.stickerprovider")
                .putExtra("sticker_pack_name", packName);
        try {
            startActivityForResult(intent.setPackage("com.whatsapp"), 108);
        } catch (Exception ex) {
            try {
                startActivityForResult(intent.setPackage("com.whatsapp.w4b"), 108);
            } catch (Exception ex2) {
                showBanner("WhatsApp is not installed", "Install WhatsApp", v -> {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp"));
                    startActivity(goToMarket);
                }, 5000);
            }
        }
    }

    public void sendPackToWhatsApp(int position) {
        // The id is the one-based pack number, matching packNumber used by updateWhatsAppButton.
        sendToWhatsApp("" + (position + 1), "Strila Prabhupada Sticker Pack - " + (position + 1));
    }

    public void buildThemeButtons() {
        // One equal-width button per theme; a tap stores the style id and recreates the activity,
        // whose onCreate applies it. The button for the stored theme gets the selected background.
        LinearLayout themesBar = findViewById(R.id.themesBar);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        for (int p = 0; p < themeNames.length; p++) {
            final int pos = p;
            TextView t = new TextView(context);
            t.setLayoutParams(lp);
            t.setBackgroundResource(R.drawable.ripple);
            t.setText(themeNames[p]);
            t.setGravity(Gravity.CENTER);
            t.setPadding(spacing * 15, 0, spacing * 15, 0);
            t.setOnClickListener(b -> {
                prefs.edit().putInt("theme", themeIds[pos]).apply();
                StickerPackActivity.this.recreate();
            });
            themesBar.addView(t);
            if (themeIds[p] == prefs.getInt("theme", R.style.WhiteTheme))
                t.setBackgroundResource(R.drawable.action2_bg);
        }
    }


    public void createWatermark() {
        // Draws the logo with its caption into a scratch bitmap, then redraws both onto watermark
        // over a halo traced from that bitmap. Both are 62 px wide and 62 plus the paint's default
        // text size minus 2 tall. saveTrayIcons runs on its own thread from the same decoded logo.
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.black);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        new Thread(() -> saveTrayIcons(logo)).start();
        int textSize = (int) paint.getTextSize() - 2;
        Bitmap bitmap = Bitmap.createBitmap(62, 62 + textSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The source rect drops the logo's rightmost two columns and fits it into a 59 × 62 box
        // starting at x 3.
        canvas.drawBitmap(logo, new Rect(0, 0, logo.getWidth() - 2, logo.getHeight()), new RectF(3, 0, 62, 62), paint);
        paint.setColor(Color.BLACK);
        canvas.drawText("Sticker-studio", 0, 62 + textSize - 2, paint);
        watermark = Bitmap.createBitmap(62, 62 + textSize, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(watermark);

        // faint outline around every visible pixel of the logo and text
        paint.setColor(0xFFEDE6DE);
        paint.setAlpha(50);
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Every pixel with alpha above 5 of 255 gets a radius-3 circle at alpha 50, so the
                // halo reaches 3 px past the logo and text.
                if (Color.alpha(bitmap.getPixel(x, y)) > 5) {
                    canvas2.drawCircle(x, y, 3, paint);
                }
            }
        }
        paint.setAlpha(255);
        // The final logo sits one pixel further left than in the scan bitmap, at x 2 instead of 3.
        canvas2.drawBitmap(logo, new Rect(0, 0, logo.getWidth() - 2, logo.getHeight()), new RectF(2, 0, 62, 62), paint);
        paint.setColor(Color.BLACK);
        canvas2.drawText("Sticker-studio", 0, 62 + textSize - 2, paint);

        bitmap.recycle();
    }

    public void saveTrayIcons(Bitmap b) {
        // Writes twelve 96 × 96 PNGs, tray_1.png to tray_12.png, each the logo with its number in
        // the bottom-right corner; files that already exist are kept.
        Bitmap icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new RectF(0, 0, 96, 96), paint);
        paint.setTypeface(Typeface.create("", Typeface.BOLD));

        for (int i = 0; i < 12; i++) {
            File file = new File(getFilesDir(), "tray_" + (i + 1) + ".png");
            if (!file.exists()) {
                Bitmap copy = icon.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas2 = new Canvas(copy);
                String s = ((i + 1) + "");
                paint.setColor(Color.WHITE);
                paint.setTextSize(32);
                // The number is right-aligned: white at x 92 minus its width on baseline 88, then
                // black 2 px right and 1 px down, so the white copy shows as a light edge.
                canvas2.drawText(s, 92 - paint.measureText(s), 88, paint);
                paint.setColor(Color.BLACK);
                canvas2.drawText(s, 94 - paint.measureText(s), 89, paint);

                try (FileOutputStream out = new FileOutputStream(file)) {
                    copy.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                copy.recycle();
            }
        }
        icon.recycle();
    }

    public void shareStickerPack(String name, Bitmap bmp) {
        try {
            // The card is the sticker's width wide and width + 172 tall. For a 512 px sticker it
            // is 512 × 684, the QR fills x 4–184 and y 502–682, the scan line starts at (188, 545)
            // and the app-name block at (190, 575), wrapped to 314 px.
            Bitmap padded = Bitmap.createBitmap(bmp.getWidth(), bmp.getWidth() + 180 - 8, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(padded);
            canvas.drawColor(0xFFEDE6DE);
            Paint paint = new Paint();
            paint.setTextSize(28);
            canvas.drawBitmap(bmp, 0, 0, paint);
            // Reads the "qr" file written by downloadQrCode; the square stays empty when there is none.
            Bitmap bitmap = BitmapFactory.decodeFile(new File(getFilesDir(), "qr").getPath());
            if (bitmap != null) canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(4, padded.getWidth() - 10, 4 + 180, padded.getWidth() + 180 - 10), paint);
            canvas.drawText("\uD83D\uDC48 Scan to download", 180 + 8, padded.getWidth() + 33, paint);
            TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(28);
            StaticLayout staticLayout = new StaticLayout("\uD83D\uDC96   " + getString(R.string.app_name) + " App  \uD83D\uDC96  ", textPaint, canvas.getWidth() - 180 - 18, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            canvas.translate(190, padded.getWidth() + 63);
            staticLayout.draw(canvas);

            // The PNG is written to cacheDir as the name plus .png, while the shared content URI
            // carries the name without the extension.
            try (FileOutputStream out = new FileOutputStream(new File(getCacheDir(), name + ".png"))) {
                padded.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            bmp.recycle();
            padded.recycle();
            if (bitmap != null) bitmap.recycle();
            // The chooser starts on the UI thread because this method runs on the thread
            // shareSelectedSticker starts.
            StickerPackActivity.this.runOnUiThread(() -> {
                prepareLoading();
                Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                        .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://c.m.wa.sticker.SrilaPrabhupadaQuotes.adsFree.imgprovider/" + name))
                        .putExtra(Intent.EXTRA_TEXT, "\uD83D\uDC96  " + getString(R.string.app_name) + " \uD83D\uDC96  \n\nhttps://play.google.com/store/apps/details?id=" + getPackageName())
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, getString(R.string.share)));
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void shareSelectedSticker() {
        // Decoding and drawing run on a new thread, and the sticker's file name becomes the name
        // of the cached share image.
        new Thread(() -> {
            File file = stickerFile(selectedPack, selectedIndex);
            Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
            // A sticker that is still being fetched, or whose fetch failed, has no image to share.
            if (bmp != null) shareStickerPack(file.getName(), bmp);
        }).start();
    }

    public void showSelectedPreview() {
        showPreview(stickerFile(selectedPack, selectedIndex).getName());
    }

    public int getNetworkType() {
        // Returns 1 for Wi-Fi, 2 for mobile and 0 for no active network or any other type;
        // ConnectivityReceiver retries only on a nonzero value.
        NetworkInfo info = Objects.requireNonNull((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) return 1;
            else if (info.getType() == ConnectivityManager.TYPE_MOBILE) return 2;
        }
        return 0;
    }

    public void showFetchError(int retryPack) {
        // Shows a 5-second banner offering Wi-Fi and registers a listener that calls retryFetch
        // once a network is available. Callers run finishLoading first, which unregisters any
        // earlier listener before this one is set.
        this.runOnUiThread(() -> showBanner("Error Fetching Stickers.\nPlease ensure Internet Connection", "Turn On WIFI", v -> {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            try {
                // Reflection calls setWifiApEnabled(null, false) to turn off the hotspot before
                // Wi-Fi is enabled; a failure is logged only in debug builds. The Wi-Fi state is
                // checked at once and again 500 ms later, each check posting a result banner.
                Objects.requireNonNull(wifiManager).getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class).invoke(wifiManager, null, false);
            } catch (Exception e) {
                if (debug) Log.e("hotspot", Objects.requireNonNull(e.getMessage()));
            }
            Objects.requireNonNull(wifiManager).setWifiEnabled(true);
            v.postDelayed(() -> {
                String msg;
                if (wifiManager.isWifiEnabled()) {
                    v.setEnabled(false);
                    msg = "WiFi enabled";
                } else {
                    v.setEnabled(true);
                    msg = "Could not enable WiFi. Please turn off Hotspot and try again.";
                }
                showBanner(msg, null, null, 0);
            }, 500);
            String msg;
            if (wifiManager.isWifiEnabled()) {
                v.setEnabled(false);
                msg = "WiFi enabled";
            } else {
                v.setEnabled(true);
                msg = "Could not enable WiFi. Please turn off Hotspot and try again.";
            }
            showBanner(msg, null, null, 0);
        }, 5000));
        // API 24 and up use a default-network callback; older versions register
        // ConnectivityReceiver for the connectivity broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    retryFetch(retryPack);
                }
            };
            Objects.requireNonNull(connectivityManager).registerDefaultNetworkCallback(networkCallback);
        } else {
            connectivityReceiver = new ConnectivityReceiver();
            connectivityReceiver.retryPack = retryPack;
            StickerPackActivity.this.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    // -2 resumes the pack covers, -1 the single stickers, otherwise the stickers of that pack
    public void retryFetch(int retryPack) {
        // The QR image is requested again as well, since its own fetch has no retry.
        downloadQrCode();
        this.runOnUiThread(this::prepareLoading);
        new Thread(() -> {
            // Loaders fetch index + 1, so stepping back one restarts the chain at the failed item:
            // a failure at sticker 9 stores 9, this makes it 8, and loadNextCell(8) loads 9 again.
            currentIndex--;
            switch (retryPack) {
                case -2:
                    loadNextPack(currentIndex);
                    break;
                case -1:
                    loadNextCell(currentIndex);
                    break;
                default:
                    fetchNextSticker(retryPack, currentIndex);
                    break;
            }
        }).start();
    }

    public void onClick(View v) {
        // Dispatches clicks by view id.
        switch (v.getId()) {
            // action2 shares the open sticker, sends a downloaded pack, or starts downloading the
            // open pack from index 0.
            case R.id.action2:
                if (selectedIndex > 0) shareSelectedSticker();
                else if (isPackDownloaded(selectedPack)) sendPackToWhatsApp(selectedPack);
                else {
                    prepareLoading();
                    loadSticker(selectedPack, 0);
                }
                break;
            case R.id.ad:
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
                break;
            case R.id.action3:
                // action3 has two roles chosen by updateDownloaded; before the download it hides
                // itself and the ad button, shows a progress bar, listens for state changes and
                // starts the flow with request code 1008.
                if (updateDownloaded) {
                    // ask the update service to install the downloaded update
                    d.c.a.a.a.a.f manager = (d.c.a.a.a.a.f) updateManager;
                    q service = manager.a;
                    String packageName = manager.c.getPackageName();
                    if (service.a == null) {
                        q.a();
                    } else {
                        q.e.a(Log.INFO, "completeUpdate(%s)", new Object[]{packageName});
                        k completion = new k<>();
                        service.a.a(new m(service, completion, completion, packageName));
                    }
                } else {
                    ProgressBar progressBar = findViewById(R.id.update_progress);
                    progressBar.setVisibility(View.VISIBLE);
                    v.setVisibility(View.GONE);
                    findViewById(R.id.ad).setVisibility(View.GONE);
                    try {
                        ((d.c.a.a.a.a.f) updateManager).a(state -> {
                            // The multiplication is done in long so 100 × state.b cannot overflow
                            // before the division.
                            int progress = (int) (100L * state.b / state.c);
                            // e.g. 5,000,000 of 20,000,000 gives 25.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) progressBar.setProgress(progress, true);
                            else progressBar.setProgress(progress);
                            // State 11 shows banner2 with the text that leads to the completion
                            // branch above and brings action3 back.
                            if (state.a == 11) {
                                updateDownloaded = true;
                                findViewById(R.id.banner2).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.title3)).setText(getString(R.string.ask_update2));
                                ((TextView) findViewById(R.id.action3)).setText(getString(R.string.wa_rate2));
                                v.setVisibility(View.VISIBLE);
                            }
                        });
                        ((d.c.a.a.a.a.f) updateManager).a(updateInfo, 0, this, 1008);
                    } catch (IntentSender.SendIntentException e) {
                        if (debug) {
                            e.printStackTrace();
                            Log.e("Update", e.getMessage());
                        }
                    }
                }
                break;
            case R.id.action1:
                // In the pack list action1 opens the bottom sheet; inside a pack it acts as back.
                if (selectedPack < 0) bottomSheet.open();
                else onBackPressed();
                break;
            // Because checkUpdates is static, hiding the tip also skips the update check in later
            // onStart calls of this process.
            case R.id.hideTip:
                hide(findViewById(R.id.banner2));
                checkUpdates = false;
                break;
            case R.id.menu:
                // Item ids equal their index in menuItems, so handleMenuItem sees the same numbers
                // as from the bottom-sheet list.
                PopupMenu popup = new PopupMenu(context, v);
                Menu menu = popup.getMenu();
                for (int i = 0; i < menuItems.length; i++) {
                    menu.add(Menu.NONE, i, i, menuItems[i]);
                }
                popup.setOnMenuItemClickListener(item -> {
                    handleMenuItem(item.getItemId());
                    return false;
                });
                popup.show();
                break;
        }
    }

    public void onDefaultMenu() {
    }

    public final void handleMenuItem(int item) {
        // Indexes follow menuItems: 0 shares a text, 1 opens the store page, 2 a feedback form, 3
        // the developer page, 4 the shop, 5 the about page, 6 toggles the layout, anything else
        // goes to onDefaultMenu. The bottom sheet closes in every case.
        Intent intent;
        switch (item) {
            case 0:
                intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "Share amazing stickers with " + getString(R.string.app_name)
                                + "\n\nhttps://play.google.com/store/apps/details?id=" +
                                getPackageName() + " ");
                startActivity(intent);
                break;
            case 1:
                intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=" +
                        getPackageName()));
                startActivity(intent);
                break;
            case 2:
                intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://forms.gle/FEEDBACK_FORM_ID"));
                startActivity(intent);
                break;
            case 3:
                intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
                startActivity(intent);
                break;
            case 4:
                intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://apps.example/Shop/"));
                startActivity(intent);
                break;
            case 5:
                intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://apps.example/"));
                startActivity(intent);
                break;
            case 6:
                // The label in entry 6 is rewritten and the list adapter rebuilt so the sheet
                // shows it; the popup reads menuItems afresh each time it opens.
                waStyle = !waStyle;
                prefs.edit().putBoolean("wa_style", waStyle).apply();
                menuItems[6] = waStyle ? "\uD83D\uDC53  Show Large Icons" : "\uD83D\uDD76  WhatsApp Style";
                packList.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, menuItems));
                adapter.notifyDataSetChanged();
                break;
            default:
                onDefaultMenu();
                break;
        }
        bottomSheet.close();
    }

    public class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * Starts at -2, the cover-chain code of retryFetch, and showFetchError overwrites it; the
         * broadcast can arrive without a usable network, so a retry starts only when
         * getNetworkType is nonzero.
         */
        public int retryPack = -2;

        @Override
        public void onReceive(Context context, Intent intent) {
            final int networkType = getNetworkType();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && networkType != 0)
                retryFetch(retryPack);
        }
    }

    /**
     * Downloads packFiles[1] on a new thread and passes the decoded bitmap to saver, which must
     * write filesDir/packFiles[0] itself. An existing file skips the network entirely.
     * failureCallback runs only on an IOException, including one thrown by saver and one for a
     * non-200 response.
     */
    public void downloadSticker(String[] packFiles, BitmapSaver saver, FailureCallback failureCallback) {
        new Thread(() -> {
            // The lock is released only by finishLoading, so it stays held across every step of a
            // chain.
            if (!wakeLock.isHeld()) wakeLock.acquire();
            File dest = new File(getFilesDir(), packFiles[0]);
            // With the file present neither saver nor failureCallback runs, so the loaders check
            // the file themselves before calling this.
            if (!dest.exists()) {
                HttpURLConnection connection = null;
                InputStream input = null;
                try {
                    URL url = new URL(packFiles[1]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        if (debug) Log.e("Server returned HTTP", connection.getResponseCode() + " " + connection.getResponseMessage() + ", url = " + packFiles[1]);
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                    input = connection.getInputStream();
                    Bitmap bmp = BitmapFactory.decodeStream(input);
                    saver.save(bmp, dest);
                } catch (IOException e) {
                    if (debug) Log.e("fetch", packFiles[0] + "; " + e.getMessage());
                    if (failureCallback != null) failureCallback.onFailure();
                } finally {
                    // The stream and connection are closed whether the fetch succeeded or not.
                    try {
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }
                    if (connection != null)
                        connection.disconnect();
                }
            }
        }).start();
    }

    public void showBanner(String message, String cta, View.OnClickListener onClickListener, final long delay) {
        // Banners stack in bannerContainer; each leaves by its close button, a swipe, or after
        // delay ms when delay exceeds 50, so a delay of 0 keeps it until the user dismisses it.
        // The action button is hidden unless both a label and a listener are given.
        final View view = getLayoutInflater().inflate(R.layout.banner, bannerContainer, false);
        bannerContainer.addView(view);
        ((TextView) view.findViewById(R.id.message)).setText(message);
        Button button = view.findViewById(R.id.action);
        if (cta == null || cta.isEmpty() || onClickListener == null) button.setVisibility(View.GONE);
        else {
            button.setText(cta);
            button.setOnClickListener(onClickListener);
        }
        // swipe the banner sideways to dismiss it
        view.setOnTouchListener(new View.OnTouchListener() {
            public float dx;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final float x = event.getRawX();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dx = x;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Alpha follows the drag: 0.2 plus the drag as a fraction of screen width,
                        // e.g. 270 px right on a 1080 px screen gives 0.45, and a leftward drag
                        // lowers it.
                        v.animate().translationX(x - dx).alpha(0.2f + ((x - dx) / StickerPackActivity.size.x)).setDuration(0).start();
                        return true;
                    case MotionEvent.ACTION_UP:
                        final float diffX = x - dx;
                        // Releasing past a quarter of the screen width, 270 px on a 1080 px
                        // screen, dismisses; a shorter drag springs back.
                        if (Math.abs(diffX) > StickerPackActivity.size.x / 4f)
                            dismissBanner(view);
                        else
                            v.animate().translationX(0).alpha(1).setDuration(animDuration).start();
                        return true;
                }
                return true;
            }
        });
        if (delay > 50) bannerContainer.postDelayed(() -> dismissBanner(view), delay);
        view.findViewById(R.id.close).setOnClickListener(v -> dismissBanner(view));
    }

    public final void dismissBanner(final View view) {
        // Slides the banner one screen width to the right while fading, then removes it once the
        // animation's duration has passed.
        view.animate().translationX(size.x).alpha(0.2f).setDuration(animDuration).start();
        view.postDelayed(() -> bannerContainer.removeView(view), animDuration);
    }

    public void setDefaultIcon() {
        ((ImageView) findViewById(R.id.action1)).setImageResource(R.drawable.logo_flat);
    }

    public void onPackSelected() {
    }

    public int getItemCountFor(int packNumber) {
        // Pack count for a negative argument, 28 for a full pack and stickerCount % 28 for the
        // last: with 138 stickers, pack 4 has 26.
        return packNumber < 0 ? pageCount : (packNumber != pageCount - 1 ? 28 : (stickerCount % 28));
    }

    public int getItemsInView() {
        // Same rule applied to selectedPack; the adapter uses it as its count.
        return selectedPack < 0 ? pageCount : (selectedPack != pageCount - 1 ? 28 : (stickerCount % 28));
    }

    public File stickerFile(int packNumber, int index) {
        // Flat one-based numbering across packs: pack 2, index 3 is file 59 in filesDir.
        return new File(getFilesDir(), (packNumber * 28 + index) + "");
    }

    public int packIndex(int position) {
        // Maps a cover position to a zero-based sticker number, five covers per pack: position 7
        // is pack 1, slot 2, giving 28 + 2 = 30, whose file is 31, the same as stickerFile(1, 3).
        return (position / 5) * 28 + position % 5;
    }

    public void hide(View view) {
        // Fades and shrinks the view from 1 to 0 over 250 ms, then sets it GONE when the animation
        // ends.
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setFloatValues(1, 0);
        valueAnimator.setDuration(250);
        valueAnimator.addUpdateListener(animation -> {
            final float f = 1 - animation.getAnimatedFraction();
            view.setAlpha(f);
            view.setScaleX(f);
            view.setScaleY(f);
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        valueAnimator.start();
    }

    public void show(View view) {
        // Scale and alpha are set back to 1 because hide leaves them at 0.
        view.setVisibility(View.VISIBLE);
        view.animate().scaleX(1).scaleY(1).alpha(1).setDuration(250).start();
    }

    public void loadStickerAt(int index) {
        // One step of the all-stickers chain over numbers 0 to 137: an existing file is reported
        // and the next step started; a missing one is downloaded, saved with progress against
        // stickerCount, then the chain moves on. A failure stores the index and waits for a
        // network with code -1.
        String[] stickerFiles = packUrls(index);
        File dest = new File(getFilesDir(), stickerFiles[0]);
        if (dest.exists()) {
            showProgress(BitmapFactory.decodeFile(dest.getPath()), index, stickerCount);
            loadNextCell(index);
        } else downloadSticker(stickerFiles, (bitmap, destFile) -> {
            saveStickerImage(index, stickerCount, dest, bitmap);
            loadNextCell(index);
            }, () -> {
                currentIndex = index;
                finishLoading();
                showFetchError(-1);
            });
    }

    public void saveStickerImage(int index, int pageCount, File dest, Bitmap bitmap) {
        // Runs on its own thread, so the caller's next step starts before this file is written.
        // The image is fitted to 480 px inside a 512 × 512 canvas and centred: 600 × 300 gives r =
        // 0.8 and lands at 16,136 to 496,376. The watermark is stretched into x 448–510, y -2–65,
        // and the result is written as WEBP at quality 75.
        new Thread(() -> {
            if (watermark == null) createWatermark();
            Bitmap b = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Canvas c = new Canvas(b);
            final int w1 = bitmap.getWidth(), h1 = bitmap.getHeight();
            float dim = Math.max(w1, h1);
            float r = 480 / dim;
            float w = r * w1;
            float h = r * h1;
            c.drawBitmap(bitmap, new Rect(0, 0, w1, h1), new RectF((512 - w) / 2f, (512 - h) / 2f, (512 + w) / 2f, (512 + h) / 2f), paint);
            c.drawBitmap(watermark, new Rect(0, 0, watermark.getWidth(), watermark.getHeight()), new RectF(448, -2, 510, 510 - 448 + 3), paint);
            try {
                FileOutputStream stream = new FileOutputStream(dest);
                b.compress(Bitmap.CompressFormat.WEBP, 75, stream);
                stream.close();

                showProgress(b, index, pageCount);
            } catch (IOException e) {
                if (debug) e.printStackTrace();
            }
        }).start();
    }

    public void loadSticker(final int packNumber, final int index) {
        // Walks one pack from index to its end; progress counts against the pack's own size, so
        // the bar restarts for each pack. On failure showFetchError gets the pack number, which
        // retryFetch passes to fetchNextSticker.
        final int pageCount = getItemCountFor(packNumber);
        String[] pair = packFiles(packNumber, index);
        File dest = new File(getFilesDir(), pair[0]);
        if (dest.exists()) {
            showProgress(BitmapFactory.decodeFile(dest.getPath()), index, pageCount);
            fetchNextSticker(packNumber, index);
        } else {
            downloadSticker(pair, (bitmap, destFile) -> {
                saveStickerImage(index, pageCount, dest, bitmap);
                fetchNextSticker(packNumber, index);
                }, () -> {
                    currentIndex = index;
                    finishLoading();
                    showFetchError(packNumber);
                });
        }
    }

    public void loadPackCover(int pack) {
        // Walks the 25 cover stickers, five per pack, through packIndex; a failure uses retry code
        // -2, which resumes here.
        String[] pair = packUrls(packIndex(pack));
        File dest = new File(getFilesDir(), pair[0]);
        if (dest.exists()) {
            showProgress(BitmapFactory.decodeFile(dest.getPath()), pack, pageCount * 5);
            loadNextPack(pack);
        } else
            downloadSticker(pair, (bitmap, destFile) -> {
                saveStickerImage(pack, pageCount * 5, dest, bitmap);
                loadNextPack(pack);
            }, () -> {
                currentIndex = pack;
                finishLoading();
                showFetchError(-2);
            });
    }

    public String[] packUrls(int index) {
        // Zero-based number n is saved as file n + 1 and fetched from baseUrl + n, e.g. 30 gives
        // {"31", baseUrl + "30"}.
        return new String[]{(index + 1) + "", baseUrl + index};
    }

    public String[] packFiles(int pack, int index) {
        // For pack p and index i the number is p × 28 + i, so the file matches stickerFile(p, i +
        // 1).
        return packUrls(pack * 28 + index);
    }


}
