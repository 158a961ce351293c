/*
 * Result sink for BleDataSendService: onSuccess gets "1", while onFailure gets "0" or error text.
 */
package com.example.pw_iot2.service;

public abstract class RespCallback {
    public abstract void onSuccess(String result);

    public abstract void onFailure(String result);
}
