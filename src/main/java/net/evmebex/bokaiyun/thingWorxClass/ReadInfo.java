/*
 * Response bean for authorization-code queries and control calls: flag gives the outcome and
 * message the server's text, both as strings.
 */
package net.evmebex.bokaiyun.thingWorxClass;

/**
 * 授权码查询/控制接口的返回: flag 为 "success" / "error"
 */
public class ReadInfo {

    private String flag;
    private String message;

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
