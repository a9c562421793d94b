/*
 * Settings row view. It inflates item_view into itself, takes the title from the item_title
 * attribute and shows or hides the arrow from item_show_arrow, which is shown by default. Clicks
 * on the inner content pass the title text to the registered itemClickListener. The right-hand
 * description is kept both in a field and in its TextView.
 */
package net.evmebex.bokaiyun.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.evmebex.bokaiyun.R;

/**
 * 设置条目: 左边标题(item_title), 右边描述文字和箭头(item_show_arrow)
 */
public class ItemView extends LinearLayout {

    private TextView tvTitle;
    private TextView tvRightDesc;
    private View ivArrow;
    private String rightDesc;
    private itemClickListener listener;

    public ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 点击事件放在内部布局上, 不占用 ItemView 自身的 OnClickListener
        View content = LayoutInflater.from(context).inflate(R.layout.item_view, this, false);
        addView(content);
        tvTitle = content.findViewById(R.id.item_view_title);
        tvRightDesc = content.findViewById(R.id.item_view_desc);
        ivArrow = content.findViewById(R.id.item_view_arrow);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ItemView);
        tvTitle.setText(ta.getString(R.styleable.ItemView_item_title));
        setShowRightArrow(ta.getBoolean(R.styleable.ItemView_item_show_arrow, true));
        // recycle returns the TypedArray to its pool, so every attribute must be read before this
        // call.
        ta.recycle();

        content.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, clicks are ignored.
                if (listener != null) {
                    listener.itemClick(tvTitle.getText().toString());
                }
            }
        });
    }

    public void setRightDesc(String desc) {
        // getRightDesc returns this field, not the TextView text, so it stays null until
        // setRightDesc is called.
        rightDesc = desc;
        tvRightDesc.setText(desc);
    }

    public String getRightDesc() {
        return rightDesc;
    }

    public void setShowRightArrow(boolean show) {
        // GONE rather than INVISIBLE, so a hidden arrow takes no space in the row.
        ivArrow.setVisibility(show ? VISIBLE : GONE);
    }

    public void setItemClickListener(itemClickListener listener) {
        this.listener = listener;
    }

    public interface itemClickListener {
        void itemClick(String text);
    }
}
