/*
 * Base for the device tabs: each pager builds an outer FrameLayout root that holds an inner
 * flContent container. Subclasses add views to flContent and override initData to load their data.
 */
package net.evmebex.bokaiyun.base;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 设备页面中各个标签页的基类, 子类把内容加到 flContent 中
 */
public class BasePager {

    public Activity mActivity;
    public View mRootView;          // 页面根布局
    public FrameLayout flContent;   // 内容容器

    public BasePager(Activity activity) {
        mActivity = activity;
        FrameLayout root = new FrameLayout(activity);
        flContent = new FrameLayout(activity);
        root.addView(flContent);
        mRootView = root;
    }

    /**
     * 初始化数据, 由子类实现
     */
    public void initData() {
    }
}
