/*
 * Stand-in for the MoreFun mPOS SDK's IUpdatePosProc: the firmware image source that
 * Controler.UpdatePos reads.
 */
package com.mf.mpos.pub;

import java.io.IOException;

public interface IUpdatePosProc {
	int totalsize();

	void UpdateProcess(int offset, int total);

	int read(byte[] buffer, int offset, int count) throws IOException;
}
