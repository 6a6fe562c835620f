/*
 * A GridView subclass that caches two gesture thresholds: the platform's scaled touch slop and a
 * drop distance of spacing * 60. Touch events pass straight to GridView's own handling.
 */
package app.tray;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.GridView;

import app.sticker.StickerPackActivity;

public class TouchGridView extends GridView {
    public final int touchSlop;
    public Rect hitRect = new Rect();
    /**
     * Set once in the constructor and public, so other code may read it or change it.
     */
    public float dropThreshold;

    public interface DropListener {

    }

    public interface ToolBarListener {

    }

    public TouchGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Cache the touch slop for determining drag distances
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        dropThreshold = StickerPackActivity.spacing * 60;
    }

    /**
     * Adds no handling of its own, so interception behaves exactly like GridView's.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    public void setDropListener(DropListener l) {
    }

    public void setToolBarListener(ToolBarListener l) {
    }
}
