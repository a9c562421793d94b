/*
 * Binds a list of devices to RecyclerView cards showing an alert or connection state, name, type,
 * serial number and model, and reports item clicks and long clicks to one optional listener.
 * getItemViewType always returns TYPE_CELL, so only the small card layout is inflated.
 * onCreateViewHolder stores the inflated view in the view field and the holder constructor looks
 * up its children there, so a holder must be built right after that assignment. Click handlers
 * read the holder's layout position at the moment of the click.
 */
package net.evmebex.bokaiyun.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.thingWorxClass.QueryDeviceInfo;

public class TestRecyclerViewAdapter extends RecyclerView.Adapter<TestRecyclerViewAdapter.DeviceViewHolder> {
        static final int TYPE_HEADER = 0;
        static final int TYPE_CELL = 1;
        /**
         * Must be non-null; getItemCount and onBindViewHolder read it directly.
         */
        List<QueryDeviceInfo> contents;
        private View view;
        private OnItemClickListener onItemClickListener;
        private Context context;

        public TestRecyclerViewAdapter(Context context, List<QueryDeviceInfo> contents) {
            this.contents = contents;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return contents.size();
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // A viewType other than the two constants returns null.
            switch (viewType) {
                case TYPE_HEADER:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_card_big, parent, false);
                    // Anonymous subclasses of the holder that add nothing to it.
                    return new DeviceViewHolder(view) {
                    };

                case TYPE_CELL:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_card_small, parent, false);
                    return new DeviceViewHolder(view) {
                    };
            }
            return null;
        }

        /**
         * Replaces any earlier listener; null turns off click reporting.
         */
        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }


        @Override
        public void onBindViewHolder(final DeviceViewHolder holder, int position) {
            QueryDeviceInfo deviceInfo = contents.get(position);

            // The alert state takes precedence over the connection state.
            if ("true".equals(deviceInfo.getIsAlerted() )){
                holder.image_photo.setImageResource(R.drawable.alert_red_no_bg);
                holder.tv_alert.setText(context.getResources().getString(R.string.show_alarm));
                holder.tv_alert.setTextColor(Color.parseColor("#FF0000"));
            }else {
                // Clearing the image matters because a recycled holder may still hold the red
                // alert icon.
                holder.image_photo.setImageResource(0);
                // Only an exact "false" shows offline; null or any other value shows online in
                // green.
                if ("false".equals(deviceInfo.getIsConnected() )){
                    holder.tv_alert.setText(context.getResources().getString(R.string.show_offline));
                    holder.tv_alert.setTextColor(Color.parseColor("#000000"));
                }else {
                    holder.tv_alert.setText(context.getResources().getString(R.string.show_online));
                    holder.tv_alert.setTextColor(Color.parseColor("#1CB203"));
                }
            }


            // getName must be non-null. Names under 8 characters get eight trailing spaces, e.g.
            // "Pump1" with 5 characters.
            if (deviceInfo.getName().length()<8){
                holder.tv_name.setText(context.getResources().getString(R.string.layout_device_name) + deviceInfo.getName() + "        ");
            }else {
                holder.tv_name.setText(context.getResources().getString(R.string.layout_device_name) + deviceInfo.getName());
            }

            // A null field shows its label alone.
            if (deviceInfo.getAssetType() != null) {
                // The asset type goes into tv_modelNumber, and below, the model number goes into
                // tv_type.
                holder.tv_modelNumber.setText(context.getResources().getString(R.string.layout_device_type) + deviceInfo.getAssetType());
            }else {
                holder.tv_modelNumber.setText(context.getResources().getString(R.string.layout_device_type));
            }
            if (deviceInfo.getSerialNumber() != null){
                holder.tv_serialNumber.setText(context.getResources().getString(R.string.layout_device_serial_number) + deviceInfo.getSerialNumber());
            }else {
                holder.tv_serialNumber.setText(context.getResources().getString(R.string.layout_device_serial_number));
            }
            if (deviceInfo.getModelNumber() != null){
                holder.tv_type.setText(context.getResources().getString(R.string.layout_device_model_number) + deviceInfo.getModelNumber());
            }else {
                holder.tv_type.setText(context.getResources().getString(R.string.layout_device_model_number));
            }


            //设置item点击监听器
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        // Read at click time, so the position matches the current layout even if
                        // items moved after binding.
                        int layoutPosition = holder.getLayoutPosition();
                        //回调子条目的点击事件
                        onItemClickListener.onItemClick(holder.itemView, layoutPosition);
                    }
                }
            });


            //设置item长按监听器
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(onItemClickListener != null){
                        int layoutPosition = holder.getLayoutPosition();

                        //回调子条目的长按事件
                        onItemClickListener.onItemLongClick(holder.itemView,layoutPosition);
                    }
                    // Returning true consumes the long press, even with no listener set, so no
                    // ordinary click follows.
                    return true;
                }
            });

        }

        /**
         * Every position reports TYPE_CELL, whatever the data.
         */
        @Override public int getItemViewType(int position) {
            return TYPE_CELL;
        }

        //创建一个回调接口
        public interface OnItemClickListener{
            /**
             * 点击事件对应的监听回调方法
             */
            void onItemClick(View view ,int position);
            /**
             * 长按事件对应的监听回调方法
             */
            void onItemLongClick(View view ,int position);
        }


        /**
         * An inner class, so its constructor can read the adapter's view field.
         */
        public class DeviceViewHolder extends RecyclerView.ViewHolder {
            TextView tv_name, tv_type, tv_modelNumber,tv_serialNumber,tv_alert;
            ImageView image_photo;

            public DeviceViewHolder(View itemView) {
                super(itemView);
                // Looks up children in the adapter's view field, not in itemView; the two are the
                // same view only when the holder is created through onCreateViewHolder.
                image_photo = (ImageView) view.findViewById(R.id.card_decie_image_photo);
                tv_name = (TextView) view.findViewById(R.id.card_device_name);
                tv_modelNumber = (TextView) view.findViewById(R.id.card_device_modelNumber);
                tv_serialNumber = (TextView) view.findViewById(R.id.card_device_serialNumber);
                tv_alert = (TextView) view.findViewById(R.id.card_device_alert);
                tv_type = (TextView) view.findViewById(R.id.card_device_type);
            }
        }

    }
