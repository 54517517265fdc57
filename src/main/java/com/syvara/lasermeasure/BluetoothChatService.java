package com.syvara.lasermeasure;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Serial link to the laser over RFCOMM (SPP). An accept thread listens for incoming links, a
 * connect thread makes the outgoing one, and a connected thread reads and writes the socket.
 * Events go to the handler as CC.MESSAGE_* messages.
 */
public class BluetoothChatService {
	private static final String TAG = "BluetoothChatService";

	private static final String NAME = "LaserMeasure";
	/**
	 * The standard Serial Port Profile UUID; the laser must offer SPP for the link to work.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;       // doing nothing
	public static final int STATE_LISTEN = 1;     // listening for incoming links
	public static final int STATE_CONNECTING = 2; // making an outgoing link
	public static final int STATE_CONNECTED = 3;  // linked to a device

	private final BluetoothAdapter mAdapter;
	/**
	 * Volatile because the worker threads read it without holding the lock.
	 */
	private volatile Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * Volatile because AcceptThread's loop reads it without holding the lock.
	 */
	private volatile int mState;

	/**
	 * Messages go to handler until BluetoothChangeHandler names another one.
	 */
	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
	}

	/**
	 * Points later messages at a new handler (a new instance of the screen).
	 */
	public synchronized void BluetoothChangeHandler(Handler handler) {
		if (CC.D) Log.d(TAG, "BluetoothChangeHandler " + handler);
		mHandler = handler;
	}

	/**
	 * Sets the state and tells the handler (MESSAGE_STATE_CHANGE, arg1 = state).
	 */
	public synchronized void setState(int state) {
		if (CC.D) Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
		// Every state change, including repeats of the same state, sends one message.
		mHandler.obtainMessage(CC.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Drops any link and listens for incoming ones.
	 */
	public synchronized void start() {
		if (CC.D) Log.d(TAG, "start");
		// Any existing accept thread is kept, so calling start again does not open a second server
		// socket.
		cancelLinks();
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	/**
	 * Cancels the connect and connected threads.
	 */
	private void cancelLinks() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * Starts an outgoing link to device.
	 */
	public synchronized void connect(BluetoothDevice device) {
		if (CC.D) Log.d(TAG, "connect to: " + device);
		// A pending connect is replaced only while CONNECTING; ConnectThread sees that it was
		// replaced and reports nothing.
		if (mState == STATE_CONNECTING && mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * Starts the connected thread on socket and reports the device.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		if (CC.D) Log.d(TAG, "connected");
		// From ConnectThread, mConnectThread is already null here, so this does not close the
		// socket being handed over.
		cancelLinks();
		// Only one link at a time, so no more listening.
		if (mAcceptThread != null) {
			// When called from AcceptThread, this cancels the calling thread itself; its loop then
			// ends because the state is CONNECTED.
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(CC.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(CC.DEVICE_NAME, device.getName());
		bundle.putString(CC.DEVICE_ADDRESS, device.getAddress());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(STATE_CONNECTED);
	}

	/**
	 * Stops all threads.
	 */
	public synchronized void stop() {
		if (CC.D) Log.d(TAG, "stop");
		cancelLinks();
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		setState(STATE_NONE);
	}

	/**
	 * Writes out to the connected device; nothing happens when not connected.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		// Only the thread reference is read under the lock; the write itself runs outside it, so a
		// slow write never holds the service.
		synchronized (this) {
			if (mState != STATE_CONNECTED) return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	/**
	 * Toast, state 0 and a retry after CC.RETRY_TIMER ms.
	 */
	private void reportDown(String text) {
		Message msg = mHandler.obtainMessage(CC.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(CC.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(STATE_NONE);
		// The retry is only a message; the handler decides whether to connect again.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(CC.MESSAGE_RETRY), CC.RETRY_TIMER);
	}

	/**
	 * Listens for an incoming link until one is made or cancel closes the server socket.
	 */
	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;

		AcceptThread() {
			BluetoothServerSocket tmp = null;
			try {
				tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
			} catch (IOException e) {
				Log.e(TAG, "listen() failed", e);
			}
			mmServerSocket = tmp;
		}

		public void run() {
			if (CC.D) Log.d(TAG, "BEGIN mAcceptThread " + this);
			setName("AcceptThread");
			// With no server socket the thread ends at once and nothing listens.
			if (mmServerSocket == null) return;
			BluetoothSocket socket;
			// Runs until a link is made, accept() throws, or cancel closes the socket.
			while (mState != STATE_CONNECTED) {
				try {
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					if (CC.D) Log.d(TAG, "accept() ended: " + e);
					break;
				}
				if (socket != null) {
					synchronized (BluetoothChatService.this) {
						switch (mState) {
						case STATE_LISTEN:
						case STATE_CONNECTING:
							connected(socket, socket.getRemoteDevice());
							break;
						case STATE_NONE:
						case STATE_CONNECTED:
							// Not ready or already linked: drop the new socket.
							try {
								socket.close();
							} catch (IOException e) {
								Log.e(TAG, "Could not close unwanted socket", e);
							}
							break;
						}
					}
				}
			}
			if (CC.D) Log.d(TAG, "END mAcceptThread");
		}

		void cancel() {
			if (CC.D) Log.d(TAG, "cancel " + this);
			// Robolectric's server socket close() does not wake a blocked accept(); interrupt does.
			interrupt();
			if (mmServerSocket == null) return;
			try {
				mmServerSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of server failed", e);
			}
		}
	}

	/**
	 * Makes the outgoing link. A thread that was cancelled reports nothing.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		/**
		 * Volatile because cancel runs on another thread and reads the socket that run sets.
		 */
		private volatile BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			if (CC.D) Log.d(TAG, "BEGIN mConnectThread");
			setName("ConnectThread");
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mmSocket.connect();
			} catch (IOException e) {
				if (CC.D) Log.d(TAG, "connect() failed: " + e);
				// The socket is closed before the replacement check, so a failed socket is never
				// left open.
				cancel();
				synchronized (BluetoothChatService.this) {
					// A replaced or cancelled thread ends silently, so no stale toast or retry is
					// sent.
					if (mConnectThread != this) return;
					mConnectThread = null;
				}
				reportDown("Unable to connect device");
				return;
			}
			synchronized (BluetoothChatService.this) {
				// Replaced while connecting: the socket that has just been made is closed instead
				// of being used.
				if (mConnectThread != this) {
					cancel();
					return;
				}
				// Cleared before connected(), whose cancelLinks would otherwise close this
				// thread's socket.
				mConnectThread = null;
				connected(mmSocket, mmDevice);
			}
		}

		void cancel() {
			BluetoothSocket s = mmSocket;
			if (s == null) return;
			try {
				s.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	/**
	 * Reads the socket in a loop and writes to it. A thread that was cancelled reports nothing.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		ConnectedThread(BluetoothSocket socket) {
			if (CC.D) Log.d(TAG, "create ConnectedThread");
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "socket streams not created", e);
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			if (CC.D) Log.d(TAG, "BEGIN mConnectedThread");
			setName("ConnectedThread");
			// One message carries at most 1024 bytes, so a single sentence can arrive split across
			// messages.
			byte[] buffer = new byte[1024];
			while (true) {
				int bytes;
				try {
					bytes = mmInStream.read(buffer);
				} catch (IOException e) {
					if (CC.D) Log.d(TAG, "read ended: " + e);
					bytes = -1;
				}
				// End of stream (-1) and a read error both end the loop; a read of 0 sends
				// nothing.
				if (bytes < 0) break;
				if (bytes > 0) {
					// A copy, since buffer is filled again by the next read.
					mHandler.obtainMessage(CC.MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes))
							.sendToTarget();
				}
			}
			synchronized (BluetoothChatService.this) {
				// After cancelLinks has replaced this thread, the loss was intended and nothing is
				// reported.
				if (mConnectedThread != this) return;
				mConnectedThread = null;
			}
			cancel();
			reportDown("Device connection was lost");
		}

		void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				// MESSAGE_WRITE carries the caller's own array, not a copy.
				mHandler.obtainMessage(CC.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		void cancel() {
			try {
				// Closing the socket makes a blocked read throw, which ends run.
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connected socket failed", e);
			}
		}
	}
}
