/*
 * Top-level object of each response; data holds a Data with the per-request fields and is null
 * whenever nothing fills it.
 */
package com.example.pw_iot2.model.iot;

/**
 * OneNET 应用接口的应答：success、msg 和 data
 */
public class IotResponse {
    private boolean success;
    private String msg;
    private Data data;

    public boolean getSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public Data getData() {
        return data;
    }
}
