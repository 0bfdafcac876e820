/*
 * A read-only holder of string values. Each private field has only a getter and nothing in the
 * class assigns it, so the values are filled from outside. The field names match the keys of the
 * JSON replies that the tests serve the kiosk.
 */
package com.dravifen.camerasample;

/**
 * 考勤服务器返回的数据
 */
public class ZbsJxtObj {
    private String code;
    private String msg;
    private String n;
    private String v;
    private String g;
    private String p;
    private String u;
    private String a1;
    private String a3;
    private String r;
    private String r1;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getN() {
        return n;
    }

    public String getV() {
        return v;
    }

    public String getG() {
        return g;
    }

    public String getP() {
        return p;
    }

    public String getU() {
        return u;
    }

    public String getA1() {
        return a1;
    }

    public String getA3() {
        return a3;
    }

    public String getR() {
        return r;
    }

    public String getR1() {
        return r1;
    }
}
