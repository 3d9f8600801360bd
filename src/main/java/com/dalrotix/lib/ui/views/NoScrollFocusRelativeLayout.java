package com.dalrotix.lib.ui.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * NoScrollFocusRelativeLayout
 * <p>
 * A RelativeLayout subclass that disables automatic focus scrolling.
 * This prevents unwanted scroll jumps when child views receive focus.
 */
public class NoScrollFocusRelativeLayout extends RelativeLayout {

    public NoScrollFocusRelativeLayout(Context context) {
        super(context);
        init();
    }

    public NoScrollFocusRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoScrollFocusRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Prevent any focus / scroll triggering
        setFocusable(false);
        setFocusableInTouchMode(false);
        // Descendants can never take focus, so no child focus change can start a scroll.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // On Android O+ exclude this view and its descendants from autofill
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    /**
     * Returning false without calling super means ancestors such as a ScrollView are never asked
     * to scroll a child into view.
     */
    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        // Prevent automatic scrolling when a child receives focus
        return false;
    }

    /**
     * Skipping super means ancestors are never told which child holds focus.
     */
    @Override
    public void requestChildFocus(View child, View focused) {
        // Do nothing - avoid Android's default auto-focus scroll behavior
    }

    /**
     * This skips super to match requestChildFocus, which records nothing to clear.
     */
    @Override
    public void clearChildFocus(View child) {
        // No-op
    }
}
