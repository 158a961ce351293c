/*
 * Plain record for one sensor: an id, a uuid, a production time, a MAC address and a description,
 * each held exactly as given. The five-argument constructor fills every field at once. The
 * no-argument one leaves them all null for callers to fill through the setters, and nothing here
 * checks or converts a value.
 */
package com.example.pw_iot2.model;

public class BleSensor {
    /**
     * Boxed Long, so it stays null when the empty constructor is used.
     */
    private Long id;
    private String uuid;
    /**
     * Kept as text; no time format is enforced here.
     */
    private String produceTime;
    private String macAddress;
    private String desc;

    public BleSensor(Long id, String uuid, String produceTime, String macAddress, String desc) {
        this.id = id;
        this.uuid = uuid;
        this.produceTime = produceTime;
        this.macAddress = macAddress;
        this.desc = desc;
    }

    public BleSensor() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getProduceTime() {
        return produceTime;
    }

    public void setProduceTime(String produceTime) {
        this.produceTime = produceTime;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
