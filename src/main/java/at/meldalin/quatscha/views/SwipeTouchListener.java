/*
 * Acts as touch listener and, through getScrollListener, scroll listener of one ListView, turning
 * horizontal drags on rows into dismissals. ACTION_DOWN finds the touched child and asks the
 * callback about its position; ACTION_MOVE decides when the drag becomes a swipe and moves and
 * fades the row. ACTION_UP slides it out or back, and ACTION_CANCEL slides it back. A slide-out
 * leads to performDismiss, which collapses the row's height, while dismissAnimationRefCount and
 * pendingDismisses gather overlapping dismissals into one callback.
 */
package at.meldalin.quatscha.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Swipe-to-dismiss for list rows. A row that the callback calls swipeable can be dragged sideways;
 * past half its width (or with a fast enough fling) it slides out and collapses, and once every
 * running dismissal has finished the callback gets all dismissed positions at once. Scrolling the
 * list pauses swiping.
 */
public class SwipeTouchListener implements View.OnTouchListener {

    public interface SwipeCallback {
        boolean isSwipeable(int position);

        void onSwipe(ListView listView, int[] positions);
    }

    /**
     * Touch slop in pixels; a drag must pass it horizontally before it counts as a swipe.
     */
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private final ListView listView;
    private final SwipeCallback callback;
    /**
     * Starts at 1 so the first touch reads the list width; any value under 2 counts as not yet
     * measured, and once read it is kept.
     */
    private int viewWidth = 1;

    private final List<PendingDismiss> pendingDismisses = new ArrayList<PendingDismiss>();
    /**
     * Dismissals begun but not yet collapsed: raised when a slide-out starts, lowered when its
     * collapse ends.
     */
    private int dismissAnimationRefCount = 0;
    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * Signed slop subtracted from the drag so the row starts moving from zero when the swipe
     * begins instead of jumping by the slop.
     */
    private int swipingSlop;
    /**
     * Non-null only between a DOWN on a swipeable row and the matching UP or CANCEL; MOVE, UP and
     * CANCEL do nothing while it is null.
     */
    private VelocityTracker velocityTracker;
    private int downPosition;
    private View downView;
    /**
     * Set by the scroll listener while the user scrolls the list by touch; DOWN and MOVE are
     * ignored meanwhile.
     */
    private boolean paused;

    public SwipeTouchListener(ListView listView, SwipeCallback callback) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        // Sixteen times the platform minimum, so only quick flings dismiss a row dragged less than
        // half its width.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // Duration of every slide and collapse animation.
        animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callback = callback;
    }

    /**
     * The listener to set as the list's OnScrollListener: swiping is paused while the list
     * scrolls.
     */
    public AbsListView.OnScrollListener getScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only touch scrolling pauses swiping; the fling and idle states resume it.
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused) {
                    return false;
                }

                // find the touched row
                Rect rect = new Rect();
                int childCount = listView.getChildCount();
                int[] listViewCoords = new int[2];
                listView.getLocationOnScreen(listViewCoords);
                // Raw screen coordinates minus the list's screen position give list-relative
                // coordinates, the space the children's hit rects use.
                int x = (int) motionEvent.getRawX() - listViewCoords[0];
                int y = (int) motionEvent.getRawY() - listViewCoords[1];
                View child;
                for (int i = 0; i < childCount; i++) {
                    child = listView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        downView = child;
                        break;
                    }
                }

                // A position the callback rejects clears downView, so no tracker is created and
                // the rest of the gesture is ignored.
                if (downView != null) {
                    downX = motionEvent.getRawX();
                    downY = motionEvent.getRawY();
                    downPosition = listView.getPositionForView(downView);
                    if (callback.isSwipeable(downPosition)) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(motionEvent);
                    } else {
                        downView = null;
                    }
                }
                // DOWN is never consumed, so the list still receives it for presses and scrolling.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }

                if (downView != null && swiping) {
                    // cancel: slide the row back
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                // Recycles the tracker and clears all gesture state for the next DOWN.
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                downView = null;
                downPosition = ListView.INVALID_POSITION;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                // Velocities are in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // A drag past half the row width dismisses at any speed; on a 720-pixel list that
                // means more than 360 pixels.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // a fling only dismisses in the direction of the drag
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // The side to slide out to follows the fling velocity; when dismiss is true it
                    // matches the drag direction.
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }
                // A dismissal also needs a valid position; otherwise a moved row animates back.
                if (dismiss && downPosition != ListView.INVALID_POSITION) {
                    // Copied for the listener, since downView and downPosition are cleared below
                    // before the animation ends.
                    final View dismissView = downView;
                    final int dismissPosition = downPosition;
                    // Counted before the slide starts, so a collapse ending meanwhile cannot
                    // report the batch while this row is still sliding out.
                    ++dismissAnimationRefCount;
                    downView.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss(dismissView, dismissPosition);
                                }
                            });
                } else if (downView != null) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                downView = null;
                downPosition = ListView.INVALID_POSITION;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || paused) {
                    break;
                }

                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // The drag becomes a swipe once it passes the slop horizontally while staying
                // mostly horizontal: with slop 16, 30 right and 10 down qualifies (10 < 15), 30
                // right and 20 down does not.
                if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    swipingSlop = (deltaX > 0 ? slop : -slop);
                    // Stops the list's parents from intercepting the gesture.
                    listView.requestDisallowInterceptTouchEvent(true);

                    // cancel the list's own touch handling (item press, scrolling)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // Keeps the pointer index in the action bits while turning the copy into a
                    // cancel.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                            | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping && downView != null) {
                    // E.g. slop 16 and a 40-pixel drag to the right put the row at 24.
                    downView.setTranslationX(deltaX - swipingSlop);
                    // Fades linearly to invisible at half the width: on a 720-pixel list a
                    // 180-pixel drag gives alpha 0.5, and 360 or more gives 0.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                    // Consuming the move keeps the list from scrolling with it.
                    return true;
                }
                break;
            }

            default:
                break;
        }
        return false;
    }

    /**
     * One slid-out row waiting for the batch report, with the list position it had when swiped.
     */
    private class PendingDismiss implements Comparable<PendingDismiss> {
        public int position;
        public View view;

        public PendingDismiss(int position, View view) {
            this.position = position;
            this.view = view;
        }

        @Override
        public int compareTo(PendingDismiss other) {
            // dismissed positions are reported in descending order
            return other.position - position;
        }
    }

    /**
     * Collapses the row; when the last running dismissal ends, all positions are reported and the
     * rows are restored for reuse.
     */
    private void performDismiss(final View dismissView, final int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();

        // Collapses to 1 pixel, not 0, writing the row's layout height on every frame.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationTime);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the collapse that brings the count to zero reports, so rows dismissed in
                // quick succession arrive in one onSwipe call.
                --dismissAnimationRefCount;
                if (dismissAnimationRefCount == 0) {
                    // With descending positions a caller can remove them one by one without
                    // shifting those not yet removed.
                    Collections.sort(pendingDismisses);

                    int[] dismissPositions = new int[pendingDismisses.size()];
                    for (int i = pendingDismisses.size() - 1; i >= 0; i--) {
                        dismissPositions[i] = pendingDismisses.get(i).position;
                    }
                    callback.onSwipe(listView, dismissPositions);

                    // reset the rows, which the list recycles
                    downPosition = ListView.INVALID_POSITION;

                    ViewGroup.LayoutParams lp;
                    for (PendingDismiss pendingDismiss : pendingDismisses) {
                        pendingDismiss.view.setAlpha(1f);
                        pendingDismiss.view.setTranslationX(0);
                        lp = pendingDismiss.view.getLayoutParams();
                        lp.height = originalHeight;
                        pendingDismiss.view.setLayoutParams(lp);
                    }

                    // send a cancel so the list forgets the pressed row
                    long time = android.os.SystemClock.uptimeMillis();
                    MotionEvent cancelEvent = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    listView.dispatchTouchEvent(cancelEvent);
                    cancelEvent.recycle();

                    // Cleared last, after the rows are restored, ready for the next batch.
                    pendingDismisses.clear();
                }
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });

        // Added before the animation starts, so the entry is present whenever a collapse ends.
        pendingDismisses.add(new PendingDismiss(dismissPosition, dismissView));
        animator.start();
    }
}
