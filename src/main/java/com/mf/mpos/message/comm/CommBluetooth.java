/*
 * Implements IComm over a Bluetooth RFCOMM socket to the device whose hardware address is passed
 * to connect. connect closes any earlier socket, enables the adapter if it is off, creates a
 * socket for a fixed service UUID and blocks until the link is up. send, available and recv then
 * read and write that socket's streams. The single mSocket field is the shared state: disconnect
 * clears it, and isConnected reports false while it is null.
 */
package com.mf.mpos.message.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.mf.mpos.util.Logger;

import java.io.IOException;
import java.util.UUID;

public class CommBluetooth implements IComm {
	String TAG = "CommBlue";
	private String serror;

	private BluetoothDevice mCurrentDevice;
	/**
	 * Service UUID looked up on the remote device when the RFCOMM socket is created.
	 */
	final UUID BT_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothSocket mSocket = null;

	@Override
	public boolean connect(String param) {

		// Releases any socket left from an earlier connect before a new one is opened.
		disconnect();

		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!btAdapter.isEnabled()) {
			btAdapter.enable();
		}
		mCurrentDevice = btAdapter.getRemoteDevice(param);
		mCurrentDevice.getName();
		// A missing device name is only logged; the method still goes on to create the socket.
		if (mCurrentDevice == null || mCurrentDevice.getName() == null) {
			serror = "Can not obtain Current BluetoothDevice ";
			Logger.e("ConnectPosResult", serror);
		}
		try {
			mSocket = mCurrentDevice
					.createRfcommSocketToServiceRecord(BT_UUID_SECURE);
		} catch (IOException e) {
			serror = "Socket Create Failed";
			Logger.e(TAG,serror);
			return false;
		}
		boolean rv = false;
		try {
			// Blocks until the link is up or fails; on failure the socket is closed through
			// disconnect and false is returned.
			mSocket.connect();
			Logger.d(TAG,"connected " + mCurrentDevice.getName());
			rv = true;
		} catch (IOException e) {
			Logger.e(TAG,"Bluetooth connected " + mCurrentDevice.getName() + " Failed." + e.getMessage());
			disconnect();
		}

		return rv;
	}

	@Override
	public void disconnect() {
		if (mSocket != null) {
			try {
				mSocket.close();
				// The field is cleared only after close succeeds; if close throws, the old socket
				// reference stays.
				mSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int send(byte[] senddata, int Index, int Len) {

		int sendLen = 0;

		try {
			// Returns Len after a completed write and 0 if the stream throws; there is no partial
			// count.
			mSocket.getOutputStream().write(senddata, Index, Len);
			sendLen = Len;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return sendLen;
	}

	@Override
	public int available() {
		try {
			return mSocket.getInputStream().available();
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public int recv(byte[] recvdata, int Index, int Len) {
		int recvLen = 0;

		try {
			// Returns whatever read gives, which can be fewer than Len or -1 at end of stream, and
			// 0 after an IOException.
			recvLen = mSocket.getInputStream().read(recvdata, Index, Len);
		} catch (IOException e) {
			e.printStackTrace();

		}

		return recvLen;
	}

	@Override
	public void init(Context context) {
	}

	@Override
	public void destory() {
	}

	@Override
	public boolean isConnected() {
		if(mSocket==null)
			return false;
		else return mSocket.isConnected();
	}

	
}
