/*
 * Carries the version details of a device as strings: firmware, product, Bluetooth control and
 * software, boot and chip versions, plus the current program and an update-finish status. Setters
 * store values as given and getters return them unchanged, with no parsing or validation, so every
 * field starts null.
 */
package com.example.pw_iot2.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the default one is computed from the class shape. Any change
 * to the field list makes copies serialized earlier unreadable.
 */
public class ProduceInfo implements Serializable {
    private String firmwareVersion;
    private String produceVersion;
    private String bleControlVersion;
    private String bleSoftwareVersion;
    private String currentProgram;
    private String bootVersion;
    private String deviceChipVersion;
    /**
     * The field name starts with a capital letter, but its accessors use the usual
     * getUpdateFinishStatus and setUpdateFinishStatus names.
     */
    private String UpdateFinishStatus;

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getProduceVersion() {
        return produceVersion;
    }

    public void setProduceVersion(String produceVersion) {
        this.produceVersion = produceVersion;
    }

    public String getBleControlVersion() {
        return bleControlVersion;
    }

    public void setBleControlVersion(String bleControlVersion) {
        this.bleControlVersion = bleControlVersion;
    }

    public String getBleSoftwareVersion() {
        return bleSoftwareVersion;
    }

    public void setBleSoftwareVersion(String bleSoftwareVersion) {
        this.bleSoftwareVersion = bleSoftwareVersion;
    }

    public String getCurrentProgram() {
        return currentProgram;
    }

    public void setCurrentProgram(String currentProgram) {
        this.currentProgram = currentProgram;
    }

    public String getBootVersion() {
        return bootVersion;
    }

    public void setBootVersion(String bootVersion) {
        this.bootVersion = bootVersion;
    }

    public String getDeviceChipVersion() {
        return deviceChipVersion;
    }

    public void setDeviceChipVersion(String deviceChipVersion) {
        this.deviceChipVersion = deviceChipVersion;
    }

    public String getUpdateFinishStatus() {
        return UpdateFinishStatus;
    }

    public void setUpdateFinishStatus(String updateFinishStatus) {
        UpdateFinishStatus = updateFinishStatus;
    }
}
