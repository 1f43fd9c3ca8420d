/*
 * Stand-in for the MoreFun mPOS SDK's link interface (compile-level: the emulated terminal in
 * MessageComm does not use the audio or Bluetooth links that implement it).
 */
package com.mf.mpos.message.comm;

import android.content.Context;

public interface IComm {
	boolean connect(String param);

	void disconnect();

	int send(byte[] senddata, int Index, int Len);

	int available();

	int recv(byte[] recvdata, int Index, int Len);

	void init(Context context);

	void destory();

	boolean isConnected();
}
