/*
 * Bean for one device from the bokaiwulian server, filled through its setters. Every value,
 * coordinates and alarm status included, is kept as a string. The device's online state is a
 * nested DeviceStatus object. getDeviceStatus never returns null, so callers can call getStatus
 * without a null check.
 */
package net.evmebex.bokaiyun.domain;

/**
 * bokaiwulian 服务器的设备信息(fastjson 解析); deviceAlarmStatus "1" 表示报警
 */
public class DeviceCreatDataInfo {

    private String deviceName;
    private String deviceDesc;
    private String deviceType;
    private String deviceSerialNumber;
    private String deviceModelNumber;
    /**
     * Latitude and longitude are text and must be parsed before numeric use; both are null when
     * never set.
     */
    private String deviceLatitude;
    private String deviceLongitude;
    /**
     * Compare by text, for example "1".equals(getDeviceAlarmStatus()), which is also false when
     * the value is null.
     */
    private String deviceAlarmStatus;
    /**
     * May be null; read it through getDeviceStatus rather than using the field directly.
     */
    private DeviceStatus deviceStatus;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceDesc() {
        return deviceDesc;
    }

    public void setDeviceDesc(String deviceDesc) {
        this.deviceDesc = deviceDesc;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public String getDeviceModelNumber() {
        return deviceModelNumber;
    }

    public void setDeviceModelNumber(String deviceModelNumber) {
        this.deviceModelNumber = deviceModelNumber;
    }

    public String getDeviceLatitude() {
        return deviceLatitude;
    }

    public void setDeviceLatitude(String deviceLatitude) {
        this.deviceLatitude = deviceLatitude;
    }

    public String getDeviceLongitude() {
        return deviceLongitude;
    }

    public void setDeviceLongitude(String deviceLongitude) {
        this.deviceLongitude = deviceLongitude;
    }

    public String getDeviceAlarmStatus() {
        return deviceAlarmStatus;
    }

    public void setDeviceAlarmStatus(String deviceAlarmStatus) {
        this.deviceAlarmStatus = deviceAlarmStatus;
    }

    /** A device sent without a status object gets an empty one: its status is null. */
    public DeviceStatus getDeviceStatus() {
        // The fallback is a new object on each call and is never stored, so setting a status on it
        // leaves this bean unchanged.
        return deviceStatus == null ? new DeviceStatus() : deviceStatus;
    }

    public void setDeviceStatus(DeviceStatus deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    /**
     * 设备在线状态: status 为 "online" / "offline"
     */
    public static class DeviceStatus {

        /**
         * Holds whatever text was set; null unless a value was given.
         */
        private String status;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
