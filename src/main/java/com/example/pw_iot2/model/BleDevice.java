/*
 * A greenDAO entity whose fields each map to a column of the table behind the BleDeviceDao. The
 * no-argument constructor and the setters let it be filled field by field, and the four-argument
 * constructor sets everything at once.
 */
package com.example.pw_iot2.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A BLE device the user connected to or renamed: its name, MAC address and password.
 */
@Entity
public class BleDevice {
    /**
     * A null id on insert lets greenDAO assign the next autoincrement key.
     */
    @Id(autoincrement = true)
    private Long id;
    private String name;
    private String macAddress;
    private String pass;

    public BleDevice(Long id, String name, String macAddress, String pass) {
        this.id = id;
        this.name = name;
        this.macAddress = macAddress;
        this.pass = pass;
    }

    public BleDevice() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getPass() {
        return this.pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }
}
