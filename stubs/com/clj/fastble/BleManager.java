/* Replaces FastBle (com.clj.fastble) for this project, over Android's Bluetooth LE API: scan by rule, connect, reconnect, notify and write. */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager instance = new BleManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new HashMap<>();
    private Application application;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private ScanCallback scanCallback;
    private int reConnectCount, splitWriteNum = 20, operateTimeout = 5000;
    private long reConnectInterval = 5000, connectOverTime = 10000;

    public static BleManager getInstance() {
        return instance;
    }

    public void init(Application application) {
        this.application = application;
    }

    private BluetoothAdapter adapter() {
        return application == null ? null
                : ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean isSupportBle() {
        return adapter() != null && application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return adapter() != null && adapter().isEnabled();
    }

    /** Asks the user to turn Bluetooth on. */
    public void enableBluetooth() {
        // FastBle's enableBluetooth switches the adapter on itself with BluetoothAdapter.enable().
        // This stub instead starts the ACTION_REQUEST_ENABLE activity, which asks the user.
        if (application != null) {
            application.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public BleManager enableLog(boolean enable) {
        // The argument is ignored here, whereas FastBle's enableLog switches its logging on or
        // off.
        return this;
    }

    public BleManager setReConnectCount(int count, long intervalMs) {
        reConnectCount = count;
        reConnectInterval = intervalMs;
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        splitWriteNum = num;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BleScanState getScanSate() {
        return scanCallback == null ? BleScanState.STATE_IDLE : BleScanState.STATE_SCANNING;
    }

    /** Scans until the first device that the rule matches, then connects to it. */
    public void scanAndConnect(final BleScanAndConnectCallback callback) {
        BluetoothLeScanner scanner = isBlueEnable() ? adapter().getBluetoothLeScanner() : null;
        if (scanner == null) {
            // FastBle calls onScanStarted(false) at once when Bluetooth is off. Here the call is
            // posted to the main looper and runs later.
            handler.post(() -> callback.onScanStarted(false));
            return;
        }
        cancelScan();
        final ScanCallback scan = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BleDevice device = new BleDevice(result.getDevice());
                if (scanCallback != this || !scanRule.matches(device.getName())) {
                    return;
                }
                callback.onScanning(device);
                cancelScan();
                callback.onScanFinished(device);
                callback.onStartConnect();
                connect(new Link(device, callback));
            }
        };
        scanCallback = scan;
        scanner.startScan(scan);
        callback.onScanStarted(true);
        handler.postDelayed(() -> {
            if (scanCallback == scan) {
                cancelScan();
                callback.onScanFinished(null);
            }
        }, scanRule.getScanTimeOut());
    }

    public void cancelScan() {
        BluetoothLeScanner scanner = adapter() == null ? null : adapter().getBluetoothLeScanner();
        if (scanCallback != null && scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    public void disconnectAllDevice() {
        List<Link> all = new ArrayList<>(links.values());
        links.clear();
        for (Link link : all) {
            BluetoothGatt gatt = link.gatt;
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            link.callback.onDisConnected(true, link.device, gatt, 0);
        }
    }

    /** Turns notification on: the characteristic's flag, then its client configuration descriptor. */
    public void notify(BleDevice device, String serviceUUID, String characteristicUUID, BleNotifyCallback callback) {
        Link link = links.get(device.getDevice().getAddress());
        BluetoothGattCharacteristic characteristic = characteristic(link, serviceUUID, characteristicUUID);
        BluetoothGattDescriptor config = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        if (config == null || !link.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException("notify: no such characteristic or configuration descriptor, or refused"));
            return;
        }
        link.notifies.put(characteristic.getUuid(), callback);
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!link.gatt.writeDescriptor(config)) {
            link.notifies.remove(characteristic.getUuid());
            callback.onNotifyFailure(new BleException("notify: the configuration descriptor was not written"));
        }
    }

    /** Sends the data in packets of splitWriteNum bytes, each after the one before is written. */
    public void write(BleDevice device, String serviceUUID, String characteristicUUID, byte[] data, BleWriteCallback callback) {
        Link link = links.get(device.getDevice().getAddress());
        BluetoothGattCharacteristic characteristic = characteristic(link, serviceUUID, characteristicUUID);
        if (data == null || data.length == 0 || characteristic == null) {
            callback.onWriteFailure(new BleException("write: no data or no such characteristic"));
            return;
        }
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < data.length; i += splitWriteNum) {
            packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + splitWriteNum)));
        }
        new Write(link, characteristic, packets, callback).next();
    }

    private static BluetoothGattCharacteristic characteristic(Link link, String serviceUUID, String characteristicUUID) {
        BluetoothGattService service = link == null || link.gatt == null ? null : link.gatt.getService(UUID.fromString(serviceUUID));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUUID));
    }

    private void connect(final Link link) {
        links.put(link.device.getDevice().getAddress(), link);
        link.connected = false;
        final BluetoothGatt gatt = link.device.getDevice().connectGatt(application, scanRule.isAutoConnect(), link);
        link.gatt = gatt;
        handler.postDelayed(() -> {
            if (link.isCurrent(gatt) && !link.connected) {
                link.drop(gatt, BluetoothGatt.GATT_FAILURE);
            }
        }, connectOverTime);
    }

    /** One device's connection; the gatt callbacks are handed on to the main thread. */
    private class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleScanAndConnectCallback callback;
        final Map<UUID, BleNotifyCallback> notifies = new HashMap<>();
        BluetoothGatt gatt;
        boolean connected;
        int tries;
        Write write;

        Link(BleDevice device, BleScanAndConnectCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        boolean isCurrent(BluetoothGatt g) {
            return links.get(device.getDevice().getAddress()) == this && gatt == g;
        }

        /** A failed connection or a lost one: report it, then try again while tries are left. */
        void drop(BluetoothGatt g, int status) {
            g.close();
            gatt = null;
            if (connected) {
                callback.onDisConnected(false, device, g, status);
            } else {
                callback.onConnectFail(device, new BleException("connect: failed or timed out, status " + status));
            }
            // This differs from FastBle, which retries only a connection attempt that fails and
            // calls onConnectFail once, after the retries are used up. This stub reports every
            // failed try and also reconnects after a connection that was up is lost.
            if (tries++ < reConnectCount) {
                handler.postDelayed(() -> {
                    if (isCurrent(null)) {
                        connect(this);
                    }
                }, reConnectInterval);
            } else {
                links.remove(device.getDevice().getAddress());
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(() -> {
                if (!isCurrent(g)) {
                    return;
                }
                if (newState != BluetoothProfile.STATE_CONNECTED || !g.discoverServices()) {
                    drop(g, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(() -> {
                if (!isCurrent(g) || connected) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    drop(g, status);
                    return;
                }
                connected = true;
                tries = 0;
                callback.onConnectSuccess(device, g, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            handler.post(() -> {
                UUID uuid = descriptor.getCharacteristic().getUuid();
                BleNotifyCallback notify = notifies.get(uuid);
                if (notify != null && status == BluetoothGatt.GATT_SUCCESS) {
                    notify.onNotifySuccess();
                } else if (notify != null) {
                    notifies.remove(uuid);
                    notify.onNotifyFailure(new BleException("notify: refused, status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            handler.post(() -> {
                BleNotifyCallback notify = notifies.get(characteristic.getUuid());
                if (notify != null) {
                    notify.onCharacteristicChanged(value);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            final Write current = write;
            handler.post(() -> {
                if (current != null) {
                    current.written(status);
                }
            });
        }
    }

    /** A write in progress; as a Runnable it is its own time-out. */
    private class Write implements Runnable {
        final Link link;
        final BluetoothGattCharacteristic characteristic;
        final List<byte[]> packets;
        final BleWriteCallback callback;
        int sent;

        Write(Link link, BluetoothGattCharacteristic characteristic, List<byte[]> packets, BleWriteCallback callback) {
            this.link = link;
            this.characteristic = characteristic;
            this.packets = packets;
            this.callback = callback;
        }

        void next() {
            link.write = this;
            handler.postDelayed(this, operateTimeout);
            characteristic.setValue(packets.get(sent));
            if (link.gatt == null || !link.gatt.writeCharacteristic(characteristic)) {
                written(BluetoothGatt.GATT_FAILURE);
            }
        }

        void written(int status) {
            if (link.write != this) {
                return;
            }
            handler.removeCallbacks(this);
            link.write = null;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                callback.onWriteFailure(new BleException("write: refused, status " + status));
                return;
            }
            sent++;
            callback.onWriteSuccess(sent, packets.size(), packets.get(sent - 1));
            if (sent < packets.size()) {
                next();
            }
        }

        @Override
        public void run() {
            if (link.write == this) {
                link.write = null;
                callback.onWriteFailure(new BleException("write: timed out"));
            }
        }
    }
}
