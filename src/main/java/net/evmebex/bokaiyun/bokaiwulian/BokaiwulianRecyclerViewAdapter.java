/*
 * Binds a list of device records to RecyclerView rows, showing each device's alarm or connection
 * state plus its description, name, serial, model and type after localized labels.
 * onCreateViewHolder inflates a layout and stores it in the adapter's view field before it
 * constructs DeviceViewHolder. The holder's field initializers look up their child views from that
 * field, so the two steps must stay in that order. Row clicks and long clicks go to an optional
 * OnItemClickListener, along with the row's current layout position.
 */
package net.evmebex.bokaiyun.bokaiwulian;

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
import net.evmebex.bokaiyun.domain.DeviceCreatDataInfo;

public class BokaiwulianRecyclerViewAdapter extends RecyclerView.Adapter<BokaiwulianRecyclerViewAdapter.DeviceViewHolder> {
    /**
     * Most recently inflated row; DeviceViewHolder's field initializers read it, so it must be
     * assigned just before each holder is created.
     */
    private View view;

    /**
     * Kept by reference; getItemCount and onBindViewHolder read it directly, so changes made
     * elsewhere appear once the adapter is notified.
     */
    List<DeviceCreatDataInfo> contents;

    private Context context;

    static final int TYPE_HEADER = 0;
    static final int TYPE_CELL = 1;

    private OnItemClickListener onItemClickListener;
    public BokaiwulianRecyclerViewAdapter(Context context, List<DeviceCreatDataInfo> contents) {
        //when initialized, add data;
        this.contents = contents;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // TYPE_CELL inflates the small row layout and TYPE_HEADER inflates the big card layout;
        // any other type returns null.
        switch (viewType) {
            case TYPE_CELL:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.bokaiwulian_list_item_small, parent, false);
                return new DeviceViewHolder(view);
            case TYPE_HEADER:

                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_card_big, parent, false);
                return new DeviceViewHolder(view);
            default:
                break;
        }

        return null;
    }

    /**
     * Both callbacks receive the row's itemView and its layout position at the moment of the
     * click.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final DeviceViewHolder holder, int position) {

        // Alarm status "1" overrides the connection state with a red icon and red alarm text;
        // otherwise the icon is cleared with resource 0, which also resets a recycled row that
        // previously showed an alarm.
        final DeviceCreatDataInfo deviceCreatDataInfo = contents.get(position);

        //报警时设备的状态
        if("1".equals(deviceCreatDataInfo.getDeviceAlarmStatus())) {
            holder.image_photo.setImageResource(R.drawable.alert_red_no_bg);
            holder.tv_alert.setText(context.getResources().getString(R.string.show_alarm));
            holder.tv_alert.setTextColor(Color.parseColor("#FF0000"));

        }else {
            holder.image_photo.setImageResource(0);
            // Offline and unknown states are shown in black, online in green.
            if("offline".equals(deviceCreatDataInfo.getDeviceStatus().getStatus())) {
                holder.tv_alert.setText(context.getResources().getString(R.string.show_offline));
                holder.tv_alert.setTextColor(Color.parseColor("#000000"));
            }else if("online".equals(deviceCreatDataInfo.getDeviceStatus().getStatus())) {
                holder.tv_alert.setText(context.getResources().getString(R.string.show_online));
                holder.tv_alert.setTextColor(Color.parseColor("#1CB203"));
            }else {
                holder.tv_alert.setText(context.getResources().getString(R.string.show_inactive));
                holder.tv_alert.setTextColor(Color.parseColor("#000000"));
            }
        }

        // Descriptions shorter than 8 characters get eight trailing spaces, e.g. "Pump" is shown
        // as the label followed by "Pump        ".
        if(deviceCreatDataInfo.getDeviceDesc().length()<8){
            holder.tv_device_des.setText(context.getResources().getString(R.string.layout_device_desc)+deviceCreatDataInfo.getDeviceDesc()+"        ");
        }else {
            holder.tv_device_des.setText(context.getResources().getString(R.string.layout_device_desc)+deviceCreatDataInfo.getDeviceDesc());
        }
        // A null field shows the label alone, instead of the text "null" that string concatenation
        // would produce.
        if(deviceCreatDataInfo.getDeviceName() != null) {
            holder.tv_device_name.setText(context.getResources().getString(R.string.layout_device_name) + deviceCreatDataInfo.getDeviceName());
        }else {
            holder.tv_device_name.setText(context.getResources().getString(R.string.layout_device_name));
        }
        if(deviceCreatDataInfo.getDeviceSerialNumber() != null) {
            holder.tv_serialNumber.setText(context.getResources().getString(R.string.layout_device_serial_number) + deviceCreatDataInfo.getDeviceSerialNumber());
        }else {
            holder.tv_serialNumber.setText(context.getResources().getString(R.string.layout_device_serial_number));
        }
        if(deviceCreatDataInfo.getDeviceModelNumber() != null) {
            holder.tv_modelNumber.setText(context.getResources().getString(R.string.layout_device_model_number)+ deviceCreatDataInfo.getDeviceModelNumber());
        }else {
            holder.tv_modelNumber.setText(context.getResources().getString(R.string.layout_device_model_number));
        }

        if(deviceCreatDataInfo.getDeviceType() != null) {
            holder.tv_type.setText(context.getResources().getString(R.string.layout_device_type) + deviceCreatDataInfo.getDeviceType());
        }else {
            holder.tv_type.setText(context.getResources().getString(R.string.layout_device_type));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(onItemClickListener != null)  {
                    // The position is read when the click happens, so it reflects the row's place
                    // in the current layout rather than the position it was bound with.
                    int pos = holder.getLayoutPosition();
                    onItemClickListener.onItemClick(holder.itemView, pos);
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener(){

            @Override
            public boolean onLongClick(View v) {
                if(onItemClickListener != null)  {
                    int pos = holder.getLayoutPosition();
                    onItemClickListener.onItemLongClick(holder.itemView, pos);
                }
                // Returning true consumes the long press, so a regular click is not delivered as
                // well.
                return true;
            }
        });

    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        /**
         * These initializers run during construction and read the adapter's view field rather than
         * the constructor argument; they find the right row only because onCreateViewHolder passes
         * that same view.
         */
        ImageView image_photo = (ImageView) view.findViewById(R.id.bokaiwulian_card_decie_image_photo);
        TextView tv_device_des = (TextView) view.findViewById(R.id.bokaiwulian_card_device_des);
        TextView tv_device_name = (TextView) view.findViewById(R.id.bokaiwulian_card_device_name);
        TextView tv_modelNumber = (TextView) view.findViewById(R.id.bokaiwulian_card_device_model_number);
        TextView tv_serialNumber = (TextView) view.findViewById(R.id.bokaiwulian_card_device_serialNumber);
        TextView tv_alert = (TextView) view.findViewById(R.id.bokaiwulian_card_device_alert);
        TextView tv_type = (TextView) view.findViewById(R.id.bokaiwulian_card_device_type);

        public DeviceViewHolder(View v) {
            super(v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports TYPE_CELL, so every row uses the small item layout.
        return TYPE_CELL;
    }
}
