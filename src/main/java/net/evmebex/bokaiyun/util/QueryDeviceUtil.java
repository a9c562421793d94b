/*
 * Queries a user's devices by posting their credentials to a fixed asset-search service, then
 * reports the outcome through the static flag. query returns flag as soon as the request is
 * started, not after the response, so callers needing the result must read flag again later. The
 * callbacks then set flag to the rows JSON, "NoDevice" or "ERROR". A non-empty result also stores
 * the rows in GlobalContants.deviceJSON and copies the credentials into GlobalContants.user.
 */
package net.evmebex.bokaiyun.util;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.thingWorxClass.QueryDeviceInfo;
import net.evmebex.bokaiyun.thingWorxClass.User;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class QueryDeviceUtil {
    private static final String TAG = "QueryDeviceUtil";
    public static String flag= "";
    public String error = "ERROR";
    public static String query(final User user){
        //发送请求查询设备信息
        Log.i(TAG, "user: "+user);
        // A null user, or an empty name or password, sets "ERROR" without sending any request.
        if (user==null || "".equals(user.getPassword())|| "".equals(user.getUserName())){
            flag = "ERROR";
        }else {
            // Reset here so a result left by an earlier call is not returned while this request is
            // pending.
            flag = "";
            String url = GlobalContants.SERVER_URL+"/Thingworx/Things/PTC.Asset.AssetSearchHelper/Services/GetAllAssets";
            RequestParams params = new RequestParams(url);
            params.addHeader("accept", "application/json");
            params.addHeader("content-type", "application/json");
            // The credentials travel as query-string parameters even though the request is a POST.
            params.addQueryStringParameter("userid",user.getUserName());
            params.addQueryStringParameter("password",user.getPassword());

            x.http().post(params, new Callback.CommonCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    //请求成功后要去做的事
                    JSONObject jsonObject = JSON.parseObject(result);
                    // Expects a top-level rows array. Each element is mapped to QueryDeviceInfo,
                    // and that list is used only to count devices.
                    JSONArray rows = jsonObject.getJSONArray("rows");  //将json类型数据转换成json值数组
                    Log.d(TAG, "onSuccess:获取rows的长度："+rows.size());
                    List<QueryDeviceInfo> DeviceInfoList = JSON.parseArray(rows.toString(), QueryDeviceInfo.class);
                    Log.d(TAG, "DeviceInfoList的长度"+DeviceInfoList.size());

                    if(DeviceInfoList.size() > 0 ){

                        // flag now holds the raw rows JSON, so any value other than "ERROR",
                        // "NoDevice" or empty means success.
                        flag = rows.toString();

                        Log.i(TAG, "设备长度: " + DeviceInfoList.size());
                        Log.i(TAG, "设备长度: " + DeviceInfoList.size());
                        Log.i(TAG, "设备长度flag: " + flag);
                        GlobalContants.deviceJSON = rows.toJSONString();

                        // Credentials are kept globally only after a query that returned at least
                        // one device.
                        GlobalContants.user.setUserName(user.getUserName());
                        GlobalContants.user.setPassword(user.getPassword());

                    }else{
                        //没有查询到设备
                        flag =  "NoDevice";

                    }
                }

                // Network errors and cancellation both end in "ERROR", so flag cannot tell them
                // apart.
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    //请求失败后要去做的事，比如提示错误信息
                    flag="ERROR";

                }

                @Override
                public void onCancelled(CancelledException cex) {
                    //请求取消
                    flag = "ERROR";
                }

                @Override
                public void onFinished() {

                }
            });

        }

        Log.i(TAG, "flag: "+flag);
        return flag;

    }

}
