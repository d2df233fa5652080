/*
 * Runs one Bluetooth RFCOMM link over the serial port UUID, either accepting one incoming
 * connection or connecting to a chosen device. start, connect and stop each cancel the current
 * LinkThread first, so only one thread is ever current. A thread reports through connected or
 * failed, and both ignore a thread that has since been replaced. State changes, the peer's name,
 * received text and error toasts all reach the activity as handler messages.
 */
package com.brimerio.ice.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brimerio.ice.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bluetooth RFCOMM link of ICEConnectionActivity: one thread listens for, or makes, one connection
 * and then reads it. Everything is reported to the activity's handler.
 */
public class BluetoothService {
	// Serial port profile
	private static final UUID	SPP_UUID	= UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private final Handler		mHandler;
	private int					mState		= 0;	// 0 none, 1 listen, 2 connecting, 3 connected
	/**
	 * This field is replaced by start and connect and cleared by cancel; connected and failed
	 * compare against it.
	 */
	private LinkThread			mThread		= null;
	
	public BluetoothService(Handler handler) {
		mHandler = handler;
	}
	
	public synchronized int getState() {
		return mState;
	}
	
	private synchronized void setState(int state) {
		mState = state;
		// arg1 carries the new state.
		mHandler.obtainMessage(ICEConnectionActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}
	
	// Listen for an incoming connection
	public synchronized void start() {
		cancel();
		try {
			mThread = new LinkThread(BluetoothAdapter.getDefaultAdapter()
					.listenUsingRfcommWithServiceRecord("ICE", SPP_UUID), null);
		} catch (IOException e) {
			setState(0);
			return;
		}
		mThread.start();
		setState(1);
	}
	
	public synchronized void connect(BluetoothDevice device) {
		cancel();
		try {
			mThread = new LinkThread(null, device);
		} catch (IOException e) {
			// Socket creation failed before any thread ran. Because cancel left mThread null,
			// failed accepts the null thread, shows the message and starts listening.
			failed(null, R.string.msgBluetoothCantConnect);
			return;
		}
		mThread.start();
		setState(2);
	}
	
	public synchronized void stop() {
		cancel();
		setState(0);
	}
	
	public synchronized OutputStream getOutputStream() {
		try {
			// Only an established link has a writable stream; in every other state, or if the
			// socket refuses, callers get null.
			if (mState == 3)
				return mThread.mmSocket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method is not synchronized itself; start, connect and stop call it while holding the
	 * lock.
	 */
	private void cancel() {
		if (mThread != null)
			mThread.cancel();
		mThread = null;
	}
	
	// Called by the thread once connected; false when it was cancelled meanwhile
	private synchronized boolean connected(LinkThread thread) {
		// A thread that start, connect or stop replaced while it was blocked finds itself stale
		// here and returns false.
		if (thread != mThread)
			return false;
		Message msg = mHandler.obtainMessage(ICEConnectionActivity.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		// For an incoming link, run sets mmDevice from the accepted socket, so a name is present
		// in both modes.
		bundle.putString(ICEConnectionActivity.DEVICE_NAME, thread.mmDevice.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(3);
		return true;
	}
	
	// A failed or lost connection is told and listening starts again; failed listening just stops
	private synchronized void failed(LinkThread thread, int msgId) {
		if (thread != mThread)
			return;
		// A msgId of 0 marks a failed accept: listening ends without a toast.
		if (msgId == 0) {
			stop();
			return;
		}
		Message msg = mHandler.obtainMessage(ICEConnectionActivity.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putInt(ICEConnectionActivity.TOAST, msgId);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		// A failed connect or a lost link sends the service back to listening.
		start();
	}
	
	private class LinkThread extends Thread {
		private final BluetoothServerSocket	mmServerSocket;
		/**
		 * This field is volatile because run assigns it on the link thread, while getOutputStream
		 * and cancel read it from other threads.
		 */
		private volatile BluetoothSocket	mmSocket;
		private BluetoothDevice				mmDevice;
		
		// Listens on serverSocket, or connects to device
		public LinkThread(BluetoothServerSocket serverSocket, BluetoothDevice device) throws IOException {
			mmServerSocket = serverSocket;
			mmDevice = device;
			if (device != null)
				mmSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		}
		
		@Override
		public void run() {
			try {
				if (mmServerSocket != null) {
					mmSocket = mmServerSocket.accept();
					// Closing the server socket here means each thread accepts only one
					// connection.
					mmServerSocket.close();
					mmDevice = mmSocket.getRemoteDevice();
				} else {
					mmSocket.connect();
				}
			} catch (IOException e) {
				// A failed outgoing connect shows a message. A failed accept, including one ended
				// by cancel closing the server socket, passes 0.
				failed(this, mmServerSocket == null ? R.string.msgBluetoothCantConnect : 0);
				return;
			}
			if (!connected(this)) {
				// This resolves to the thread's own cancel, which closes its socket.
				cancel();
				return;
			}
			char[] buffer = new char[1024];
			int bytes;
			try {
				// Read as text here, so a letter split across two reads is decoded whole
				InputStreamReader in = new InputStreamReader(mmSocket.getInputStream());
				// Each chunk is copied, so the next read can reuse the buffer while the handler
				// still holds the message; arg1 is the count of chars. The loop ends at end of
				// stream or on an error, for example when cancel closes the socket. failed then
				// reports a lost link unless the thread is stale.
				while ((bytes = in.read(buffer)) > 0)
					mHandler.obtainMessage(ICEConnectionActivity.MESSAGE_READ, bytes, -1,
							Arrays.copyOf(buffer, bytes)).sendToTarget();
			} catch (IOException e) {
			}
			failed(this, R.string.msgBluetoothConnectionLost);
		}
		
		public void cancel() {
			try {
				if (mmServerSocket != null)
					mmServerSocket.close();
				if (mmSocket != null)
					mmSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
