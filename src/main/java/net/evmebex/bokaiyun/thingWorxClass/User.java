/*
 * A user name and password pair, built empty or from both values, with plain accessors.
 */
package net.evmebex.bokaiyun.thingWorxClass;

/**
 * 登录用户
 */
public class User {

    private String userName;
    private String password;

    public User() {
    }

    public User(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Only the name is printed and the password is left out, e.g. User{userName='lisi'}.
     */
    @Override
    public String toString() {
        return "User{userName='" + userName + "'}";
    }
}
