package com.soltavex.production.check.bean;

/**
 * Reply of adding a production plan: 200 when the plan was added, 104 when the code gives no right.
 */
public class AddPlanBean {

    private int code;
    private String date;

    public int getCode() {
        return code;
    }

    public String getDate() {
        return date;
    }
}
