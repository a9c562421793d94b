// Stand-in for SlidingMenu: a FrameLayout holding the content view and, over it, the menu
// ("behind") view, which is either shown or hidden. No swipe gesture: menu opens by code only.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** Swiping the content does not open the menu. */
    public static final int TOUCHMODE_NONE = 2;

    private View content;
    private View menu;
    private int touchModeAbove = TOUCHMODE_NONE;
    private boolean menuShowing;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setContent(View view) {
        if (content != null) {
            removeView(content);
        }
        content = view;
        addView(view, 0);
    }

    public void setMenu(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        addView(view);
        menu.setVisibility(menuShowing ? VISIBLE : GONE);
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public int getTouchModeAbove() {
        return touchModeAbove;
    }

    public void showMenu() {
        setMenuShowing(true);
    }

    public void showContent() {
        setMenuShowing(false);
    }

    public void toggle() {
        setMenuShowing(!menuShowing);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    private void setMenuShowing(boolean showing) {
        menuShowing = showing;
        if (menu != null) {
            menu.setVisibility(showing ? VISIBLE : GONE);
        }
    }
}
