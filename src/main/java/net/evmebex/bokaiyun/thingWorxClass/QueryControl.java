/*
 * Response bean for a controllable-property query. status reports the outcome, message carries the
 * server's text, and controlPropertiesList holds the properties.
 */
package net.evmebex.bokaiyun.thingWorxClass;

import java.util.List;

/**
 * 可控属性查询的返回: status 为 "success" 时带属性列表
 */
public class QueryControl {

    private String status;
    private String message;
    private List<ControlProperties> controlPropertiesList;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Null until set, for example when a response carries no list, so check status before
     * iterating.
     */
    public List<ControlProperties> getControlPropertiesList() {
        return controlPropertiesList;
    }

    public void setControlPropertiesList(List<ControlProperties> controlPropertiesList) {
        this.controlPropertiesList = controlPropertiesList;
    }
}
