package com.brimerio.ice.connection;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import java.io.OutputStream;

/**
 * Bluetooth RFCOMM link of ICEConnectionActivity.
 */
public class BluetoothService {

	public BluetoothService(Handler handler) {
	}

	public synchronized int getState() {
		return 0;
	}

	public synchronized void start() {
	}

	public synchronized void connect(BluetoothDevice device) {
	}

	public synchronized void stop() {
	}

	public OutputStream getOutputStream() {
		return null;
	}
}
