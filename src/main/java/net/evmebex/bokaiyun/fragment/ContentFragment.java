/*
 * Main content for one device in IndexActivity. It builds four tab pagers for the device name
 * passed in its arguments and shows them in a CustomViewPager with swiping turned off, so only the
 * bottom RadioGroup changes tabs. Checking a radio button moves the pager to that button's index.
 * Selecting any page except the first calls its initData. The home page loads once when the view
 * is created. The menu button toggles IndexActivity's sliding menu.
 */
package net.evmebex.bokaiyun.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import net.evmebex.bokaiyun.IndexActivity;
import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.base.BasePager;
import net.evmebex.bokaiyun.base.CustomViewPager;
import net.evmebex.bokaiyun.base.impl.ControlPage;
import net.evmebex.bokaiyun.base.impl.HistoryServicePager;
import net.evmebex.bokaiyun.base.impl.HomePager;
import net.evmebex.bokaiyun.base.impl.SettingPager;

/**
 * IndexActivity 的主内容: 一个设备的四个标签页(首页/总控/历史/提示), 底部 RadioGroup 切换
 */
public class ContentFragment extends Fragment {

    /**
     * Built in onCreateView; a pager's position in this list is its tab index and must follow the
     * order of the radio buttons.
     */
    private ArrayList<BasePager> mPagerList;  // 页面填充类

    /**
     * The name goes into the arguments Bundle rather than a field, so it survives the system
     * recreating the fragment.
     */
    public static ContentFragment newInstance(String deviceName) {
        ContentFragment fragment = new ContentFragment();
        Bundle args = new Bundle();
        args.putString("deviceName", deviceName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content, container, false);
        // getArguments is null for a fragment created without newInstance, and this line would
        // then throw.
        String deviceName = getArguments().getString("deviceName");
        TextView tvTitle = view.findViewById(R.id.content_test_title);
        tvTitle.setText(getResources().getString(R.string.layout_device_name) + deviceName);
        // 打开/关闭侧边栏
        view.findViewById(R.id.content_menu).setOnClickListener(new View.OnClickListener() {
            // The host must be an IndexActivity; otherwise the cast in this click handler throws
            // ClassCastException.
            @Override
            public void onClick(View v) {
                ((IndexActivity) getActivity()).getSlidingMenu().toggle();
            }
        });

        Activity activity = getActivity();
        mPagerList = new ArrayList<>();
        mPagerList.add(new HomePager(activity, deviceName));           //首页
        mPagerList.add(new ControlPage(activity, deviceName));         //总控页
        mPagerList.add(new HistoryServicePager(activity, deviceName)); //历史页
        mPagerList.add(new SettingPager(activity, deviceName));        //设置页

        final CustomViewPager mViewPager = view.findViewById(R.id.vp_devcie_content);
        mViewPager.setScanScroll(false);
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPagerList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are identified by the root view that instantiateItem returns, so an
                // identity check is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each pager has a single root view that is reused; destroyItem detaches it, so it
                // can be added again when the page comes back.
                View page = mPagerList.get(position).mRootView;
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // 选中页面时加载该页数据
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position 0 is skipped because home is loaded once in onCreateView; the other
                // tabs reload every time they are selected.
                if (position != 0) {
                    mPagerList.get(position).initData();
                }
            }
        });

        // 底部标签按顺序对应四个页面
        final RadioGroup rgGroup = view.findViewById(R.id.rg_device_group);
        rgGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked button's index among the group's children picks the page; for
                // example, the third child (index 2) shows HistoryServicePager. false skips the
                // scroll animation.
                mViewPager.setCurrentItem(group.indexOfChild(group.findViewById(checkedId)), false);
            }
        });
        // Checking home runs the listener and sets item 0. Because onPageSelected ignores position
        // 0, home's data is loaded explicitly below.
        rgGroup.check(R.id.rb_device_home);
        mPagerList.get(0).initData();  // 首页只加载一次
        return view;
    }
}
