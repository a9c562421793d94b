/*
 * Base activity that runs xUtils view injection right after super.onCreate, which applies
 * @ContentView and fills @ViewInject fields and @Event handlers for subclasses.
 */
package net.evmebex.bokaiyun.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.xutils.x;

/**
 * 所有使用 xUtils 注解(@ContentView/@ViewInject/@Event)的页面的基类, 在 onCreate 中完成注入
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
    }
}
