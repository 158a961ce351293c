/*
 * Lists BLE devices from a scan that runs only while the screen is in the foreground. Each result
 * moves to the main thread, is deduplicated by MAC address, and is appended both to a device list
 * and to the adapter text, so the two share positions. Tapping a row stops the scan and returns
 * that device's address and name with RESULT_OK.
 */
package com.example.pw_iot2.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.apkfuns.logutils.LogUtils;
import com.example.pw_iot2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描附近的 BLE 设备，按名称和地址列出；点一行返回该设备的 MAC（BluetoothDevice.EXTRA_DEVICE）
 * 和名称（BluetoothDevice.EXTRA_NAME）。返回键不带结果。
 */
public class DeviceListActivity extends Activity {

    /**
     * Kept index-aligned with listAdapter because addDevice appends to both together, so a clicked
     * list position maps straight to its device.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Scan callbacks may arrive off the main thread, so posting here keeps every change to
            // the list and the adapter on the UI thread.
            runOnUiThread(() -> addDevice(result.getDevice()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        listAdapter = new ArrayAdapter<>(this, R.layout.message_detail);
        ListView listView = findViewById(R.id.new_devices);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            BluetoothDevice device = devices.get(position);
            stopScan();
            Intent result = new Intent();
            result.putExtra(BluetoothDevice.EXTRA_DEVICE, device.getAddress());
            result.putExtra(BluetoothDevice.EXTRA_NAME, device.getName());
            setResult(RESULT_OK, result);
            finish();
        });
        // This can be null, for example when Bluetooth is off. onResume and stopScan then skip
        // scanning and the list stays empty.
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scanner != null) {
            LogUtils.d("开始扫描BLE设备");
            scanner.startScan(scanCallback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the scan each time the screen leaves the foreground. onResume restarts it, and
        // devices already listed stay in place.
        stopScan();
    }

    private void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    /** 同一设备只列一次 */
    private void addDevice(BluetoothDevice device) {
        // Linear search by address, so a device that advertises again adds no second row. A device
        // with no name is shown as "?" above its address.
        for (BluetoothDevice known : devices) {
            if (known.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        devices.add(device);
        String name = device.getName();
        listAdapter.add((TextUtils.isEmpty(name) ? "?" : name) + "\n" + device.getAddress());
    }
}
