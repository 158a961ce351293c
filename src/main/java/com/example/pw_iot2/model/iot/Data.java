/*
 * Nested in IotResponse as its data, with getters only, so its values come in through
 * deserialization; when present, list holds DeviceEventRecord entries.
 */
package com.example.pw_iot2.model.iot;

import java.util.List;

/**
 * OneNET 应答中的 data；没有的字段为 0 或 null
 */
public class Data {
    /** 1 未激活，2 在线，3 离线 */
    private int status;
    private int code;
    private String msg;
    private List<DeviceEventRecord> list;

    public int getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<DeviceEventRecord> getList() {
        return list;
    }
}
