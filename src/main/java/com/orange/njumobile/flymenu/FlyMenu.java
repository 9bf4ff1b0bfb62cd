/*
 * Side-menu container that keeps a menu child just off the left edge and a content child filling
 * the view, and slides both right by one shared offset to reveal the menu. Touches that start on
 * an edge band are claimed and drag the offset. On release, a tap toggles, a mostly horizontal
 * fling picks the direction, and otherwise the nearer end wins. animateOpen and animateClose step
 * a Scroller through a Handler every 16 ms, update opened once past half the menu width, and
 * report the end to a MenuStateListener.
 */
package com.orange.njumobile.flymenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.orange.njumobile.R;

public class FlyMenu extends ViewGroup implements View.OnClickListener {

    private static final boolean MOVE_HOST = true;

    /**
     * Duration in milliseconds of both the open and the close scroll.
     */
    private static int OPEN_CLOSE_TIME = 700;

    final float density;
    Button appMenuButton;
    RelativeLayout host;
    View menu;
    /**
     * Current horizontal shift of both children in pixels, from 0 when closed to mWidth when fully
     * open; onLayout reapplies it so a relayout keeps the position.
     */
    int mHostOffsetX;
    /**
     * Measured width of the menu child, set in onLayout; it is the fully open offset and the cap
     * on dragging.
     */
    int mWidth;
    Handler handler;

    Scroller scroller;

    private Paint mMenuOverlayPaint = new Paint();
    private static final int MAXIMUM_MENU_ALPHA_OVERLAY = 190;
    private boolean opened;
    private boolean animating;
    private boolean moving;
    private Runnable animation;
    private VelocityTracker tracker;
    Context context;

    private float lastMoveX = 0f;
    private float lastMoveY = 0f;

    private MenuStateListener mMenuStateListener;

    public FlyMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.density = getResources().getDisplayMetrics().density;
        this.context = context;
    }

    public FlyMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.density = getResources().getDisplayMetrics().density;
        this.context = context;
    }

    public FlyMenu(Context context) {
        super(context);
        this.density = getResources().getDisplayMetrics().density;
        this.context = context;
    }

    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!opened) {
            canvas.save();
            canvas.translate(host.getLeft(), 0);
            canvas.restore();
            int menuWidth = menu.getWidth();
            if (menuWidth != 0) {
                // percentOpen falls from 0.5 at offset 0 to 0 at full width; for example, menu
                // width 300 and host left 150 give 150 / 600 = 0.25.
                onDrawMenuOverlay(canvas, (menuWidth - host.getLeft()) / (menuWidth * 2.0f));
            }
        }
    }

    /**
     * Opacity of menu overlay, this changes alpha as menu is being exposed
     */
    private void onDrawMenuOverlay(Canvas canvas, float percentOpen) {
        Paint paint = this.mMenuOverlayPaint;
        // With percentOpen 0.25, 0.25 * 190 truncates to alpha 47. The rectangle spans from the
        // view's left edge to the host's left edge, so at offset 0 it has no width.
        int alpha = (int) (percentOpen * MAXIMUM_MENU_ALPHA_OVERLAY);
        if (alpha > 0) {
            paint.setColor(Color.argb(alpha, 0, 0, 0));
            canvas.drawRect(0, 0, host.getLeft(), getHeight(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A down event is claimed only on an edge band, so all other touches reach the content
            // as usual.
            if (isOnTheEdgeOfMenu(event)) {
                // The previous gesture's tracker goes back to the pool first.
                if (tracker != null) {
                    tracker.recycle();
                }
                tracker = VelocityTracker.obtain();
                tracker.addMovement(event);
                // The down position is kept so the up event can tell a tap from a drag.
                lastMoveX = event.getX();
                lastMoveY = event.getY();
                return true;
            }
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            tracker.addMovement(event);
            // The finger's x becomes the offset directly, capped at the menu width so the content
            // never slides past fully open.
            moveViews((int) Math.min(event.getX(), mWidth));
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            tracker.addMovement(event);
            tracker.computeCurrentVelocity(1000);
            int slop = ViewConfiguration.get(context).getScaledTouchSlop();
            // A release that is still on the edge band and within touch slop of the down point
            // counts as a tap and toggles the menu.
            if (isOnTheEdgeOfMenu(event) && Math.hypot(lastMoveX - event.getX(), lastMoveY - event.getY()) < slop) {
                if (opened) {
                    animateClose();
                } else {
                    animateOpen();
                }
                return true;
            }

            // A fling counts when horizontal speed is more than twice the vertical speed and above
            // the slop value; a rightward (positive) fling opens, anything else closes.
            if (Math.abs(tracker.getYVelocity() * 2) < Math.abs(tracker.getXVelocity()) && Math.abs(tracker.getXVelocity()) > slop) {
                if (tracker.getXVelocity() > slop) {
                    animateOpen();
                } else {
                    animateClose();
                }
            } else {
                // Without a fling the menu settles at the nearer end: with width 300, an offset of
                // 151 opens and 150 closes.
                if (mHostOffsetX > mWidth / 2) {
                    animateOpen();
                } else {
                    animateClose();
                }
            }
            return true;
        }
        return false;
    }

    private synchronized void calculateOpened() {
        // This is the same halfway rule as on release: with mWidth 300, opened becomes true from
        // offset 151.
        if (2 * mHostOffsetX > mWidth) {
            opened = true;
        } else {
            opened = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return isOnTheEdgeOfMenu(event);
        }
        return false;
    }

    private boolean isOnTheEdgeOfMenu(MotionEvent event) {
        // Edge bands are in raw pixels: x under 40 while closed; while open, x beyond mWidth - 30,
        // which covers the last 30 px of the menu and all of the shifted content.
        return (!opened && event.getX() < 40f) || (opened && event.getX() > mWidth - 30);
    }


    private void moveViews(int offset) {
        // offsetLeftAndRight is relative, so both children move by the change from the last
        // offset; mHostOffsetX then stores the new absolute value.
        host.offsetLeftAndRight(offset - mHostOffsetX);
        menu.offsetLeftAndRight(offset - mHostOffsetX);
        mHostOffsetX = offset;
        invalidate();
    }

    @Override
    protected void onFinishInflate() {
        // The layout must contain children with ids menu and content_frame, the latter a
        // RelativeLayout; the Handler binds to the thread that inflates the view.
        menu = findViewById(R.id.menu);
        host = (RelativeLayout) findViewById(R.id.content_frame);
        handler = new Handler();
        super.onFinishInflate();
    }

    public void animateOpen() {
        scroller = new Scroller(context, new SmoothInterpolator());
        // Scrolls from the current offset to mWidth, so a half-open menu covers only the remaining
        // distance in the same 700 ms.
        scroller.startScroll(mHostOffsetX, 0, mWidth - mHostOffsetX, 0, OPEN_CLOSE_TIME);

        // Cancelling the previous Runnable stops a running open or close from competing with this
        // one over the offset.
        handler.removeCallbacks(animation);
        animation = new Runnable() {
            @Override
            public void run() {
                // computeScrollOffset returns false once the scroll is done, and that ends the 16
                // ms reposting loop.
                animating = scroller.computeScrollOffset();
                moveViews(scroller.getCurrX());
                calculateOpened();
                if (!animating) {
                    handler.removeCallbacks(this);
                    // The listener is called without a null check, so one must be set before any
                    // animation finishes.
                    mMenuStateListener.menuOpened(true);
                } else {
                    handler.postDelayed(this, 16);
                }
            }
        };
        handler.postDelayed(animation, 16);
    }

    public void animateClose() {
        scroller = new Scroller(context, new SmoothInterpolator());
        // Scrolls by the negative offset, so it ends at 0 with the menu fully hidden.
        scroller.startScroll(mHostOffsetX, 0, -mHostOffsetX, 0, OPEN_CLOSE_TIME);
        handler.removeCallbacks(animation);
        animation = new Runnable() {
            @Override
            public void run() {
                animating = scroller.computeScrollOffset();
                moveViews(scroller.getCurrX());
                calculateOpened();
                if (!animating) {
                    handler.removeCallbacks(this);
                    mMenuStateListener.menuOpened(false);
                } else {
                    handler.postDelayed(this, 16);
                }
            }
        };
        handler.postDelayed(animation, 16);
    }

    public void animateToggle() {
        // Toggle requests are ignored while a scroll is running.
        if (animating) return;
        if (opened) {
            animateClose();
        } else {
            animateOpen();
        }
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isMoving() {
        return moving;
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int count = getChildCount();

        int maxHeight = 0;
        int maxWidth = 0;

        // Find rightmost and bottom-most child
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            }
        }

        // Respect the suggested minimum size
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mWidth = menu.getMeasuredWidth();
        // The menu sits at -mWidth..0, just off-screen to the left, and the content fills the
        // view. With width 300 and offset 300, the shift below puts the menu at 0..300 and the
        // content's left edge at 300.
        menu.layout(-mWidth, 0, 0, b - t);
        host.layout(0, 0, r - l, b - t);

        host.offsetLeftAndRight(mHostOffsetX);
        menu.offsetLeftAndRight(mHostOffsetX);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(appMenuButton)) {
            animateToggle();
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public FlyMenu.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Per-child layout information associated with FlyMenu.
     */
    public static class LayoutParams extends MarginLayoutParams {
        public int gravity = -1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height);
            this.gravity = gravity;
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }
    }

    public void setOnMenuStateListener(MenuStateListener listener) {
        // Only the first listener is kept; later calls do nothing.
        if (mMenuStateListener == null) {
            mMenuStateListener = listener;
        }
    }

    public boolean getConsiderGoneChildrenWhenMeasuring() {
        return true;
    }

    private static class SmoothInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float t) {
            // Quintic ease-out: (t - 1)^5 + 1 gives 0 at t=0, 1 at t=1 and 0.96875 at t=0.5, so
            // most of the travel happens early.
            return (float) (Math.pow(t - 1, 5) + 1);
        }
    }

    public interface MenuStateListener {
        void menuOpened(boolean open);
    }
}
