/*
 * Base activity that connects the layout's drawer_layout to the Toolbar whenever a subclass sets
 * that Toolbar as its action bar. It uses an ActionBarDrawerToggle, so the Toolbar's navigation
 * button opens and closes the drawer.
 */
package net.evmebex.bokaiyun.activity;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import net.evmebex.bokaiyun.R;

/**
 * 两个主页面的基类: 子类把 Toolbar 设为 ActionBar 时, 把侧滑菜单 drawer_layout 绑定到 Toolbar 的菜单按钮上
 */
public class DrawerActivity extends AppCompatActivity {

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // The layout holding drawer_layout must already be set when this runs; otherwise
        // findViewById returns null and adding the listener fails.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // syncState draws the navigation icon to match the drawer's current open or closed state.
        toggle.syncState();
    }
}
