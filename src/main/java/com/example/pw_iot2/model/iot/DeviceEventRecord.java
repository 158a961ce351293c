/*
 * One entry of Data's list; all three fields stay strings, so time must be parsed to a long before
 * formatting it as a date.
 */
package com.example.pw_iot2.model.iot;

/**
 * 设备事件记录；time 为毫秒数的字符串
 */
public class DeviceEventRecord {
    private String name;
    private String time;
    private String value;

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public String getValue() {
        return value;
    }
}
