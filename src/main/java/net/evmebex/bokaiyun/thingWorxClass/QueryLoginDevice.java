/*
 * Login response bean: a status string plus the list of QueryDeviceInfo devices, which stays null
 * when the response carries none.
 */
package net.evmebex.bokaiyun.thingWorxClass;

import java.util.List;

/**
 * 登录接口的返回: status 为 "success" 时带设备列表
 */
public class QueryLoginDevice {

    private String status;
    private List<QueryDeviceInfo> deviceInfoList;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<QueryDeviceInfo> getDeviceInfoList() {
        return deviceInfoList;
    }

    public void setDeviceInfoList(List<QueryDeviceInfo> deviceInfoList) {
        this.deviceInfoList = deviceInfoList;
    }
}
