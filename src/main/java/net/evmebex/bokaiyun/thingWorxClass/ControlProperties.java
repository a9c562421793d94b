/*
 * Bean for one controllable property: its name in propertie and its state as the text "true" or
 * "false", set and read through accessors.
 */
package net.evmebex.bokaiyun.thingWorxClass;

/**
 * 可控属性: 属性名和值("true"/"false")
 */
public class ControlProperties {

    private String propertie;
    private String value;

    public String getPropertie() {
        return propertie;
    }

    public void setPropertie(String propertie) {
        this.propertie = propertie;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
