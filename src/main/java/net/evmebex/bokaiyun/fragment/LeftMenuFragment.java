/*
 * Inflates the side-menu layout and sends its two rows' taps to the hosting activity, one to
 * indexPage and the other to loginPage.
 */
package net.evmebex.bokaiyun.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.evmebex.bokaiyun.IndexActivity;
import net.evmebex.bokaiyun.R;

/**
 * IndexActivity 的侧边栏: 返回设备列表, 退出登录
 */
public class LeftMenuFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_left_menu, container, false);
        // Both listeners cast getActivity() to IndexActivity, so a tap works only while the
        // fragment is attached to that activity.
        view.findViewById(R.id.left_menu_index).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IndexActivity) getActivity()).indexPage();
            }
        });
        view.findViewById(R.id.left_menu_login_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IndexActivity) getActivity()).loginPage();
            }
        });
        return view;
    }
}
