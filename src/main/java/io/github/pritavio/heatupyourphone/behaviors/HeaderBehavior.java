/*
 * Moves a CoordinatorLayout child up and down with the nested scrolls of its siblings, keeping its
 * translation between 0 and minus half its height. onLayoutChild records the child, so
 * getScrollDistance and the smoothUp/smoothDown animations can act on it outside a scroll.
 * TitleBehavior reads getScrollDistance and the child's translation to scale the title.
 */
package io.github.pritavio.heatupyourphone.behaviors;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Moves the chart header up and down with the scrolled content, by at most getScrollDistance(): its
 * upper half collapses and the lower half, with the line, stays over page 2.
 */
public class HeaderBehavior extends CoordinatorLayout.Behavior<View> {
    /**
     * Set on each layout; until the first layout it is null and getScrollDistance answers 0.
     */
    private View mChild;

    public HeaderBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        mChild = child;
        // Returning false leaves the child to the parent's default layout; only the reference is
        // kept.
        return false;
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child,
            @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Only vertical scrolls are accepted, and only accepted scrolls reach onNestedScroll.
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child,
            @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
            int type) {
        // Positive dyConsumed lowers the translation. The next line clamps it: with height 400 the
        // distance is 200, so translation -150 and dyConsumed 80 give -230, held at -200; at 0, a
        // dy of -50 stays 0.
        float translationY = child.getTranslationY() - dyConsumed;
        child.setTranslationY(Math.max(-getScrollDistance(), Math.min(0, translationY)));
    }

    public float getScrollDistance() {
        // Half the child's current height, so it follows later layouts.
        return mChild == null ? 0 : mChild.getHeight() / 2f;
    }

    public void smoothUp() {
        // Animates over 300 ms to the fully-up position, outside the clamp of onNestedScroll.
        ViewCompat.animate(mChild).translationY(-getScrollDistance()).setDuration(300).start();
    }

    public void smoothDown() {
        ViewCompat.animate(mChild).translationY(0).setDuration(300).start();
    }
}
