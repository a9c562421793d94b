/*
 * Tab strip that forces every direct child to a fixed pixel height, defaulting to 100 dp and
 * reapplied before each draw.
 */
package net.evmebex.bokaiyun.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.astuetz.PagerSlidingTabStrip;

public class MyPagerSlidingTabStrip extends PagerSlidingTabStrip {
    public MyPagerSlidingTabStrip(Context context) {
        super(context);
        init();
    }

    public MyPagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyPagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private int tabHeight; // 标签栏高度，也就是每个选项卡的高度

    /**
     * Converts 100 dp to pixels, e.g. a density of 2.0 gives 200 px.
     */
    private void init() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        tabHeight = (int) (density * 100.0F);//自定义tab的高度
    }

    /* 自定义选项卡的高度 */
    public void setTabHeight(int height) {
        // height is in pixels; it is stored so that onDraw can reapply it.
        this.tabHeight = height;
        setTabsHeight(height);
        // Editing layout params does not trigger a layout by itself, so one is requested, and
        // invalidate redraws.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Runs on every draw, so children added later also get the height.
        setTabsHeight(tabHeight); // 重新设置高度
        super.onDraw(canvas);
    }


    //重新设置各选项卡的高度
    private void setTabsHeight(int height) {

        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != null) { // 该方法是父类的

                getChildAt(i).getLayoutParams().height = height;
            }
        }

    }

}
