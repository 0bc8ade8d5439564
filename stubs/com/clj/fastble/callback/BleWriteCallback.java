/* Replaces FastBle (com.clj.fastble) for this project, over Android's Bluetooth LE API. */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public interface BleWriteCallback {
    void onWriteSuccess(int current, int total, byte[] justWrite);

    void onWriteFailure(BleException exception);
}
