/*
 * Plain container of public view fields for an info window: four text views plus a device button
 * and a map button.
 */
package net.evmebex.bokaiyun.thingWorxClass;

import android.widget.Button;
import android.widget.TextView;

public class InfoWindowHolder {
    public TextView tv_entname;
    public TextView tv_checkuser;
    public TextView tv_checktime;
    public TextView tv_checkdept;
    public Button but_device; //查看设备按钮
    public Button but_map; //查看地图按钮

}
