// Stand-in for the label scanner's device library (not served by any registry): only the members
// that DisplayCrmActivity calls. It keeps the callback that setScanCallback gives it; the device's
// part, calling ScanCallback.onScanComplete with a read code, is what a run or a test does for it.
package com.zebra.adc.decoder;

import android.content.Context;

public class Barcode2DWithSoft {
    private static Barcode2DWithSoft instance;
    private ScanCallback scanCallback;
    private boolean opened;

    public interface ScanCallback {
        void onScanComplete(int symbology, int length, byte[] data);
    }

    public static synchronized Barcode2DWithSoft getInstance() {
        if (instance == null) instance = new Barcode2DWithSoft();
        return instance;
    }

    public void enableAllCodeTypes() {
    }

    public synchronized boolean open(Context context) {
        opened = true;
        return true;
    }

    public synchronized void close() {
        opened = false;
    }

    public void scan() {
    }

    public void stopScan() {
    }

    public synchronized void setScanCallback(ScanCallback callback) {
        scanCallback = callback;
    }

    public boolean setParameter(int number, int value) {
        return opened;
    }
}
