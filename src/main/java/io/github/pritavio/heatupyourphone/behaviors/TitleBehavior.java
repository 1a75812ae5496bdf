/*
 * Scales its child between 1 and MIN_SCALE by how far the view with a HeaderBehavior has gone up,
 * and reports the end of each touch-driven nested scroll to a listener. CoordinatorLayout calls
 * onDependentViewChanged whenever the header moves, which refreshes mZoomOutPercent. The listener
 * can then read isZoomOut to choose which way to snap.
 */
package io.github.pritavio.heatupyourphone.behaviors;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Zooms the title out as the chart header goes up and back in as it comes down, and tells its
 * listener when a scroll of the content stops.
 */
public class TitleBehavior extends CoordinatorLayout.Behavior<View> {
    /**
     * Scale when the header is fully up.
     */
    private static final float MIN_SCALE = 0.6f;

    public interface TitleBehaviorListener {
        void onStopScroll(TitleBehavior behavior);
    }

    private TitleBehaviorListener mTitleBehaviorListener;
    /**
     * How far the header is up: 0 down, 1 fully up.
     */
    private float mZoomOutPercent;

    public TitleBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // The dependency is found by the type of its behavior, not by id, so any sibling with a
        // HeaderBehavior drives the title.
        return ((CoordinatorLayout.LayoutParams) dependency.getLayoutParams()).getBehavior() instanceof HeaderBehavior;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        HeaderBehavior header = (HeaderBehavior) ((CoordinatorLayout.LayoutParams) dependency.getLayoutParams()).getBehavior();
        float distance = header.getScrollDistance();
        // Fraction of the way up: translation -100 with distance 200 gives 0.5. A distance of 0,
        // before the header's first layout, gives 0 instead of a division by zero.
        mZoomOutPercent = distance > 0 ? -dependency.getTranslationY() / distance : 0;
        // Linear from 1 down to MIN_SCALE: at 0.5 the scale is 1 - 0.4 * 0.5 = 0.8.
        float scale = 1 - (1 - MIN_SCALE) * mZoomOutPercent;
        child.setScaleX(scale);
        child.setScaleY(scale);
        // Only the scale changes, not the position, so false is returned.
        return false;
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child,
            @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Vertical scrolls only, so onStopNestedScroll is called for them.
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child,
            @NonNull View target, int type) {
        // Only the finger's lift counts; a fling after it is replaced by the snap.
        if (type == ViewCompat.TYPE_TOUCH && mTitleBehaviorListener != null) {
            mTitleBehaviorListener.onStopScroll(this);
        }
    }

    public boolean isZoomOut() {
        // More than half way up counts as zoomed out; exactly 0.5 does not.
        return mZoomOutPercent > 0.5f;
    }

    public void setTitleBehaviorListener(TitleBehaviorListener titleBehaviorListener) {
        mTitleBehaviorListener = titleBehaviorListener;
    }
}
