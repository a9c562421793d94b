// Stand-in for MaterialViewPager's MaterialViewPagerHeaderDecorator: offsets the first row of a
// RecyclerView inside a MaterialViewPager by the header height, so it starts below the header.
package com.github.florent37.materialviewpager.header;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.materialviewpager.MaterialViewPager;

public class MaterialViewPagerHeaderDecorator extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) != 0) {
            return;
        }
        for (ViewParent p = parent.getParent(); p != null; p = p.getParent()) {
            if (p instanceof MaterialViewPager) {
                outRect.top = ((MaterialViewPager) p).getHeaderHeight();
                return;
            }
        }
    }
}
