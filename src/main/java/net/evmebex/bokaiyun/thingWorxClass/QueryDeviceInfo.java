/*
 * Bean for one device in the ThingWorx login response, holding its name, type, serial and model
 * numbers, connection and alarm flags, and location. Every field is a string, read and written
 * through accessors.
 */
package net.evmebex.bokaiyun.thingWorxClass;

/**
 * bokaiyun(ThingWorx) 服务器的设备信息; isConnected/isAlerted 为 "true"/"false", location 为 Location 的 JSON 字符串
 */
public class QueryDeviceInfo {

    private String name;
    /**
     * Compare by text, for example "true".equals(getIsConnected()), which is also false when the
     * value is null.
     */
    private String isConnected;
    private String isAlerted;
    private String assetType;
    private String serialNumber;
    private String modelNumber;
    /**
     * Raw JSON text, not an object; parse it into Location before reading coordinates.
     */
    private String location;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsConnected() {
        return isConnected;
    }

    public void setIsConnected(String isConnected) {
        this.isConnected = isConnected;
    }

    public String getIsAlerted() {
        return isAlerted;
    }

    public void setIsAlerted(String isAlerted) {
        this.isAlerted = isAlerted;
    }

    public String getAssetType() {
        return assetType;
    }

    public void setAssetType(String assetType) {
        this.assetType = assetType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
