/*
 * A RelativeLayout that acts as a side drawer by sliding its own x position: it follows a
 * horizontal drag, then snaps open or closed. The constructor reads the styled attributes, pads
 * the layout so that only drawerWidth of the screen holds content, adds a background view beneath
 * the children, and posts an instant close. Touches go through onInterceptTouchEvent, which sorts
 * each gesture once it passes dragSlop, and then to onTouch. onTouch creates a scrim sibling on
 * first use, moves the drawer while the finger moves, and picks open() or close() on release.
 * Every move keeps the scrim's alpha and the content view's padding in step with x.
 */
package app.tray;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.RelativeLayout;

import app.sticker.StickerPackActivity;

import c.m.wa.sticker.SrilaPrabhupadaQuotes.adsFree.R;

public class DrawerLayout extends RelativeLayout implements View.OnTouchListener {
    /**
     * Static, so all instances share it, and each constructor overwrites it with spacing * 5.
     */
    public static float dragSlop = 10;
    public Drawable scrimDrawable;
    public int contentId;
    public View scrim;
    public float scrimAlpha = 1f;
    /**
     * Both divide gesture thresholds, so a larger value makes a drag start or fling count sooner;
     * zero is replaced by 1 below so the division never fails.
     */
    public float velocityFactor, sensitivity;
    public View content;
    /**
     * dragState is 0 until the gesture is classified, 1 for a horizontal drag and 2 for a vertical
     * one that is left to the children; direction is 1 for a left drawer and -1 for a right one.
     */
    public int dragState = 0, direction = 1;
    public int animDuration = 350;
    public Point screenSize = new Point();
    /**
     * dragOffset is the drawer x minus the finger's raw x, so that during a move the new x is rawX
     * + dragOffset.
     */
    public float downX, downY, dragOffset, drawerWidth;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("RtlHardcoded")
    public DrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dragSlop = StickerPackActivity.spacing * 5;

        ((Activity) context).getWindowManager().getDefaultDisplay().getSize(screenSize);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DrawerLayout, 0, 0);
        Drawable bg = null;

        // This is the default width, replaced by the drawerWidth attribute below when the
        // attributes are read without error.
        drawerWidth = getResources().getDimensionPixelSize(R.dimen.drawer_w);

        try {
            int defValue = Gravity.LEFT | Gravity.START;
            int gravity = a.getInteger(R.styleable.DrawerLayout_gravity, defValue);
            // The drawer sits on the right when rightAside is set or the gravity includes RIGHT.
            boolean rightAside = a.getBoolean(R.styleable.DrawerLayout_rightAside, false) || (((gravity & (Gravity.RIGHT | Gravity.END)) == (Gravity.RIGHT | Gravity.END)) || ((gravity & Gravity.RIGHT) == Gravity.RIGHT));
            direction = rightAside ? -1 : 1;
            bg = a.getDrawable(R.styleable.DrawerLayout_drawerBackground);
            scrimDrawable = a.getDrawable(R.styleable.DrawerLayout_scrimDrawable);
            contentId = a.getResourceId(R.styleable.DrawerLayout_contentView, -1);
            velocityFactor = a.getFloat(R.styleable.DrawerLayout_velocityFactor, 1f);
            sensitivity = a.getFloat(R.styleable.DrawerLayout_sensitivity, 1f);

            if (velocityFactor == 0f) velocityFactor = 1f;
            if (sensitivity == 0f) sensitivity = 1f;

            drawerWidth = a.getDimension(R.styleable.DrawerLayout_drawerWidth, StickerPackActivity.spacing * 300);
        } catch (Exception err) {
            // On any exception the remaining attributes keep their field defaults; if it happens
            // before the drawerWidth read, the width stays at R.dimen.drawer_w.
            err.printStackTrace();
            Log.e("hk_drawer", err.getMessage());
        } finally {
            // Runs on success and failure alike, so the TypedArray is always returned to the pool.
            a.recycle();
        }

        // With near-equal side paddings, extra padding on the far side narrows the content to
        // drawerWidth: screen 1080 and drawerWidth 800 on a left drawer add 280 to the right
        // padding. Otherwise the existing padding decides the width, e.g. 1080 - 280 = 800.
        if (Math.abs(getPaddingRight() - getPaddingLeft()) < StickerPackActivity.spacing * 20)
            if (direction == 1)
                setPadding(getPaddingLeft(), getPaddingTop(), (int) (getPaddingRight() + screenSize.x - drawerWidth), getPaddingBottom());
            else
                setPadding((int) (getPaddingLeft() + screenSize.x - drawerWidth), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        else
            drawerWidth = direction == 1 ? screenSize.x - getPaddingRight() : screenSize.x - getPaddingLeft();

        View v = new View(context);
        // This view paints the drawer's own background at a fixed large height, and bg replaces
        // the default light grey when one is given.
        v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, StickerPackActivity.spacing * 3000));
        v.setBackgroundColor(Color.rgb(240, 240, 240));

        if (bg != null)
            v.setBackground(bg);

        // A transparent layout lets only the background view paint, so the padded part outside the
        // drawer stays see-through.
        setBackgroundColor(Color.argb(0, 0, 0, 0));

        // Index 0 places it behind every inflated child.
        addView(v, 0);
        setOnTouchListener(this);

        // Posting defers this until the view is attached and its children exist, so
        // getLayoutParams is non-null and findViewById can find the content view.
        post(() -> {
            animateClose(0);
            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.height = LayoutParams.MATCH_PARENT;
            lp.width = LayoutParams.MATCH_PARENT;
            setLayoutParams(lp);
            // contentId defaults to -1 when the attribute is missing, in which case content stays
            // null and no padding is synced.
            if (contentId >= 0) content = findViewById(contentId);
        });
    }

    public void close() {
        animateClose(animDuration);
    }

    /**
     * For a screen-wide layout, a left drawer parks with a strip of spacing * 30 + leftInset still
     * on screen, and a right drawer parks near the right edge.
     */
    public void animateClose(int duration) {
        if (scrim != null)
            scrim.animate().alpha(0).setDuration(duration).start();
        if (direction == -1)
            animate().x(screenSize.x - StickerPackActivity.spacing * 10 - StickerPackActivity.leftInset * 1.8f).setDuration(duration).start();
        else
            animate().x(-screenSize.x + StickerPackActivity.spacing * 30 + StickerPackActivity.leftInset).setDuration(duration).start();
        // Runs beside the x animation and reads getX each frame, so the padding follows the drawer
        // as it moves.
        updateContentPadding();
    }

    public void open() {
        animate().x(StickerPackActivity.leftInset).setDuration(animDuration).start();
        if (scrim != null)
            scrim.animate().alpha(scrimAlpha).setDuration(animDuration).start();
        updateContentPadding();
    }

    /**
     * Exact float comparison, so this is true only once the open animation has finished or a drag
     * is clamped at leftInset.
     */
    public boolean isOpen() {
        return getX() == StickerPackActivity.leftInset;
    }

    /**
     * On touch-down while not open, moves the drawer to a peek position and shifts dragOffset to
     * match. Example: left drawer, drawerWidth 800, x -600 gives scrim alpha 1 - 600/800 = 0.25.
     */
    public final void beginDrag() {
        if (getX() != StickerPackActivity.leftInset) {
            float x = (-drawerWidth + StickerPackActivity.spacing * 30 + StickerPackActivity.leftInset) * direction;
            animate().x(x).setDuration(animDuration).start();
            if (scrim != null)
                scrim.animate().alpha(scrimAlpha + direction * x / drawerWidth).setDuration(animDuration).start();
            dragOffset = dragOffset + (getWidth() - drawerWidth + StickerPackActivity.spacing * 20) * direction;
            if (content != null)
                if (direction == 1)
                    content.setPadding((int) -x, 0, 0, 0);
                else
                    content.setPadding(0, 0, (int) x, 0);
        }
    }

    public final void updateContentPadding() {
        if (content != null) {
            // The 0..1 values are never read; the animator only serves as a per-frame tick for
            // animDuration, and each tick sets the padding to |getX()|.
            ValueAnimator va = new ValueAnimator();
            va.setDuration(animDuration);
            va.setFloatValues(0f, 1f);

            va.addUpdateListener(
                    direction == 1 ? (anim -> content.setPadding((int) Math.abs(getX()), 0, 0, 0)) :
                            (anim -> content.setPadding(0, 0, (int) Math.abs(getX()), 0))
            );

            va.start();
        }
    }

    /**
     * Returns true only once a horizontal drag is confirmed, taking the gesture from the children;
     * vertical drags stay with them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            dragState = 0;
            downX = event.getRawX();
            downY = event.getRawY();
            dragOffset = getX() - downX;
            beginDrag();
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (dragState == 0) {
                // The horizontal test comes first, so a diagonal move that passes both thresholds
                // counts as a drag; a sensitivity of 2 halves the threshold.
                if (Math.abs(event.getRawX() - downX) > (dragSlop / sensitivity))
                    dragState = 1;
                else if (Math.abs(event.getRawY() - downY) > (dragSlop / sensitivity))
                    dragState = 2;
            } else if (dragState == 1)
                return onTouch(this, event);
        } else if (action == MotionEvent.ACTION_UP) {
            if (dragState != 0 && dragState != 2)
                return onTouch(this, event);
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();

        // Created on first use, because the parent is unknown in the constructor; it is inserted
        // at this view's index so it sits directly below the drawer.
        if (scrim == null) {
            scrim = new View(getContext());
            scrim.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            ViewGroup parent = (ViewGroup) getParent();
            parent.addView(scrim, parent.indexOfChild(this));
            scrim.setAlpha(0f);
        }

        if(scrimDrawable != null)
            scrim.setBackground(scrimDrawable);
        else
            scrim.setBackgroundColor(Color.argb(150, 0, 0, 0));

        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            dragOffset = getX() - downX;
            beginDrag();

        } else if (action == MotionEvent.ACTION_MOVE) {
            float x = event.getRawX() + dragOffset;
            // Clamps x so the drawer never passes the open position: min(leftInset, x) for a left
            // drawer, max(-leftInset, x) for a right one.
            x = direction * Math.min(StickerPackActivity.leftInset, x * direction);

            if (content != null)
                if (direction == 1)
                    content.setPadding((int) -x, 0, 0, 0);
                else
                    content.setPadding(0, 0, (int) x, 0);
            v.animate().x(x).setDuration(0).start();
            if (scrim != null)
                scrim.animate().alpha(scrimAlpha + direction * x / drawerWidth).setDuration(0).start();

        } else if (action == MotionEvent.ACTION_UP) {
            float x = event.getRawX();

            // The check reads as A || (B && (C || D)): close if the touch began outside the
            // drawer, or if it moved less than 5 * dragSlop / velocityFactor toward opening and
            // either moved back that far or left the drawer mostly hidden. Example: slop 50 gives
            // 250, so a left drag from 100 to 400 opens.
            if ((direction == 1 ? downX > drawerWidth : downX < getWidth() - drawerWidth) || (direction * (x - downX) <= 5 * dragSlop / velocityFactor) && ((direction * (downX - x) > 5 * dragSlop / velocityFactor) || (Math.abs(getX()) > (drawerWidth - StickerPackActivity.spacing * 30)))) {
                close();
            } else {
                open();
            }
        }

        // Every event is consumed, which keeps the gesture with this view through to ACTION_UP.
        return true;
    }

    /**
     * A scrim given here stops onTouch from creating one, but onTouch still replaces its
     * background on each event.
     */
    public void setScrim(View v) {
        scrim = v;
    }
}
