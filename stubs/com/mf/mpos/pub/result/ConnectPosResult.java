/*
 * Stand-in for the MoreFun mPOS SDK's ConnectPosResult: the fields that Controler.connectPos fills.
 */
package com.mf.mpos.pub.result;

public class ConnectPosResult {
	public boolean bConnected;
	public int audioBpsBase;
}
