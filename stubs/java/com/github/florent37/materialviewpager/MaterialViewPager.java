// Stand-in for MaterialViewPager: a ViewPager under a fixed header (colour + image from the
// listener's HeaderDesign for the current page) holding a Toolbar at the top and a
// PagerSlidingTabStrip at the bottom. The pager fills the view and runs under the header;
// MaterialViewPagerHeaderDecorator keeps the lists' first rows below it.
package com.github.florent37.materialviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.github.florent37.materialviewpager.header.HeaderDesign;

public class MaterialViewPager extends FrameLayout {

    private static final int HEADER_DP = 200;
    private static final int TOOLBAR_DP = 56;
    private static final int TABS_DP = 48;

    private final FrameLayout header;
    private final ImageView headerImage;
    private final Toolbar toolbar;
    private final PagerSlidingTabStrip tabStrip;
    private final ViewPager viewPager;
    private final int headerHeight;
    private Listener listener;

    public MaterialViewPager(Context context) {
        this(context, null);
    }

    public MaterialViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // The header is always 200dp tall here; the library reads its header height, layout and
        // other settings from the layout attributes, which this stub passes only to FrameLayout.
        headerHeight = (int) (HEADER_DP * density);

        viewPager = new ViewPager(context);
        viewPager.setId(generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        header = new FrameLayout(context);
        headerImage = new ImageView(context);
        headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        header.addView(headerImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        toolbar = new Toolbar(context);
        header.addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (TOOLBAR_DP * density), Gravity.TOP));
        tabStrip = new PagerSlidingTabStrip(context);
        header.addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (TABS_DP * density), Gravity.BOTTOM));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight, Gravity.TOP));

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showHeader(position);
            }
        });
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public PagerSlidingTabStrip getPagerTitleStrip() {
        return tabStrip;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public void setMaterialViewPagerListener(Listener listener) {
        this.listener = listener;
        notifyHeaderChanged();
    }

    /** Shows the header design of the current page again. */
    public void notifyHeaderChanged() {
        showHeader(viewPager.getCurrentItem());
    }

    private void showHeader(int page) {
        HeaderDesign design = listener == null ? null : listener.getHeaderDesign(page);
        if (design == null) {
            return;
        }
        // The colour and image change at once here; the library fades between page headers.
        header.setBackgroundColor(ContextCompat.getColor(getContext(), design.getColorRes()));
        headerImage.setImageDrawable(design.getDrawable());
    }

    public interface Listener {
        HeaderDesign getHeaderDesign(int page);
    }
}
