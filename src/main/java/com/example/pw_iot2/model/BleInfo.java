/*
 * Holds one Bluetooth device's name, MAC address and login password as a plain bean. Each setter
 * stores its argument as given and each getter returns it, with no checks or defaults, so unset
 * fields stay null.
 */
package com.example.pw_iot2.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape. Adding, removing or
 * renaming a field makes previously serialized copies fail to deserialize.
 */
public class BleInfo implements Serializable {
    private String devcieName;
    private String deviceMac;
    private String devicePass;

    /**
     * 获取蓝牙名称
     */
    public String getDevcieName() {
        return devcieName;
    }

    /**
     * 设置蓝牙名称
     */
    public void setDevcieName(String devcieName) {
        this.devcieName = devcieName;
    }

    /**
     * 获取蓝牙的MAC地址
     */
    public String getDeviceMac() {
        return deviceMac;
    }

    /**
     * 设置蓝牙的MAC
     */
    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    /**
     * 获取设备登录密码
     */
    public String getDevicePass() {
        return devicePass;
    }

    /**
     * 设置登录设备密码
     */
    public void setDevicePass(String devicePass) {
        this.devicePass = devicePass;
    }
}
