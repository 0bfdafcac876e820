/*
 * Holds a response's token, code and message plus a UserBean list, which getMuser returns.
 */
package com.dravifen.camerasample;

import java.util.List;

public class ResultBean {
    private String token;
    private int code;
    private String message;
    private List<UserBean> objStr;
    public List<UserBean> getMuser() {
        return objStr;
    }
    public class UserBean{
        private String detectInterval;
    }
}
