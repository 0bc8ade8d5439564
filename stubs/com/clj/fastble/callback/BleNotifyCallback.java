/* Replaces FastBle (com.clj.fastble) for this project, over Android's Bluetooth LE API. */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public interface BleNotifyCallback {
    void onNotifySuccess();

    void onNotifyFailure(BleException exception);

    void onCharacteristicChanged(byte[] data);
}
